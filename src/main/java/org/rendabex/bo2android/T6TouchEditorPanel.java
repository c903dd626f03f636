package org.rendabex.bo2android;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Setup for {@link T6TouchEditor}: the full-screen edit stage and the V2
 * styling (chamfered action buttons, framed stage, side-panel frames).
 */
final class T6TouchEditorPanel {
    private T6TouchEditorPanel() {}

    /**
     * Lays a screen-sized {@code controls_surface} with a layout-editor
     * {@link T6TouchOverlay} on top, keeps it fitted to the stage area, styles
     * the view and returns the attached {@link T6TouchEditor} controller.
     */
    static T6TouchEditor setUp(Activity activity, View root, int accent, Runnable onDone) {
        // Real panel size in landscape: width is the larger edge.
        android.util.DisplayMetrics real = new android.util.DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(real);
        final int screenW = Math.max(real.widthPixels, real.heightPixels);
        final int screenH = Math.min(real.widthPixels, real.heightPixels);

        final FrameLayout surface = root.findViewById(R.id.controls_surface);
        /* The surface keeps its native screen-space size. */
        surface.setLayoutParams(new FrameLayout.LayoutParams(screenW, screenH));
        /* Scale/translate from the top-left origin so the fit math stays
         * simple. */
        surface.setPivotX(0f);
        surface.setPivotY(0f);
        T6TouchOverlay overlay = new T6TouchOverlay(activity);
        overlay.setEditMode(true);
        overlay.setLayout(T6Ui.loadTouchLayout(activity, T6Ui.touchProfile(activity)));
        surface.addView(overlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        /* Re-fit the surface to the stage area whenever its bounds change. */
        final FrameLayout area = root.findViewById(R.id.controls_edit_area);
        area.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) ->
                fit(area, surface, screenW, screenH));
        final T6TouchEditor editor = new T6TouchEditor(activity, root.findViewById(R.id.controls_root),
                overlay, onDone);
        style(root, accent);
        return editor;
    }

    /**
     * Uniformly scales and centers the surface inside the stage area, leaving
     * a small padding gutter around it.
     */
    private static void fit(FrameLayout area, View surface, int screenW, int screenH) {
        // The 12dp gutter is converted to pixels, so at density 2.75 it becomes 33px.
        final int pad = (int) (area.getResources().getDisplayMetrics().density * 12f);
        final int aw = area.getWidth() - pad * 2;
        final int ah = area.getHeight() - pad * 2;
        if (aw <= 0 || ah <= 0) {
            return; // not measured yet; the next layout pass retries
        }
        // The smaller ratio wins, so the whole surface fits on the tighter axis and its aspect
        // ratio is kept.
        float s = Math.min((float) aw / screenW, (float) ah / screenH);
        surface.setScaleX(s);
        surface.setScaleY(s);
        // With the pivot at the top-left, the translation is the scaled surface's final corner.
        // Example: a 1000x600 area after padding and a 2400x1080 screen give s = min(0.417, 0.556)
        // = 0.417, so the surface is 1000x450 and sits at pad+0, pad+75.
        surface.setTranslationX(pad + (aw - screenW * s) / 2f);
        surface.setTranslationY(pad + (ah - screenH * s) / 2f);
    }

    /** V2 re-skin of the edit view. */
    private static void style(View root, int accent) {
        float density = root.getResources().getDisplayMetrics().density;

        // The stage: accent frame only, transparent fill.
        V2Chamfer stage = new V2Chamfer(density, 10, 14, 0, true);
        stage.onAccent(accent);
        stage.setStrokeAlpha(0.80f);
        root.findViewById(R.id.controls_edit_area).setForeground(stage);

        // Side panels: dark fill, accent-framed.
        final int[] panels = {R.id.controls_panel_left, R.id.controls_panel_right};
        for (int id : panels) {
            V2Chamfer panel = new V2Chamfer(density, 10, 12, 0xF70C1117, false);
            panel.onAccent(accent);
            panel.setStrokeAlpha(0.70f);
            root.findViewById(id).setBackground(panel);
        }

        styleTree(root.findViewById(R.id.controls_side), density, accent);
    }

    /** Walks the view tree applying V2 button chrome and label tone. */
    private static void styleTree(View v, float density, int accent) {
        android.graphics.Typeface condensed = android.graphics.Typeface.create(
                "sans-serif-condensed", android.graphics.Typeface.BOLD);
        // Button extends TextView, so this branch must be tested first or buttons would get only
        // the label treatment.
        if (v instanceof android.widget.Button) {
            android.widget.Button b = (android.widget.Button) v;
            V2Chamfer bg = new V2Chamfer(density, 10, 7, 0x661A2430, false);
            bg.onAccent(accent);
            bg.setStrokeAlpha(0.75f);
            b.setBackground(bg);
            // The first matching state wins, so the empty catch-all set must stay last. Disabled
            // text shows at 40% white.
            b.setTextColor(new android.content.res.ColorStateList(
                    new int[][]{{-android.R.attr.state_enabled}, {}},
                    new int[]{0x66FFFFFF, 0xFFFFFFFF}));
            b.setAllCaps(false);
            b.setTypeface(condensed);
            b.setTextSize(13);
            /* Button metrics are imposed here to fit the chamfered face. */
            b.setMinHeight((int) (38 * density));
            // Both the TextView and View minimums are set, because either one left at a theme
            // value could still force a different height.
            b.setMinimumHeight((int) (38 * density));
            b.setPadding((int) (8 * density), 0, (int) (8 * density), 0);
            b.setStateListAnimator(null);
            b.setOnTouchListener((view, e) -> {
                // Disabled buttons are never dimmed, so their disabled text tone is not darkened
                // further.
                if (!view.isEnabled()) {
                    return false;
                }
                if (e.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                    view.setAlpha(0.6f);
                } else if (e.getAction() == android.view.MotionEvent.ACTION_UP
                        || e.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
                    view.setAlpha(1f);
                }
                // Returning false leaves click handling to the button; this listener only adds the
                // pressed dimming.
                return false;
            });
        } else if (v instanceof TextView) {
            TextView t = (TextView) v;
            t.setTypeface(condensed);
            int c = t.getCurrentTextColor();
            // Only the blue-red gap counts, green is ignored. For example, 0xFF4080C0 has a gap of
            // 128 and qualifies.
            if (android.graphics.Color.blue(c) - android.graphics.Color.red(c) > 60) {
                t.setTextColor(accent); // bluish labels take the accent colour
            }
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                styleTree(g.getChildAt(i), density, accent);
            }
        }
    }
}

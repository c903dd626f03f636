/*
 * Edits two on-screen touch layouts in memory: onCreate loads both, hands the chosen one to an
 * edit-mode overlay, and routes every editor button to onClick. Tapping the overlay selects a
 * control, and the selection listener calls refresh, which rewrites the labels and button states
 * from that control. Button presses change the selected control's fields directly inside the
 * loaded layout object, so edits survive profile switches within the session. Nothing is stored
 * until Save writes both layouts and the profile name. The overlay is resized after each layout
 * pass of its container, using fitSurface to scale the game surface into that area.
 */
package org.rendabex.bo2android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * The on-screen controls editor.
 *
 * <p>The overlay is shown in edit mode over a surface scaled to the game surface; tapping a control
 * selects it, and the buttons edit the selected control (size / opacity / sensitivity / dead zone /
 * enabled).
 *
 * <p>Two profiles coexist ({@code codm} / {@code x360}); saving stores both and records the chosen one
 * in {@code touch_profile}.
 */
public final class TouchControlsActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "t6android";

    /**
     * Both layouts stay loaded for the activity's lifetime, and edits go straight into them;
     * Restore replaces only the one belonging to the current profile.
     */
    private T6TouchLayout codm;
    private T6TouchLayout x360;
    /**
     * Any value other than "x360", including null, makes current() pick codm.
     */
    private String profile;
    private T6TouchOverlay overlay;

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context means every getString and inflated resource uses the locale
        // T6Ui chooses.
        super.attachBaseContext(T6Ui.wrapLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so the inflated layout is
        // built with it.
        T6Ui.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_touch_controls);

        profile = T6Ui.touchProfile(this);
        codm = T6Ui.loadTouchLayout(this, "codm");
        x360 = T6Ui.loadTouchLayout(this, "x360");

        overlay = new T6TouchOverlay(this);
        overlay.setEditMode(true);
        // The editor panel reads the selection only in refresh, so each new selection must trigger
        // it.
        overlay.setSelectionListener(control -> refresh());
        FrameLayout area = findViewById(R.id.controls_surface);
        // Sized and positioned later, once the area's layout is known.
        area.addView(overlay, new FrameLayout.LayoutParams(0, 0));
        // This fires on every layout of the area. Posting moves the layout-param change out of the
        // current layout pass, and fitOverlay's early return stops the re-layout it causes from
        // repeating.
        area.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, oldb) ->
                v.post(() -> fitOverlay(r - l, b - t)));
        overlay.setLayout(current());

        int[] buttons = {R.id.button_back, R.id.button_controls_save, R.id.button_controls_profile,
                R.id.button_controls_restore, R.id.button_size_minus, R.id.button_size_plus,
                R.id.button_opacity_minus, R.id.button_opacity_plus,
                R.id.button_sensitivity_minus, R.id.button_sensitivity_plus,
                R.id.button_deadzone_minus, R.id.button_deadzone_plus,
                R.id.button_controls_enabled};
        // Every editor button shares this activity as its listener and is told apart by view id in
        // onClick.
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Immersive mode is applied both on resume and whenever the window regains focus.
        T6Ui.applyImmersive(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            T6Ui.applyImmersive(this);
        }
    }

    /**
     * The landscape game surface as {@code {MAX, MIN}}, read from the saved {@code touch_surface}
     * ("WxH"); if none is saved, falls back to the real display size.
     */
    private int[] gameSurface() {
        String saved = T6Ui.getString(this, "touch_surface", "");
        int cross = saved.indexOf('x');
        // cross > 0 needs at least one character before 'x', so "", "x720" or a value with no 'x'
        // skips to the display fallback; for example "720x1280" returns {1280, 720}.
        if (cross > 0) {
            try {
                int a = Integer.parseInt(saved.substring(0, cross));
                int b = Integer.parseInt(saved.substring(cross + 1));
                // Zero or negative parts, like parse errors, fall through to the real display
                // size.
                if (a > 0 && b > 0) {
                    return new int[] {Math.max(a, b), Math.min(a, b)};
                }
            } catch (NumberFormatException ignored) {
            }
        }
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics reports the full display, including areas covered by system bars.
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        return new int[] {Math.max(dm.widthPixels, dm.heightPixels),
                Math.min(dm.widthPixels, dm.heightPixels)};
    }

    /**
     * Size and position the overlay to the game surface, scaled to fit the given area.
     */
    private void fitOverlay(int areaW, int areaH) {
        int[] surface = gameSurface();
        int[] fit = T6TouchLayout.fitSurface(areaW, areaH, surface[0], surface[1]);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) overlay.getLayoutParams();
        // Returning when nothing changed keeps setLayoutParams from requesting another layout,
        // which would call this again through the posted listener.
        if (lp.leftMargin == fit[0] && lp.topMargin == fit[1]
                && lp.width == fit[2] && lp.height == fit[3]) {
            return;
        }
        lp.leftMargin = fit[0];
        lp.topMargin = fit[1];
        lp.width = fit[2];
        lp.height = fit[3];
        overlay.setLayoutParams(lp);
        Log.i(TAG, "controls editor: surface " + fit[2] + "x" + fit[3] + " at " + fit[0] + "," + fit[1]
                + " = the game surface " + surface[0] + "x" + surface[1] + " scaled");
    }

    private T6TouchLayout current() {
        return "x360".equals(profile) ? x360 : codm;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The selection is read once up front; only the edit branches below use it.
        T6TouchLayout.Control s = overlay.getSelected();
        if (id == R.id.button_back) {
            finish();
        } else if (id == R.id.button_controls_save) {
            // Persist both profiles and record the chosen one for the game.
            T6Ui.saveTouchLayout(this, codm);
            T6Ui.saveTouchLayout(this, x360);
            T6Ui.setString(this, "touch_profile", profile);
            Log.i(TAG, "controls: saved both profiles; in game: " + profile);
            Toast.makeText(this, R.string.controls_saved,
                    Toast.LENGTH_SHORT).show();
            finish();
        } else if (id == R.id.button_controls_profile) {
            // A toggle: codm becomes x360, and any value other than "x360" becomes x360 too.
            profile = "x360".equals(profile) ? "codm" : "x360";
            overlay.setLayout(current());
        } else if (id == R.id.button_controls_restore) {
            // Only the active profile is reset, and only in memory; leaving without Save discards
            // it.
            T6TouchLayout fresh = T6TouchLayout.defaults(profile);
            if ("x360".equals(profile)) {
                x360 = fresh;
            } else {
                codm = fresh;
            }
            overlay.setLayout(fresh);
        } else if (s != null) {
            if (id == R.id.button_size_minus) {
                // Steps are 1% of size, 5% of opacity, 0.1 of sensitivity and 2% of dead zone,
                // each clamped; for example, size 0.20 minus 0.01 becomes 0.19 and shows as "19%".
                s.size = T6TouchLayout.clamp(s.size - 0.01f, T6TouchLayout.MIN_SIZE, T6TouchLayout.MAX_SIZE);
            } else if (id == R.id.button_size_plus) {
                s.size = T6TouchLayout.clamp(s.size + 0.01f, T6TouchLayout.MIN_SIZE, T6TouchLayout.MAX_SIZE);
            } else if (id == R.id.button_opacity_minus) {
                s.opacity = T6TouchLayout.clamp(s.opacity - 0.05f, 0.0f, 1.0f);
            } else if (id == R.id.button_opacity_plus) {
                s.opacity = T6TouchLayout.clamp(s.opacity + 0.05f, 0.0f, 1.0f);
            } else if (id == R.id.button_sensitivity_minus) {
                s.sensitivity = T6TouchLayout.clamp(s.sensitivity - 0.1f,
                        T6TouchLayout.MIN_SENSITIVITY, T6TouchLayout.MAX_SENSITIVITY);
            } else if (id == R.id.button_sensitivity_plus) {
                s.sensitivity = T6TouchLayout.clamp(s.sensitivity + 0.1f,
                        T6TouchLayout.MIN_SENSITIVITY, T6TouchLayout.MAX_SENSITIVITY);
            } else if (id == R.id.button_deadzone_minus) {
                s.deadzone = T6TouchLayout.clamp(s.deadzone - 0.02f, 0.0f, T6TouchLayout.MAX_DEADZONE);
            } else if (id == R.id.button_deadzone_plus) {
                s.deadzone = T6TouchLayout.clamp(s.deadzone + 0.02f, 0.0f, T6TouchLayout.MAX_DEADZONE);
            } else if (id == R.id.button_controls_enabled) {
                s.enabled = !s.enabled;
            }
            // The control is changed in place, so the overlay must be redrawn to show it.
            overlay.invalidate();
        }
        // Runs after every click, so labels follow profile switches, restores and edits.
        refresh();
    }

    private void refresh() {
        Button profileButton = findViewById(R.id.button_controls_profile);
        profileButton.setText("x360".equals(profile)
                ? R.string.touch_profile_x360 : R.string.touch_profile_codm);

        T6TouchLayout.Control s = overlay.getSelected();
        // Any kind other than BUTTON counts as a stick, and only sticks show sensitivity and dead
        // zone.
        boolean stick = s != null && s.kind != T6TouchLayout.Kind.BUTTON;

        ((TextView) findViewById(R.id.text_controls_selected))
                .setText(s == null ? getString(R.string.controls_select_hint) : s.id);
        ((TextView) findViewById(R.id.text_controls_size))
                .setText(getString(R.string.controls_size,
                        s == null ? "—" : String.format(Locale.ROOT, "%.0f%%", s.size * 100f)));
        ((TextView) findViewById(R.id.text_controls_opacity))
                .setText(getString(R.string.controls_opacity,
                        s == null ? "—" : String.format(Locale.ROOT, "%.0f%%", s.opacity * 100f)));
        ((TextView) findViewById(R.id.text_controls_sensitivity))
                .setText(getString(R.string.controls_sensitivity,
                        stick ? String.format(Locale.ROOT, "%.1fx", s.sensitivity) : "—"));
        ((TextView) findViewById(R.id.text_controls_deadzone))
                .setText(getString(R.string.controls_deadzone,
                        stick ? String.format(Locale.ROOT, "%.0f%%", s.deadzone * 100f) : "—"));
        ((Button) findViewById(R.id.button_controls_enabled))
                .setText(s != null && !s.enabled ? R.string.controls_enable : R.string.controls_disable);

        // onClick does not check the control's kind, so disabling these buttons is what keeps
        // non-stick controls from being given sensitivity or dead-zone edits.
        int[] stickOnly = {R.id.button_sensitivity_minus, R.id.button_sensitivity_plus,
                R.id.button_deadzone_minus, R.id.button_deadzone_plus};
        for (int id : stickOnly) {
            findViewById(id).setEnabled(stick);
        }
    }
}

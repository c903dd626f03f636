package org.rendabex.bo2android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher v2 design tokens — colors as ARGB ints — and one accent model
 * shared by every registered v2 screen.
 *
 * The accent drives icon tints, focus borders, pills and glows. animateTo
 * runs an ARGB-evaluator morph and pushes every step to all registered
 * screens, so hues change everywhere at once.
 */
final class V2Theme {
    /** Transition duration between hues, shared by every screen. */
    static final long TRANSITION_MS = 2000L;

    /** Intent extra: the menu's accent, carried into sub-screens. */
    static final String EXTRA_ACCENT = "org.rendabex.bo2android.ACCENT";

    // Accent hues per menu.
    static final int NEUTRAL   = 0xFF61748A; // entering the ui#2 menu tree
    static final int SP        = 0xFF3A9CC0; // single player
    static final int MP        = 0xFFFF7A18; // multiplayer
    static final int ZM        = 0xFFE0252E; // zombies

    static final int TEXT_DIM     = 0xFFA9B6C4; // secondary text
    static final int ROW          = 0x661A2430; // neutral list row
    static final int ROW_SELECTED = 0x99223142; // focused list row
    static final int PANEL        = 0xEE0E141B; // glass panel, translucent
    /** Modal panel: same base, nearly opaque. */
    static final int PANEL_SOLID  = 0xF70C1117;

    private final List<Listener> listeners = new ArrayList<>();
    private ValueAnimator animator;
    private int accent = NEUTRAL;

    interface Listener { void onAccent(int accent); }

    int accent() { return accent; }

    /** Register a screen: it renders the current accent immediately. */
    void register(Listener listener) {
        listeners.add(listener);
        // A new screen shows the current accent at once, even in the middle of a morph.
        listener.onAccent(accent);
    }

    /** How many listeners are registered; a screen notes it before it registers its own. */
    int registered() { return listeners.size(); }

    /** The listeners registered since {@link #registered()} gave the count. */
    List<Listener> since(int count) { return new ArrayList<>(listeners.subList(count, listeners.size())); }

    /** Drops a closed screen's listeners, so the theme neither keeps nor updates them. */
    void unregister(List<Listener> screen) { listeners.removeAll(screen); }

    /** Morph every registered screen to the target over the shared duration. */
    void animateTo(int target, Runnable done) {
        // A replaced morph counts as cancelled, so its done callback never runs.
        if (animator != null) animator.cancel();
        // Starts from the current, possibly intermediate, accent, so retargeting does not jump.
        animator = ValueAnimator.ofObject(new ArgbEvaluator(), accent, target);
        animator.setDuration(TRANSITION_MS);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> set((Integer) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            // The flag is per animation because onAnimationEnd is also called after
            // onAnimationCancel.
            private boolean cancelled;
            @Override public void onAnimationCancel(Animator a) { cancelled = true; }
            @Override public void onAnimationEnd(Animator a) {
                if (!cancelled && done != null) done.run(); // only when the morph completes
            }
        });
        animator.start();
    }

    /** Stop the running morph; the accent keeps its current value. */
    void cancel() {
        // The cancelled morph's done callback is skipped.
        if (animator != null) animator.cancel();
    }

    void set(int accent) {
        this.accent = accent;
        for (Listener listener : listeners) listener.onAccent(accent);
    }

    /** Swap a packed color's alpha byte. */
    static int withAlpha(int color, int alpha) {
        // Alpha should be 0..255; higher bits shift out of the int. For example,
        // withAlpha(NEUTRAL, 0x80) = 0x8061748A.
        return (alpha << 24) | (color & 0xFFFFFF);
    }

    /** Icon tint driven by the accent: luma-weighted tone plus an accent
     *  boost per channel. */
    static ColorMatrixColorFilter glowFilter(int accent) {
        // Accent channels are scaled to 0..1 to act as matrix multipliers.
        float r = ((accent >> 16) & 0xFF) / 255f;
        float g = ((accent >> 8) & 0xFF) / 255f;
        float b = (accent & 0xFF) / 255f;
        float boost = 1.25f, tone = 0.80f;
        float lr = 0.299f, lg = 0.587f, lb = 0.114f;
        // Each output channel is 0.8 × source luma + 1.25 × accent channel × (source red − source
        // blue), clamped to 0..255. White becomes gray 204, and only pixels whose red differs from
        // blue pick up the accent.
        return new ColorMatrixColorFilter(new ColorMatrix(new float[] {
                tone * lr + boost * r, tone * lg, tone * lb - boost * r, 0, 0,
                tone * lr + boost * g, tone * lg, tone * lb - boost * g, 0, 0,
                tone * lr + boost * b, tone * lg, tone * lb - boost * b, 0, 0,
                0, 0, 0, 1, 0
        }));
    }

    /** Full desaturation. */
    static ColorMatrixColorFilter grayFilter() {
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 maps each pixel to its luma gray and leaves alpha unchanged.
        matrix.setSaturation(0f);
        return new ColorMatrixColorFilter(matrix);
    }

    /** Flat tint: RGB set to the given color, alpha from inverted
     *  luminance. */
    static ColorMatrixColorFilter iconFilter(int tint) {
        // Channels stay in 0..255 because they go in the offset column, which is in byte units.
        float tr = (tint >> 16) & 0xFF;
        float tg = (tint >> 8) & 0xFF;
        float tb = tint & 0xFF;
        float lr = 0.299f, lg = 0.587f, lb = 0.114f;
        // RGB ignores the source and becomes the tint. Alpha is 255 − luma and the source alpha is
        // unused, so white turns fully transparent and black fully opaque.
        return new ColorMatrixColorFilter(new ColorMatrix(new float[] {
                0, 0, 0, 0, tr,
                0, 0, 0, 0, tg,
                0, 0, 0, 0, tb,
                -lr, -lg, -lb, 0, 255
        }));
    }
}

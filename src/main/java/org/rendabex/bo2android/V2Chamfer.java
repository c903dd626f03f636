package org.rendabex.bo2android;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Launcher v2 panel chrome: a rectangle with chamfered (cut) corners, a flat
 * fill and a stroke in the accent. Registered with V2Theme it follows the
 * shared accent; a glowing panel adds a soft inner halo in the same hue.
 *
 * Corner bits, clockwise from the top left: 1 top-left, 2 top-right,
 * 4 bottom-right, 8 bottom-left. 10 cuts the top-right/bottom-left diagonal.
 */
final class V2Chamfer extends Drawable implements V2Theme.Listener {
    static final int TOP_LEFT = 1, TOP_RIGHT = 2, BOTTOM_RIGHT = 4, BOTTOM_LEFT = 8;

    private final float dp;
    private final int corners;
    private final float cut;
    private final int fill;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int accent = V2Theme.NEUTRAL;
    private float strokeAlpha = 1f;
    private int alpha = 255;
    private boolean glowing;

    /**
     * @param dp      display density (px per dp)
     * @param corners which corners are cut, see the class bits
     * @param cut     chamfer size in dp; 0 gives a plain rectangle
     * @param fill    ARGB fill; 0 leaves only the frame
     * @param glow    starts glowing
     */
    V2Chamfer(float dp, int corners, float cut, int fill, boolean glow) {
        this.dp = dp;
        this.corners = corners;
        this.cut = cut;
        this.fill = fill;
        this.glowing = glow;
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1.5f * dp);
        glowPaint.setStyle(Paint.Style.STROKE);
        glowPaint.setStrokeWidth(8f * dp);
    }

    @Override public void onAccent(int accent) {
        this.accent = accent;
        invalidateSelf();
    }

    /** Stroke opacity 0..1; 0 hides the frame, the fill stays. */
    void setStrokeAlpha(float strokeAlpha) {
        this.strokeAlpha = Math.max(0f, Math.min(1f, strokeAlpha));
        invalidateSelf();
    }

    void setGlowing(boolean glowing) {
        this.glowing = glowing;
        invalidateSelf();
    }

    /** The chamfered outline in bounds coordinates, e.g. to clip content to the panel. */
    Path outline() {
        return path;
    }

    @Override protected void onBoundsChange(Rect b) {
        // The outline runs along the stroke's centre so the whole stroke stays inside the bounds.
        float in = strokePaint.getStrokeWidth() / 2f;
        float l = b.left + in, t = b.top + in, r = b.right - in, bt = b.bottom - in;
        float c = Math.max(0f, Math.min(cut * dp, Math.min(r - l, bt - t) / 2f));
        float tl = (corners & TOP_LEFT) != 0 ? c : 0, tr = (corners & TOP_RIGHT) != 0 ? c : 0;
        float br = (corners & BOTTOM_RIGHT) != 0 ? c : 0, bl = (corners & BOTTOM_LEFT) != 0 ? c : 0;
        path.rewind();
        path.moveTo(l + tl, t);
        path.lineTo(r - tr, t);
        path.lineTo(r, t + tr);
        path.lineTo(r, bt - br);
        path.lineTo(r - br, bt);
        path.lineTo(l + bl, bt);
        path.lineTo(l, bt - bl);
        path.lineTo(l, t + tl);
        path.close();
    }

    @Override public void draw(Canvas canvas) {
        if (alpha == 0 || path.isEmpty()) return;
        fillPaint.setColor(scale(fill, alpha / 255f));
        canvas.drawPath(path, fillPaint);
        if (glowing) {
            // Inner halo: a wide, faint accent stroke clipped to the panel.
            glowPaint.setColor(scale(accent, 0.35f * alpha / 255f));
            int save = canvas.save();
            canvas.clipPath(path);
            canvas.drawPath(path, glowPaint);
            canvas.restoreToCount(save);
        }
        if (strokeAlpha > 0f) {
            strokePaint.setColor(scale(accent, strokeAlpha * alpha / 255f));
            canvas.drawPath(path, strokePaint);
        }
    }

    /** The color with its alpha multiplied by k. */
    private static int scale(int color, float k) {
        return V2Theme.withAlpha(color, Math.round((color >>> 24) * k));
    }

    /** 0..255 over fill, stroke and glow; 0 hides the panel. */
    @Override public void setAlpha(int alpha) {
        this.alpha = Math.max(0, Math.min(255, alpha));
        invalidateSelf();
    }

    @Override public int getAlpha() {
        return alpha;
    }

    @Override public void setColorFilter(ColorFilter filter) {
        fillPaint.setColorFilter(filter);
        strokePaint.setColorFilter(filter);
        glowPaint.setColorFilter(filter);
        invalidateSelf();
    }

    @Override public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

/*
 * Opens TouchControlsActivity, taps the "move" control on the overlay, steps its size and deadzone
 * up, toggles enabled, and saves, then checks the saved text in the t6_ui preferences and the
 * "codm" profile.
 */
package org.rendabex.bo2android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TouchControlsActivityTest {
    @Test
    public void editsTheTappedControlAndSavesTheLayout() {
        TouchControlsActivity a = Robolectric.buildActivity(TouchControlsActivity.class).setup().get();
        // Lets layout run so the overlay has a size; the touch coordinates below depend on it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        T6TouchOverlay overlay = (T6TouchOverlay) ((ViewGroup) a.findViewById(R.id.controls_surface)).getChildAt(0);
        assertTrue(overlay.getWidth() > 0);
        T6TouchLayout.Control move = overlay.getLayout().find("move");
        // Control positions are stored as fractions of the overlay size, so they are scaled to
        // pixels here.
        float x = move.x * overlay.getWidth(), y = move.y * overlay.getHeight();
        long t = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("move", ((TextView) a.findViewById(R.id.text_controls_selected)).getText().toString());

        // One press of each button: the expected texts show size going to 41% and deadzone to 14%.
        a.findViewById(R.id.button_size_plus).performClick();
        a.findViewById(R.id.button_deadzone_plus).performClick();
        a.findViewById(R.id.button_controls_enabled).performClick();
        assertEquals("Size: 41%", ((TextView) a.findViewById(R.id.text_controls_size)).getText().toString());
        assertEquals("Deadzone: 14%", ((TextView) a.findViewById(R.id.text_controls_deadzone)).getText().toString());
        a.findViewById(R.id.button_controls_save).performClick();

        assertEquals("Layout saved", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        String saved = a.getSharedPreferences("t6_ui", Context.MODE_PRIVATE).getString("touch_layout_codm", "");
        // The saved line is "move x y size …" with four decimals, so 41% is written as 0.4100 and
        // the 0.15, 0.68 position is unchanged.
        assertTrue(saved, saved.contains("\nmove 0.1500 0.6800 0.4100 "));
        // Loading the saved text back checks the round trip for deadzone and the toggled enabled
        // flag.
        T6TouchLayout.Control back = T6TouchLayout.load("codm", saved).find("move");
        assertEquals(0.14f, back.deadzone, 1e-4f);
        assertTrue(!back.enabled);
        assertEquals("codm", T6Ui.touchProfile(a));
    }
}

/*
 * Drives the gamepad tester in Robolectric, with fake input devices registered on the shadow
 * InputManager before the activity is built. The first test registers one pad and checks the
 * controller bar and the info line. It then feeds the pad a button press and stick and trigger
 * motion tagged with the pad's device id. It draws the pad view onto an offscreen canvas and reads
 * back the text and circle paints that ShadowCanvas recorded. The second test changes the set of
 * devices while the activity is paused and checks that resume shows the new set.
 */
package org.rendabex.bo2android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GamepadTesterActivityTest {
    /**
     * Builds an external device that reports both the gamepad and joystick sources, with fixed
     * vendor and product ids that the info line prints as four hex digits each, as VID 045E PID
     * 028E.
     */
    private static InputDevice pad(int id, String name, String descriptor) {
        return InputDeviceBuilder.newBuilder().setId(id).setName(name)
                .setDescriptor(descriptor).setVendorId(0x045E).setProductId(0x028E)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                .setExternal(true).build();
    }

    @Test
    public void listsAControllerAndDrawsItsInput() {
        // The pad is registered before setup because the assertions right after setup expect it to
        // be listed already.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class))
                .addInputDevice(pad(7, "Test Pad", "0123456789abcdef"));
        GamepadTesterActivity a = Robolectric.buildActivity(GamepadTesterActivity.class).setup().get();
        // root is the activity's content view, and its children are used by index throughout. The
        // first child holds the controller bar as its own second child, the second child is the
        // info line and the third is the pad drawing, so a layout change moves these indexes.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup padBar = (ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(1);
        assertEquals("Controller 1", ((Button) padBar.getChildAt(0)).getText().toString());
        String info = ((TextView) root.getChildAt(1)).getText().toString();
        // The descriptor is cut to its first twelve characters plus an ellipsis, so
        // 0123456789abcdef becomes 0123456789ab….
        assertTrue(info, info.startsWith("Controller 1: \"Test Pad\"  |  physical controller  |  Android id 7, "
                + "descriptor 0123456789ab\u2026"));
        assertTrue(info, info.endsWith("VID 045E PID 028E"));

        // Device id 7, the seventh constructor argument, ties the press to the listed pad, and the
        // true result shows the activity consumed the event.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0)));
        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        pc.setAxisValue(MotionEvent.AXIS_X, 0.5f);
        pc.setAxisValue(MotionEvent.AXIS_LTRIGGER, 0.75f);
        // Sends one pointer with X at 0.5 and the left trigger at 0.75, carrying device id 7 and
        // the joystick source so it is routed to the same pad.
        assertTrue(a.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {pp}, new MotionEvent.PointerCoords[] {pc},
                0, 0, 1, 1, 7, 0, InputDevice.SOURCE_JOYSTICK, 0)));

        View pad = root.getChildAt(2);
        // A full-size bitmap backs the canvas so the view has room to draw, and ShadowCanvas
        // records each drawText and drawCircle call so they can be read back.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1600, 900, Bitmap.Config.ARGB_8888));
        pad.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) texts.add(drawn.getDrawnTextEvent(i).text);
        // The summary line prints stick axes with a sign and two decimals and prints triggers as
        // whole percent. Here 0.5 gives +0.50 and 0.75 gives LT 75%, while untouched axes read
        // +0.00 and RT 0%.
        assertTrue(texts.toString(), texts.contains("L stick +0.50 +0.00   R stick +0.00 +0.00   LT 75%   RT 0%"));
        assertTrue(texts.toString(), texts.contains("LT 75%"));
        boolean aLit = false;
        // Any circle painted in the pressed colour counts, because the test does not pick out
        // which circle is button A.
        for (int i = 0; i < drawn.getCirclePaintHistoryCount(); i++) {
            aLit |= drawn.getDrawnCircle(i).paint.getColor() == 0xFF4CD964;
        }
        assertTrue("button A drawn pressed", aLit);
    }

    @Test
    public void padsPluggedOrUnpluggedWhilePausedShowOnResume() {
        ShadowInputManager im = shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class));
        im.addInputDevice(pad(7, "Test Pad", "pad-seven"));
        ActivityController<GamepadTesterActivity> c = Robolectric.buildActivity(GamepadTesterActivity.class).setup();
        // The device set changes only while the activity is paused: pad 7 is unplugged and pad 8
        // plugged in, so what shows afterwards has to come from resume reading the devices again.
        c.pause();
        im.removeInputDevice(7);
        im.addInputDevice(pad(8, "Other Pad", "pad-eight"));
        c.resume();
        ViewGroup root = (ViewGroup) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup padBar = (ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(1);
        // After resume the bar has two buttons and the first is labelled off, while the info line
        // names the newly plugged pad.
        assertEquals(2, padBar.getChildCount());
        assertEquals("Controller 1 (off)", ((Button) padBar.getChildAt(0)).getText().toString());
        String info = ((TextView) root.getChildAt(1)).getText().toString();
        assertTrue(info, info.startsWith("Controller 1: \"Other Pad\""));
    }
}

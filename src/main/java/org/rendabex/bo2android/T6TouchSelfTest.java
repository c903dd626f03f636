package org.rendabex.bo2android;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** One-shot synthetic gesture check (logcat tag {@code t6android}).
 *
 * <p>The sequences hold fingers for hundreds of milliseconds and move them for seconds. The stick,
 * the jump button, and the camera are driven together.
 *
 * <p>Events are scheduled with {@link Handler#postDelayed} and delivered through
 * {@link ViewGroup#dispatchTouchEvent} on the touch root.
 */
final class T6TouchSelfTest {
    private static final String TAG = "t6android";

    private final ViewGroup root;
    private final Handler handler;
    /**
     * Every synthetic event, across all three sequences, carries this single downTime, taken when
     * the instance is built.
     */
    private final long downTime = SystemClock.uptimeMillis();

    /** Held fingers as {pointerId, x, y} in touch-root pixels. */
    private final List<int[]> active = new ArrayList<>();

    private T6TouchSelfTest(ViewGroup root, Handler handler) {
        this.root = root;
        this.handler = handler;
    }

    /** Builds the sequences from the live {@code layout}. A profile without a stick or jump button
     * is skipped instead of driving made-up coordinates. */
    static void run(ViewGroup root, Handler handler, T6TouchLayout layout) {
        // A root with zero width has not been laid out yet, so px/py would put every finger at 0.
        if (root == null || layout == null || root.getWidth() <= 0) {
            return;
        }
        new T6TouchSelfTest(root, handler).schedule(layout);
    }

    /**
     * Maps a layout fraction to root pixels; for example, 0.45 on a 1920-wide root gives 864.
     */
    private int px(float n) { return Math.round(root.getWidth() * n); }
    private int py(float n) { return Math.round(root.getHeight() * n); }

    private void schedule(T6TouchLayout layout) {
        T6TouchLayout.Control stick = null;
        T6TouchLayout.Control jump = null;
        for (T6TouchLayout.Control c : layout.controls) {
            // The first STICK_LEFT and the first matching button win; later duplicates are
            // ignored.
            if (c.kind == T6TouchLayout.Kind.STICK_LEFT && stick == null) {
                stick = c;
            }
            if (c.kind == T6TouchLayout.Kind.BUTTON
                    && (c.binding == T6TouchLayout.A || "jump".equals(c.id))
                    && jump == null) {
                jump = c;
            }
        }
        if (stick == null || jump == null) {
            Log.i(TAG, "touch selftest: the layout has no stick or jump button; not run");
            return;
        }
        // Coordinates are derived from the live layout.
        int lx = px(stick.x);         // move stick finger
        int ly = py(stick.y);
        int jx = px(jump.x);          // jump button finger
        int jy = py(jump.y);
        int cx = px(0.45f);           // camera box finger
        int cy = py(0.40f);

        // A) move stick held (walking down), the screen camera finger arrives while it is still
        // down and drags, then the jump button is pressed and held while BOTH stay down, then the
        // camera and the button release in turn.
        long t = 300;
        // All offsets count from the moment schedule() posts them, because every runnable is
        // posted up front.
        at(t, () -> { log("A: stick down"); down(0, lx, ly); });
        for (int i = 1; i <= 10; i++) {
            final int s = i;
            // Each step lowers y by 12 px, so the stick ends 120 px above its start after 400 ms.
            at(t + i * 40L, () -> move(0, lx, ly - s * 12));
        }
        // Pointer ids are never reused across sequences, so a stale finger cannot be mistaken for
        // a new one.
        at(t + 500, () -> { log("A: camera finger down while walking"); down(1, cx, cy); });
        for (int i = 1; i <= 15; i++) {
            final int s = i;
            at(t + 520 + i * 33L, () -> move(1, cx + s * 20, cy));
        }
        at(t + 1100, () -> { log("A: button held while walking and looking"); down(2, jx, jy); });
        for (int i = 1; i <= 10; i++) {
            final int s = i;
            // The camera resumes at cx + 300, where the first drag ended (15 × 20), and then moves
            // down 12 px per step.
            at(t + 1150 + i * 33L, () -> move(1, cx + 300, cy + s * 12));
        }
        at(t + 1600, () -> { log("A: camera lifts first"); up(1); });
        at(t + 1800, () -> { log("A: button lifts"); up(2); });
        at(t + 2000, () -> { log("A: stick lifts"); up(0); });

        // B) the other order: camera first, then the move stick on top of it.
        t += 3000;
        at(t, () -> { log("B: camera finger down first"); down(3, cx, cy); });
        for (int i = 1; i <= 8; i++) {
            final int s = i;
            at(t + i * 33L, () -> move(3, cx - s * 20, cy));
        }
        at(t + 400, () -> { log("B: stick down while looking"); down(4, lx, ly); });
        for (int i = 1; i <= 8; i++) {
            final int s = i;
            // Two moves per tick produce two ACTION_MOVE events, each carrying both fingers.
            at(t + 420 + i * 40L, () -> { move(4, lx + s * 12, ly); move(3, cx - 160 - s * 15, cy); });
        }
        at(t + 900, () -> { log("B: stick lifts before the camera"); up(4); });
        for (int i = 1; i <= 5; i++) {
            final int s = i;
            // The starting point cx − 280 equals the end of the previous drag, cx − 160 − 8 × 15.
            at(t + 920 + i * 33L, () -> move(3, cx - 280 - s * 15, cy));
        }
        at(t + 1200, () -> { log("B: camera lifts"); up(3); });

        // C) held fire button combined with camera, jump, ads, stick and a fire-finger drag.
        // Skipped where the profile has no "shoot" or "ads" control.
        T6TouchLayout.Control bfire = layout.find("shoot");
        T6TouchLayout.Control bads = layout.find("ads");
        if (bfire == null || bads == null) {
            StringBuilder s = new StringBuilder();
            for (T6TouchLayout.Control c : layout.controls) s.append(c.id).append(' ');
            log("C: skipped (profile " + layout.profile + ": " + s + ")");
        }
        if (bfire != null && bads != null) {
            int fx = px(bfire.x);
            int fy = py(bfire.y);
            int ax = px(bads.x);
            int ay = py(bads.y);
            // C begins 2000 ms after B's base, which is 800 ms after B's last lift at t + 1200.
            t += 2000;
            at(t, () -> { log("C: fire held"); down(5, fx, fy); });
            at(t + 500, () -> { log("C: camera drag while firing"); down(6, cx, cy); });
            for (int i = 1; i <= 10; i++) {
                final int s = i;
                at(t + 520 + i * 33L, () -> move(6, cx + s * 15, cy));
            }
            at(t + 1000, () -> { log("C: camera lifts, fire still held"); up(6); });
            // With fire held, jump is tapped.
            at(t + 1300, () -> { log("C: jump tap while firing"); down(7, jx, jy); });
            at(t + 1450, () -> { log("C: jump lifts"); up(7); });
            // Scope while firing: the ads button joins the held fire finger.
            at(t + 1700, () -> { log("C: ads held while firing"); down(8, ax, ay); });
            at(t + 2300, () -> { log("C: ads lifts"); up(8); });
            // Movement while firing: the move stick takes another finger.
            at(t + 2500, () -> { log("C: walk while firing"); down(9, lx, ly); });
            for (int i = 1; i <= 8; i++) {
                final int s = i;
                at(t + 2520 + i * 40L, () -> move(9, lx, ly - s * 12));
            }
            at(t + 3000, () -> { log("C: stick lifts, fire still held"); up(9); });
            // Aiming while firing: the fire finger is dragged.
            at(t + 3300, () -> log("C: fire finger drags (aims while firing)"));
            for (int i = 1; i <= 12; i++) {
                final int s = i;
                at(t + 3300 + i * 33L, () -> move(5, fx - s * 18, fy));
            }
            at(t + 3900, () -> { log("C: fire lifts"); up(5); });
            // Advancing t keeps "done" 1500 ms after the fire lift; without C it falls 300 ms
            // after B's camera lift.
            t += 3900;
        }

        at(t + 1500, () -> log("done"));
    }

    private void at(long ms, Runnable r) {
        handler.postDelayed(r, ms);
    }

    private void log(String s) {
        Log.i(TAG, "touch selftest: " + s);
    }

    // --- synthetic MotionEvents through the touch root ---

    private int indexOf(int id) {
        // The list index equals the pointer index in the dispatched event, because dispatch()
        // builds its arrays in list order.
        for (int i = 0; i < active.size(); i++) {
            if (active.get(i)[0] == id) {
                return i;
            }
        }
        return -1;
    }

    private void down(int id, int x, int y) {
        // The new finger is appended, so its pointer index is size − 1; only the first finger gets
        // a plain ACTION_DOWN.
        active.add(new int[]{id, x, y});
        int action = active.size() == 1
                ? MotionEvent.ACTION_DOWN
                : ((active.size() - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT) | MotionEvent.ACTION_POINTER_DOWN;
        dispatch(action);
    }

    private void move(int id, int x, int y) {
        int i = indexOf(id);
        // A move for an id that is not held is dropped.
        if (i < 0) {
            return;
        }
        active.get(i)[1] = x;
        active.get(i)[2] = y;
        dispatch(MotionEvent.ACTION_MOVE);
    }

    private void up(int id) {
        int i = indexOf(id);
        if (i < 0) {
            return;
        }
        int action = active.size() == 1
                ? MotionEvent.ACTION_UP
                : (i << MotionEvent.ACTION_POINTER_INDEX_SHIFT) | MotionEvent.ACTION_POINTER_UP;
        // The event is dispatched before removal so that the lifting pointer still appears at
        // index i; after removal, later indices shift down by one.
        dispatch(action);
        active.remove(i);
    }

    private void dispatch(int action) {
        int n = active.size();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = active.get(i)[0];
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = active.get(i)[1];
            coords[i].y = active.get(i)[2];
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        MotionEvent event = MotionEvent.obtain(
                downTime, SystemClock.uptimeMillis(), action, n, props, coords,
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        root.dispatchTouchEvent(event);
        // The event is recycled right after dispatch, so a receiver must not keep a reference to
        // it.
        event.recycle();
    }
}

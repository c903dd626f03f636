/*
 * Draws a layout of touch controls and turns touches on them into pad state, key presses, binds,
 * console commands and camera motion. In play mode onPlayTouch creates a Finger per pointer id
 * holding the control found under it at touch-down. Down and up events fire one-shot callbacks,
 * and moves update finger positions and camera tracking. After each event publish() folds every
 * finger into one button mask, trigger pair and left-stick pair, and sends it to the PadSink only
 * when it changed. A timed aim-and-fire state re-runs publish() through postDelayed, and
 * releaseAll() and onDetachedFromWindow() send the releases for anything still held.
 */
package org.rendabex.bo2android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The touch controls. In play mode every active finger owns what it first touched:
 * a button held while touched, the stick following the finger, or any free spot on
 * the screen dragging the camera. Several fingers compose into one pad state.
 * Edit mode drags the selected control to move it.
 */
public final class T6TouchOverlay extends View {

    /**
     * Receives the composed pad: buttons holds the low 16 bits of each held button's binding plus
     * LEFT_THUMB while sprinting, and lt and rt are each 0 or 255.
     */
    public interface PadSink { void onPad(boolean active, int buttons,
        int lt, int rt, int lx, int ly, int rx, int ry); }

    public interface CommandListener { void onCommand(String command); }

    public interface KeyListener { void onKey(int vk, boolean down); }

    /**
     * x and y arrive as fractions of the view's width and height, pointerId is the MotionEvent
     * pointer id, and action is one of the CAMERA_ constants below.
     */
    public interface CameraSink { void onCamera(int action, int pointerId, float x, float y); }

    public interface SelectionListener { void onSelected(T6TouchLayout.Control control); }

    public interface ConsoleListener { void onConsole(); }

    public interface VoiceListener { void onVoice(boolean mic, boolean speaker); }

    public interface BindListener { void onBind(int bind); }

    /**
     * CAMERA_CANCEL ends a camera finger without a lift: sent from releaseAll() and when a free
     * touch takes the camera from an aiming finger.
     */
    public static final int CAMERA_DOWN = 0;
    public static final int CAMERA_MOVE = 1;
    public static final int CAMERA_UP = 2;
    public static final int CAMERA_CANCEL = 3;

    /**
     * Key code sent to the KeyListener for scoreboard buttons; slot buttons instead send the
     * character code '0' + slot.
     */
    public static final int VK_TAB = 0x09;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Cache of decoded sprites by name; a missing resource is stored as null, so its lookup runs
     * only once.
     */
    private final Map<String, Bitmap> sprites = new HashMap<>();
    /**
     * Live fingers keyed by MotionEvent pointer id; edit mode uses key 0 alone.
     */
    private final SparseArray<Finger> fingers = new SparseArray<>();

    /**
     * control is what lay under the finger at touch-down, or null for a camera finger. x and y are
     * its current position, lastX and lastY the position at the previous move, and downX and downY
     * feed the slop test.
     */
    private static final class Finger {
        T6TouchLayout.Control control;
        float x, y, lastX, lastY, downX, downY;
        long downTime;
        boolean moved;
        /** This finger is currently turning the camera. */
        boolean aiming;
    }

    private T6TouchLayout layout;
    private boolean editMode;
    private boolean scoresOnly;
    private Runnable scoresToggle;
    /** In edit mode, touches that hit no control pass to whatever is beneath. */
    private boolean passMisses;
    private boolean padActive;
    private T6TouchLayout.Control selected;
    private PadSink sink;
    private KeyListener keyListener;
    private CommandListener commandListener;
    private SelectionListener selectionListener;
    private CameraSink cameraSink;
    private ConsoleListener consoleListener;
    /** Maps stick travel to a sprint hold: up-forward past the threshold runs. */
    private boolean stickSprint;
    /**
     * Fraction of the stick radius the finger must reach to sprint; setOptions clamps it to 0.5 to
     * 1.
     */
    private float sprintThreshold = 0.85f;
    /**
     * Carried between publish() calls so the lower keep-threshold applies once sprint has started.
     */
    private boolean sprinting;
    /** Dragging a held aim control also turns the camera. */
    private boolean aimDrag = true;
    /** Runs after the public chat command is sent. */
    private Runnable chatListener;
    /**
     * Distance in pixels a finger must travel before it counts as moved and may start aiming.
     */
    private float touchSlop;

    /** Pointer currently driving the camera, or -1. */
    private int cameraOwner = -1;
    private boolean toggleLean = true;
    private boolean adsFire;
    private final T6TouchLayout.AdsFire adsFireState = new T6TouchLayout.AdsFire();
    /**
     * Time of the wake already posted by scheduleAdsFire, or -1; used only to avoid posting twice
     * for one change time.
     */
    private long adsFireScheduled = -1;
    private boolean adsFireSmart = true;
    private long adsFireRepeatMs = T6TouchLayout.AdsFire.DEFAULT_REPEAT_MS;

    private boolean micOn;
    private boolean speakerOn = true;
    private VoiceListener voiceListener;
    private BindListener bindListener;
    /**
     * The lean control toggled on, whose release bind is still owed.
     */
    private T6TouchLayout.Control leaning;

    public void setCommandListener(CommandListener listener) {
        commandListener = listener;
    }

    public T6TouchOverlay(Context context) {
        super(context);
        // Scaled for screen density, so the same physical movement counts as a drag on every
        // device.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        stroke.setStyle(Paint.Style.STROKE);
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
        text.setColor(0xFFEAF7FB);
    }

    public void setLayout(T6TouchLayout value) {
        // Releasing first sends the pending key and bind releases while the fingers still
        // reference the old layout's controls.
        releaseAll();
        layout = value;
        selected = null;
        invalidate();
    }

    public T6TouchLayout getLayout() {
        return layout;
    }

    public void setEditMode(boolean edit) {
        editMode = edit;
        invalidate();
    }

    public void setScoresToggle(Runnable runnable) {
        scoresToggle = runnable;
    }

    /** Hide everything but the scores button. */
    public void setScoresOnly(boolean on) {
        if (on == scoresOnly) return;
        // Releasing first: Tab held from this button must not stay stuck.
        if (on) releaseAll();
        scoresOnly = on;
        invalidate();
    }

    public void setPassMisses(boolean pass) {
        passMisses = pass;
    }

    public void setPadSink(PadSink sink) {
        this.sink = sink;
    }

    public void setConsoleListener(ConsoleListener listener) {
        consoleListener = listener;
    }

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    public void setCameraSink(CameraSink sink) {
        cameraSink = sink;
    }

    public void setKeyListener(KeyListener listener) {
        keyListener = listener;
    }

    public void setOptions(boolean aimDrag, boolean stickSprint, float sprintThreshold,
                           boolean adsFire) {
        this.aimDrag = aimDrag;
        this.stickSprint = stickSprint;
        this.sprintThreshold = T6TouchLayout.clamp(sprintThreshold, 0.5f, 1f);
        this.adsFire = adsFire;
        // Turning stick sprint off drops LEFT_THUMB at once; the publish() below sends the pad
        // without it.
        if (!stickSprint) sprinting = false;
        publish();
    }

    public void setChatListener(Runnable listener) {
        chatListener = listener;
    }

    /** A lean button toggles between leaning and standing; off means hold. */
    public void setToggleLean(boolean on) {
        if (!on) releaseLean();
        toggleLean = on;
    }

    private static boolean isLean(T6TouchLayout.Control control) {
        return control != null && control.kind == T6TouchLayout.Kind.BUTTON
            && (control.binding & (T6TouchLayout.LEAN_LEFT | T6TouchLayout.LEAN_RIGHT)) != 0;
    }

    private void toggleLean(T6TouchLayout.Control control) {
        // Compares bindings rather than objects, so a second control with the same lean binding
        // also counts as the lean already on. Tapping lean-left while left is on releases it and
        // stops; tapping lean-right while left is on releases left and presses right.
        boolean wasThis = leaning != null && leaning.binding == control.binding;
        releaseLean();
        // Without a bind listener nothing is pressed and leaning stays null, so no release is owed
        // later.
        if (wasThis || bindListener == null) return;
        bindListener.onBind(T6TouchLayout.heldBind(control));
        leaning = control;
    }

    private void releaseLean() {
        if (leaning != null && bindListener != null)
            bindListener.onBind(T6TouchLayout.heldBind(leaning) + 1);
        leaning = null;
    }

    /** The lean button currently toggled on, or null. */
    public T6TouchLayout.Control leaning() {
        return leaning;
    }

    public boolean aiming() {
        // Reads the last published left trigger, so the answer changes only after publish() has
        // run.
        return lastLt > 0;
    }

    public void setVoiceListener(VoiceListener listener) {
        voiceListener = listener;
    }

    public boolean micOn() {
        return micOn;
    }

    public boolean speakerOn() {
        return speakerOn;
    }

    /** Sets the mic and speaker state and reports it. */
    public void setVoice(boolean mic, boolean speaker) {
        // Only a mic change is sent as a bind.
        if (mic != micOn && bindListener != null)
            bindListener.onBind(mic ? T6TouchLayout.BIND_TALK1 : T6TouchLayout.BIND_TALK1 + 1);
        // The mic state is stored even when no bind listener is set, so the button tint still
        // follows it.
        micOn = mic;
        speakerOn = speaker;
        if (voiceListener != null) voiceListener.onVoice(micOn, speakerOn);
        invalidate();
    }

    public void setBindListener(BindListener listener) {
        bindListener = listener;
    }

    /**
     * Called on lift and from releaseAll(); pointer is the finger being removed, so the
     * other-finger checks ignore it.
     */
    private void releaseHeld(T6TouchLayout.Control control, int pointer) {
        // Slot keys are released only when no other finger holds the control.
        if (control != null && control.slot > 0 && keyListener != null
            && !otherFingerOn(control, pointer)) keyListener.onKey('0' + control.slot, false);
        // A toggled lean stays after the finger lifts; it ends on the next toggle
        // or when everything is released.
        if (toggleLean && isLean(control)) return;
        // A zero bind means the control has no held bind and nothing is sent.
        int bind = T6TouchLayout.heldBind(control);
        if (bind != 0 && bindListener != null && !otherFingerOn(control, pointer))
            bindListener.onBind(bind + 1);
    }

    /**
     * Scoreboard buttons hold Tab down for as long as the finger stays.
     */
    private boolean holdsKey(T6TouchLayout.Control control) {
        return control != null && control.kind == T6TouchLayout.Kind.BUTTON
            && (control.binding & T6TouchLayout.SCOREBOARD) != 0;
    }

    private boolean isAdsFire(T6TouchLayout.Control control) {
        // Only controls whose action is "hipfire" go through the aim-and-fire state, and only
        // while that option is on.
        return adsFire && control != null && "hipfire".equals(control.action);
    }

    /** Wake publish() at the next trigger change. */
    private void scheduleAdsFire(long now) {
        // A non-positive next time means nothing is pending. With now 1000 and next 1150,
        // publish() runs about 152 ms later, the 2 ms margin putting the wake just past the change
        // time.
        long next = adsFireState.nextChange(now);
        if (next <= 0 || next == adsFireScheduled) return;
        adsFireScheduled = next;
        postDelayed(() -> publish(), next - now + 2);
    }

    /** Ignored while held; without smart mode the class is 0. */
    public void setAdsFireClass(int fireClass) {
        // A mode change during a hold would alter the timing mid-gesture, so it waits until the
        // hold ends.
        if (adsFireState.held()) return;
        adsFireState.setMode(adsFireSmart ? fireClass : 0,
            adsFireRepeatMs);
    }

    public void setAdsFireSmart(boolean smart, long repeatMs) {
        adsFireSmart = smart;
        adsFireRepeatMs = repeatMs;
    }

    /**
     * Compares control objects by identity; the finger under exceptPointer is skipped so a finger
     * never counts itself.
     */
    private boolean otherFingerOn(T6TouchLayout.Control control, int exceptPointer) {
        for (int i = 0; i < fingers.size(); i++)
            if (fingers.keyAt(i) != exceptPointer && fingers.valueAt(i).control == control) return true;
        return false;
    }

    /** Whether another finger holds aim or ads-fire. */
    private boolean aimHeldBy(int exceptPointer) {
        for (int i = 0; i < fingers.size(); i++) {
            if (fingers.keyAt(i) == exceptPointer) continue;
            T6TouchLayout.Control c = fingers.valueAt(i).control;
            if (c != null && c.kind == T6TouchLayout.Kind.BUTTON
                && ((c.binding & T6TouchLayout.LEFT_TRIGGER) != 0 || isAdsFire(c))) return true;
        }
        return false;
    }

    /**
     * A control that aims while held turns the camera with aimDrag or look. Other
     * buttons turn it only with look, or with aimDrag when they are a plain aim button.
     */
    private boolean turnsCamera(T6TouchLayout.Control control) {
        if (T6TouchLayout.aimsWhileHeld(control)) return aimDrag || control.look;
        return (control != null && control.kind == T6TouchLayout.Kind.BUTTON && control.look)
            || (aimDrag && control != null && control.kind == T6TouchLayout.Kind.BUTTON
            && control.binding == T6TouchLayout.LEFT_TRIGGER);
    }

    private static String describe(T6TouchLayout.Control control) {
        // Label for log lines only.
        return control == null ? "camera" : control.kind == T6TouchLayout.Kind.STICK_LEFT
            ? "stick" : "button " + control.id;
    }

    public T6TouchLayout.Control getSelected() {
        return selected;
    }

    public void select(T6TouchLayout.Control control) {
        selected = control;
        invalidate();
    }

    public void setPadActive(boolean active) {
        padActive = active;
        // Deactivating drops every gesture; publish() then sends the inactive pad once.
        if (!active) releaseAll();
        publish();
    }

    /** Lift every finger without forgetting the layout. */
    public void releaseAll() {
        releaseLean();
        for (int i = 0; i < fingers.size(); i++) {
            Finger f = fingers.valueAt(i);
            // Free and aiming fingers are the ones the camera sink is tracking, so each gets a
            // cancel rather than an up.
            if ((f.control == null || f.aiming) && cameraSink != null)
                cameraSink.onCamera(CAMERA_CANCEL, fingers.keyAt(i), 0, 0);
            if (holdsKey(f.control) && keyListener != null) keyListener.onKey(VK_TAB, false);
            releaseHeld(f.control, fingers.keyAt(i));
            // A released finger lets go of its control, so the last finger on a shared one sees
            // no other and sends the release.
            f.control = null;
        }
        sprinting = false;
        cameraOwner = -1;
        adsFireState.cancel();
        // Logged before clear() so the count still reflects the fingers just dropped.
        if (fingers.size() > 0)
            Log.i("t6android", "touch: all gestures ended (" + fingers.size() + " pointer(s))");
        fingers.clear();
        // With no fingers and the aim-and-fire state cancelled, this publishes a neutral pad
        // unless it matches the last one sent.
        publish();
        invalidate();
    }

    /**
     * Control positions are stored as fractions of the view and turned into pixels here.
     */
    private float cx(T6TouchLayout.Control control) {
        return control.x * getWidth();
    }

    private float cy(T6TouchLayout.Control control) {
        return control.y * getHeight();
    }

    /**
     * Size is a fraction of the view height for both axes, so controls stay round. A size of 0.2
     * on a view 1080 pixels high gives a radius of 108 pixels.
     */
    private float radius(T6TouchLayout.Control control) {
        return control.size * getHeight() * 0.5f;
    }

    /**
     * Compares squared distances, so no square root is needed; slack scales the radius.
     */
    private boolean hits(T6TouchLayout.Control control, float px, float py, float slack) {
        float dx = px - cx(control);
        float dy = py - cy(control);
        float r = radius(control) * slack;
        return dx * dx + dy * dy <= r * r;
    }

    /** Buttons are tested first and exactly; the stick catches a little beyond its radius. */
    private T6TouchLayout.Control hitTest(float px, float py, boolean includeDisabled) {
        if (layout == null) return null;
        for (T6TouchLayout.Kind pass : new T6TouchLayout.Kind[]{
            T6TouchLayout.Kind.BUTTON, T6TouchLayout.Kind.STICK_LEFT}) {
            // Walks from the end, so a control later in the list, which onDraw paints on top, wins
            // an overlap.
            for (int i = layout.controls.size() - 1; i >= 0; i--) {
                T6TouchLayout.Control control = layout.controls.get(i);
                if (control.kind != pass || (!control.enabled && !includeDisabled)) continue;
                // With a stick radius of 100 pixels, a touch up to 115 pixels from its center
                // still grabs the stick.
                if (hits(control, px, py, pass == T6TouchLayout.Kind.BUTTON ? 1f : 1.15f))
                    return control;
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Not consuming the event lets touches reach other views until a layout is set.
        if (layout == null) return false;
        // A mouse never drives the touch controls in play mode.
        if (!editMode && event.getToolType(event.getActionIndex())
                == MotionEvent.TOOL_TYPE_MOUSE) return false;
        return editMode ? onEditTouch(event) : onPlayTouch(event);
    }

    private boolean onPlayTouch(MotionEvent event) {
        // While the pad is inactive, touches are left for other views.
        if (!padActive) return false;
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                float px = event.getX(index);
                float py = event.getY(index);
                int id = event.getPointerId(index);
                T6TouchLayout.Control control = hitTest(px, py, false);
                // With only the scores shown, only key-holding buttons respond.
                if (scoresOnly && !holdsKey(control)) break;
                Finger finger = new Finger();
                finger.control = control;
                finger.x = finger.lastX = finger.downX = px;
                finger.y = finger.lastY = finger.downY = py;
                finger.downTime = android.os.SystemClock.uptimeMillis();
                fingers.put(id, finger);
                Log.i("t6android", "touch: pointer " + id + " down -> " + describe(control)
                    + " (" + fingers.size() + " active)");
                if (control == null) {
                    // A free touch takes the camera from a finger aiming through a
                    // control; otherwise the first camera finger keeps it.
                    Finger prev = cameraOwner >= 0 ? fingers.get(cameraOwner) : null;
                    if (prev != null && prev.aiming && cameraSink != null) {
                        cameraSink.onCamera(CAMERA_CANCEL, cameraOwner, 0, 0);
                        prev.aiming = false;
                        Log.i("t6android", "touch: pointer " + id
                            + " takes the camera from aiming pointer " + cameraOwner);
                        cameraOwner = -1;
                    }
                    // Only the first free finger becomes owner, but every free finger still sends
                    // its own CAMERA_DOWN below.
                    if (cameraOwner < 0) cameraOwner = id;
                    // Before the first layout pass the size is zero, and dividing by it would
                    // yield non-finite coordinates.
                    if (cameraSink != null && getWidth() > 0 && getHeight() > 0)
                        cameraSink.onCamera(CAMERA_DOWN, id, px / getWidth(), py / getHeight());
                    break;
                }
                // Slot buttons press the matching number key.
                if (control.slot > 0 && keyListener != null) {
                    if (!otherFingerOn(control, id))
                        keyListener.onKey('0' + control.slot, true);
                    break;
                }
                // Leaning toggles and never reaches the held list.
                if (toggleLean && isLean(control)) {
                    toggleLean(control);
                    break;
                }
                // Voice and speaker buttons flip state on touch-down alone.
                if ((control.binding & T6TouchLayout.VOICE) != 0) {
                    setVoice(!micOn, speakerOn);
                    break;
                }
                if ((control.binding & T6TouchLayout.SPEAKER) != 0) {
                    setVoice(micOn, !speakerOn);
                    break;
                }
                if ((control.binding & T6TouchLayout.CONSOLE) != 0 && consoleListener != null) {
                    consoleListener.onConsole();
                    break;
                }
                if ((control.binding & T6TouchLayout.PLACE_ITEM) != 0 && commandListener != null) {
                    commandListener.onCommand("t6r_placeitem");
                    break;
                }
                if ((control.binding & T6TouchLayout.PRONE) != 0 && commandListener != null) {
                    commandListener.onCommand("toggleprone");
                    break;
                }
                // A held bind is sent once per control; its release sends bind + 1.
                if (T6TouchLayout.heldBind(control) != 0 && bindListener != null) {
                    if (!otherFingerOn(control, id))
                        bindListener.onBind(T6TouchLayout.heldBind(control));
                    break;
                }
                if ((control.binding & T6TouchLayout.CHAT) != 0 && commandListener != null) {
                    commandListener.onCommand("chatmodepublic");
                    if (chatListener != null) chatListener.run();
                    break;
                }
                // With only the scores shown, the scores button toggles that view.
                if (holdsKey(control) && scoresOnly && scoresToggle != null) {
                    scoresToggle.run();
                    break;
                }
                if (holdsKey(control) && keyListener != null) {
                    keyListener.onKey(VK_TAB, true);
                    break;
                }
                // The ads-fire state learns whether another finger already aims.
                if (isAdsFire(control)) {
                    long now = android.os.SystemClock.uptimeMillis();
                    adsFireState.down(now, aimHeldBy(id));
                    scheduleAdsFire(now);
                    Log.i("t6android", "touch: aim and fire down, triggers "
                        + adsFireState.triggers(now) + ", next change in "
                        + (adsFireState.nextChange(now) - now) + " ms");
                }
                // The remaining buttons act only through publish(), which ORs their binding bits
                // into the pad for as long as the finger stays.
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                int id = event.getPointerId(index);
                Finger finger = fingers.get(id);
                if (finger != null) {
                    // Only fingers the camera sink was tracking get an up, with the lift position
                    // as fractions of the view.
                    if ((finger.control == null || finger.aiming) && cameraSink != null
                        && getWidth() > 0)
                        cameraSink.onCamera(CAMERA_UP, id,
                            event.getX(index) / getWidth(), event.getY(index) / getHeight());
                    // Tab is released here only outside scores-only mode.
                    if (holdsKey(finger.control) && keyListener != null && !scoresOnly)
                        keyListener.onKey(VK_TAB, false);
                    releaseHeld(finger.control, id);
                    Log.i("t6android", "touch: pointer " + id + " up (" + describe(finger.control) + ")");
                    // The last finger on ads is the release that stops repeat fire.
                    if (isAdsFire(finger.control) && !otherFingerOn(finger.control, id)) {
                        long now = android.os.SystemClock.uptimeMillis();
                        adsFireState.up(now);
                        scheduleAdsFire(now);
                    }
                }
                // Removed even when unknown, which is harmless on a SparseArray.
                fingers.remove(id);
                // Hand the camera to another free finger.
                if (id == cameraOwner) {
                    cameraOwner = -1;
                    for (int i = 0; i < fingers.size(); i++) {
                        Finger other = fingers.valueAt(i);
                        if (other.control == null && cameraSink != null && getWidth() > 0
                            && getHeight() > 0 && cameraOwner < 0) {
                            cameraOwner = fingers.keyAt(i);
                            cameraSink.onCamera(CAMERA_DOWN, cameraOwner,
                                other.x / getWidth(), other.y / getHeight());
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                // One MOVE carries every pointer, so all live fingers are updated.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    int id = event.getPointerId(i);
                    Finger finger = fingers.get(id);
                    if (finger == null) continue;
                    finger.x = event.getX(i);
                    finger.y = event.getY(i);
                    // Once moved, a finger stays moved until it lifts. With a slop of 16 pixels, a
                    // drift of (10, 10) is 14.1 and does not count, while (12, 12) is 17.0 and
                    // does.
                    if (!finger.moved && Math.hypot(finger.x - finger.downX, finger.y - finger.downY)
                        > touchSlop) finger.moved = true;
                    // A control finger dragged past the slop may take over a free camera.
                    if (finger.moved && !finger.aiming && cameraOwner < 0
                        && turnsCamera(finger.control) && cameraSink != null
                        && getWidth() > 0) {
                        finger.aiming = true;
                        cameraOwner = id;
                        cameraSink.onCamera(CAMERA_DOWN, id,
                            finger.lastX / getWidth(), finger.lastY / getHeight());
                    }
                    // A control finger keeps turning only while it is aiming.
                    if ((finger.control == null || finger.aiming) && cameraSink != null
                        && (finger.x != finger.lastX || finger.y != finger.lastY) && getWidth() > 0)
                        cameraSink.onCamera(CAMERA_MOVE, id,
                            finger.x / getWidth(), finger.y / getHeight());
                    finger.lastX = finger.x;
                    finger.lastY = finger.y;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // releaseAll() already publishes and redraws, so the shared tail is skipped.
                releaseAll();
                return true;
        }
        // Runs after every handled event, so the pad reflects all fingers together; the redraw
        // updates the pressed highlight and the stick ball.
        publish();
        invalidate();
        return true;
    }

    /**
     * Tracks only the first pointer, stored under key 0, and moves the selected control by its
     * drag.
     */
    private boolean onEditTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                T6TouchLayout.Control hit = hitTest(event.getX(), event.getY(), true);
                // With passMisses, a touch that hits no control goes to the view beneath.
                if (hit == null && passMisses) return false;
                selected = hit;
                if (selectionListener != null) selectionListener.onSelected(selected);
                Finger finger = new Finger();
                finger.lastX = event.getX();
                finger.lastY = event.getY();
                fingers.put(0, finger);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                Finger finger = fingers.get(0);
                if (finger != null && selected != null && getWidth() > 0 && getHeight() > 0) {
                    // The pixel delta becomes a fraction of the view: on a view 2000 pixels wide,
                    // a 100-pixel drag adds 0.05 to x, and the clamp keeps the center on screen.
                    selected.x = T6TouchLayout.clamp(selected.x + (event.getX() - finger.lastX) / getWidth(), 0, 1);
                    selected.y = T6TouchLayout.clamp(selected.y + (event.getY() - finger.lastY) / getHeight(), 0, 1);
                    finger.lastX = event.getX();
                    finger.lastY = event.getY();
                }
                break;
            }
            // Any other action, lifts included, ends the drag.
            default:
                fingers.clear();
                break;
        }
        invalidate();
        return true;
    }

    /**
     * The pad last sent to the sink, kept for change detection in publish().
     */
    private int lastButtons, lastLt, lastRt, lastLx, lastLy, lastRx, lastRy;
    private boolean lastActive;

    /**
     * Rebuilds the whole pad from scratch on every call, since each value depends on which fingers
     * are down right now.
     */
    private void publish() {
        int buttons = 0, lt = 0, rt = 0;
        int lx = 0, ly = 0, rx = 0, ry = 0;
        boolean stickHeld = false;
        // Outside active play no finger contributes, so the pad is all zero.
        if (padActive && !editMode) {
            for (int i = 0; i < fingers.size(); i++) {
                Finger finger = fingers.valueAt(i);
                T6TouchLayout.Control control = finger.control;
                // Camera fingers feed the camera sink only, never the pad.
                if (control == null) continue;
                switch (control.kind) {
                    case STICK_LEFT: {
                        float r = radius(control);
                        // The finger offset is measured in stick radii and may exceed 1 when the
                        // finger strays past the ring; a zero radius yields a centered stick.
                        int[] axes = r > 0 ? T6TouchLayout.stickAxes(
                            (finger.x - cx(control)) / r, (finger.y - cy(control)) / r,
                            control.deadzone, control.sensitivity) : new int[]{0, 0};
                        lx = axes[0];
                        ly = axes[1];
                        stickHeld = true;
                        // Sprint needs a mostly forward push; once sprinting, a slightly
                        // lower threshold keeps it.
                        if (stickSprint && r > 0) {
                            float dx = (finger.x - cx(control)) / r;
                            float dy = (finger.y - cy(control)) / r;
                            // Magnitude is capped at 1, so a finger beyond the ring counts as full
                            // travel.
                            float mag = (float) Math.min(1, Math.hypot(dx, dy));
                            // Screen y grows downward, so pushing up makes dy negative. A ratio of
                            // at least 0.819 keeps the push within about 35 degrees of straight
                            // up. For dx 0.3 and dy -0.9 the length is 0.949 and the ratio 0.948,
                            // so it counts as forward.
                            boolean forward = mag > 0 && -dy / Math.hypot(dx, dy) >= 0.819;
                            // At the default 0.85, sprint starts at 0.85 of the radius and, once
                            // on, holds down to 0.765.
                            sprinting = forward && mag >= (sprinting ? sprintThreshold * 0.9f : sprintThreshold);
                            if (sprinting) buttons |= T6TouchLayout.LEFT_THUMB;
                        }
                        break;
                    }
                    case BUTTON:
                        // Bits above the low 16 of a binding never reach the pad.
                        buttons |= control.binding & 0xFFFF;
                        // Ads-fire triggers come from its own state below.
                        if (isAdsFire(control)) break;
                        if ((control.binding & T6TouchLayout.LEFT_TRIGGER) != 0) lt = 255;
                        if ((control.binding & T6TouchLayout.RIGHT_TRIGGER) != 0) rt = 255;
                        break;
                }
            }
        }
        if (padActive && !editMode) {
            long now = android.os.SystemClock.uptimeMillis();
            int triggers = adsFireState.triggers(now);
            // Keep a wake scheduled while the hold lasts.
            if (adsFireState.held()) scheduleAdsFire(now);
            if ((triggers & T6TouchLayout.AIM) != 0) lt = 255;
            if ((triggers & T6TouchLayout.FIRE) != 0) rt = 255;
        }
        // Sprint ends once the stick is released.
        if (!stickHeld) sprinting = false;
        boolean active = padActive && !editMode;
        // Moves and timed wakes call publish() often, but the sink hears only real changes.
        if (active != lastActive || buttons != lastButtons || lt != lastLt || rt != lastRt
            || lx != lastLx || ly != lastLy || rx != lastRx || ry != lastRy) {
            lastActive = active;
            lastButtons = buttons;
            lastLt = lt;
            lastRt = rt;
            lastLx = lx;
            lastLy = ly;
            lastRx = rx;
            lastRy = ry;
            if (sink != null) sink.onPad(active, buttons, lt, rt, lx, ly, rx, ry);
        }
    }

    /** Drawable resource "touch_<name>", cached; null when there is none. */
    private Bitmap sprite(String name) {
        if (name.isEmpty()) return null;
        // containsKey rather than a null check, so a cached null ends the search.
        if (sprites.containsKey(name)) return sprites.get(name);
        // Locale.ROOT keeps the lowercase resource name independent of the device language.
        int id = getResources().getIdentifier("touch_" + name.toLowerCase(Locale.ROOT),
            "drawable", getContext().getPackageName());
        Bitmap bitmap = id != 0 ? BitmapFactory.decodeResource(getResources(), id) : null;
        sprites.put(name, bitmap);
        return bitmap;
    }

    /**
     * Identity match on any live finger, for the pressed highlight.
     */
    private boolean pressed(T6TouchLayout.Control control) {
        for (int i = 0; i < fingers.size(); i++)
            if (fingers.valueAt(i).control == control) return true;
        return false;
    }

    private Finger fingerOn(T6TouchLayout.Control control) {
        for (int i = 0; i < fingers.size(); i++)
            if (fingers.valueAt(i).control == control) return fingers.valueAt(i);
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (layout == null) return;
        for (T6TouchLayout.Control control : layout.controls) {
            // Disabled controls disappear in play and are drawn faint, with a cross, in edit mode.
            if (!control.enabled && !editMode) continue;
            if (scoresOnly && !editMode && !holdsKey(control)) continue;
            float opacity = control.enabled ? control.opacity : 0.2f;
            // A touched control brightens by 0.25 up to full opacity: 0.6 becomes 0.85, while 0.9
            // becomes 1.
            if (!editMode && pressed(control)) opacity = Math.min(1f, opacity + 0.25f);
            float r = radius(control);
            float ccx = cx(control);
            float ccy = cy(control);

            paint.setAlpha(Math.round(opacity * 255));
            Bitmap bitmap = sprite(control.sprite);
            // The red tint applies only in play mode and is cleared right after, so the stick ball
            // and the next control draw untinted.
            paint.setColorFilter(!editMode && tintedRed(control) ? RED_TINT : null);
            if (bitmap != null) {
                rect.set(ccx - r, ccy - r, ccx + r, ccy + r);
                canvas.drawBitmap(bitmap, null, rect, paint);
                paint.setColorFilter(null);
            } else {
                // Without a sprite, a ring and the label stand in for the control.
                paint.setColorFilter(null);
                stroke.setColor(0xFFEAF7FB);
                stroke.setAlpha(Math.round(opacity * 255));
                stroke.setStrokeWidth(Math.max(2f, r * 0.08f));
                canvas.drawCircle(ccx, ccy, r * 0.92f, stroke);
                // Labels longer than two characters get a smaller size; subtracting half of
                // descent plus ascent centers the text vertically on the control.
                text.setTextSize(r * (control.label.length() > 2 ? 0.45f : 0.8f));
                text.setAlpha(Math.round(opacity * 255));
                canvas.drawText(control.label, ccx, ccy - (text.descent() + text.ascent()) / 2f, text);
            }
            if (control.kind == T6TouchLayout.Kind.STICK_LEFT) {
                Bitmap ball = sprite("analog_midle_ball");
                float bx = ccx, by = ccy;
                // The ball sits centered in edit mode and follows the first finger found on the
                // stick in play.
                Finger finger = editMode ? null : fingerOn(control);
                if (finger != null) {
                    float dx = finger.x - ccx, dy = finger.y - ccy;
                    float length = (float) Math.hypot(dx, dy);
                    // The ball stays on the ring: a finger 200 pixels away from a stick of radius
                    // 100 puts the ball 100 pixels out in the same direction.
                    if (length > r) {
                        dx = dx / length * r;
                        dy = dy / length * r;
                    }
                    bx += dx;
                    by += dy;
                }
                float ballR = r * 0.45f;
                if (ball != null) {
                    rect.set(bx - ballR, by - ballR, bx + ballR, by + ballR);
                    canvas.drawBitmap(ball, null, rect, paint);
                }
            }
            // The selected control gets a ring 6 pixels outside its edge.
            if (editMode && control == selected) {
                stroke.setColor(0xFF4FE3FF);
                stroke.setAlpha(255);
                stroke.setStrokeWidth(4f);
                canvas.drawCircle(ccx, ccy, r + 6, stroke);
            }
            if (editMode && !control.enabled) {
                stroke.setColor(0xFFE2564A);
                stroke.setAlpha(200);
                stroke.setStrokeWidth(4f);
                canvas.drawLine(ccx - r * 0.6f, ccy - r * 0.6f, ccx + r * 0.6f, ccy + r * 0.6f, stroke);
            }
        }
    }

    /** Tint for muted, switched-off or leaning buttons. */
    private static final ColorFilter RED_TINT =
        new PorterDuffColorFilter(0xFFE2302A, PorterDuff.Mode.MULTIPLY);

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The neutral pad is sent directly, bypassing publish(), and kept as the last state, so
        // publish() sends the pad again once the view is back. The fingers are not cleared here.
        if (padActive && sink != null) sink.onPad(false, 0, 0, 0, 0, 0, 0, 0);
        lastActive = false;
        lastButtons = lastLt = lastRt = lastLx = lastLy = lastRx = lastRy = 0;
        // A toggled lean outlives its finger, so it is released on its own.
        releaseLean();
        // Every finger still on screen gets its Tab, slot-key and held-bind releases, while
        // fingers stays intact.
        for (int i = 0; i < fingers.size(); i++) {
            if (holdsKey(fingers.valueAt(i).control) && keyListener != null)
                keyListener.onKey(VK_TAB, false);
            T6TouchLayout.Control control = fingers.valueAt(i).control;
            if (control != null && control.slot > 0 && keyListener != null)
                keyListener.onKey('0' + control.slot, false);
            int bind = T6TouchLayout.heldBind(fingers.valueAt(i).control);
            if (bind != 0 && bindListener != null) bindListener.onBind(bind + 1);
        }
    }

    /** Mic red means muted, speaker red means off, lean red means leaning. */
    boolean tintedRed(T6TouchLayout.Control control) {
        return redFor(control.kind == T6TouchLayout.Kind.BUTTON, control.binding,
            micOn, speakerOn, leaning != null && leaning == control);
    }

    /**
     * Checks run in order: a voice binding follows the mic, otherwise a speaker binding follows
     * the speaker, and any other button is red only while leaning. A button with a voice binding
     * and the mic off is red; controls other than buttons never are.
     */
    static boolean redFor(boolean button, int binding, boolean micOn, boolean speakerOn,
                          boolean leaning) {
        if (!button) return false;
        if ((binding & T6TouchLayout.VOICE) != 0) return !micOn;
        if ((binding & T6TouchLayout.SPEAKER) != 0) return !speakerOn;
        return leaning;
    }
}

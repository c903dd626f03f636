package org.rendabex.bo2android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user-editable on-screen control layout.
 *
 * Every control is stored as a normalized [0,1] centre plus a size. A
 * control is either a button (carrying its game-input binding) or the
 * analog stick.
 *
 * The text form is one header line plus one line per control. Loading
 * starts from the profile default and only applies lines that parse and
 * are in range; JSON is the import/export form.
 */
public final class T6TouchLayout {

    /** Game-input button bits. */
    public static final int DPAD_UP    = 0x000001;
    public static final int DPAD_DOWN  = 0x000002;
    public static final int DPAD_LEFT  = 0x000004;
    public static final int DPAD_RIGHT = 0x000008;
    public static final int START      = 0x000010;
    public static final int BIND_TALK1 = 0x000067;
    public static final int BACK       = 0x000020;
    public static final int LEFT_THUMB  = 0x000040;
    public static final int RIGHT_THUMB = 0x000080;
    public static final int LEFT_SHOULDER  = 0x000100;
    public static final int RIGHT_SHOULDER = 0x000200;
    /** Held binds emitted by the lean buttons. */
    public static final int BIND_LEANLEFT1 = 0x000063;
    public static final int BIND_LEANRIGHT1 = 0x000065;
    public static final int LEFT_TRIGGER  = 0x010000;
    public static final int RIGHT_TRIGGER = 0x020000;
    public static final int A = 0x001000;
    public static final int B = 0x002000;
    public static final int X = 0x004000;
    public static final int Y = 0x008000;
    public static final int CONSOLE = 0x040000;
    public static final int SCOREBOARD = 0x080000;
    public static final int PLACE_ITEM = 0x100000;
    public static final int PRONE = 0x200000;

    public static final int LEAN_LEFT  = 0x400000;
    public static final int LEAN_RIGHT = 0x800000;

    public static final int CHAT = 0x1000000;
    public static final int VOICE = 0x2000000;
    public static final int SPEAKER = 0x4000000;

    /** Trigger bits reported by {@link AdsFire#triggers}. */
    public static final int AIM = 1;
    public static final int FIRE = 2;

    public static final String PROFILE_CODM = "codm";
    public static final String PROFILE_X360 = "x360";
    public static final String CUSTOM_PREFIX = "custom:";
    /** True when {@code profile} names a custom layout. */
    public static boolean isCustom(String profile) {
        // The bare prefix with nothing after it is not a custom profile.
        return profile != null && profile.startsWith(CUSTOM_PREFIX)
                && profile.length() > CUSTOM_PREFIX.length();
    }

    public enum Kind { BUTTON, STICK_LEFT }

    /** One positioned control. */
    public static final class Control {
        public final String id;        // unique within a layout
        public Kind kind;
        public String sprite;          // sprite basename; "" = text-only
        public String label;           // text caption
        public int binding;            // BUTTON: game-input bits
        public float x, y, size;       // normalized centre and size
        public float opacity;          // 0..1
        public boolean enabled;
        public float sensitivity;
        public float deadzone;
        /** Slot number of a slot button; 0 for other controls. */
        public int slot;

        /** The action this control performs; defaults to the id. */
        public String action;

        /** Look flag; defaults to true for the ids in {@link #LOOK_DEFAULTS}. */
        public boolean look;

        Control(String id, Kind kind, String sprite, String label, int binding,
                float x, float y, float size) {
            this.id = id; this.kind = kind; this.sprite = sprite; this.label = label;
            this.binding = binding; this.x = x; this.y = y; this.size = size;
            this.opacity = 0.75f;
            this.enabled = true;
            this.sensitivity = 1.0f;
            this.deadzone = DEFAULT_DEADZONE;
            this.action = id;
            // The look default follows the id, but copyAs() then overwrites it with the source's
            // flag, so a renamed copy such as "melee#2" keeps it.
            this.look = LOOK_DEFAULTS.contains(id);
        }

        Control copy() {
            return copyAs(id);
        }

        /** Field-for-field duplicate under a different id. */
        Control copyAs(String newId) {
            Control c = new Control(newId, kind, sprite, label, binding, x, y, size);
            c.action = action;
            c.opacity = opacity; c.enabled = enabled;
            c.sensitivity = sensitivity; c.deadzone = deadzone;
            c.look = look;
            c.slot = slot;
            return c;
        }
    }

    public static final float DEFAULT_DEADZONE = 0.12f;

    /** Parameter ranges. The loader rejects out-of-range lines whole. */
    public static final float MIN_SIZE = 0.06f, MAX_SIZE = 0.90f;
    public static final float MIN_SENSITIVITY = 0.2f, MAX_SENSITIVITY = 3.0f;
    public static final float MAX_DEADZONE = 0.6f; // per-control cap

    // ADS fire-pulse timings.
    /** Minimum gap between the end of one fire pulse and the start of the next. */
    public static final long ADS_FIRE_RELEASE_GAP_MS = 70L;
    /** How long aim stays held after the last fire pulse ends. */
    public static final long ADS_FIRE_AIM_HOLD_MS = 300L;
    /** Delay of a fire pulse behind the aim press when not already aiming. */
    public static final long ADS_FIRE_DELAY_MS = 120L;
    /** Length of each fire pulse. */
    public static final long ADS_FIRE_MIN_PRESS_MS = 100L;

    /**
     * Queues fire taps behind an aim press. A clock-injected state machine:
     * {@link #down}/{@link #up} come from touch, {@link #triggers} reports
     * the AIM and FIRE bits to hold at a time and {@link #nextChange} the
     * next time they may change. Mode and repeat interval are tunable.
     */
    public static final class AdsFire {
        public static final int MODE_AUTO = 0, MODE_REPEAT = 1, MODE_RELEASE = 2;
        public static final long DEFAULT_REPEAT_MS = 220L;
        /** At most this many pulses may be pending at once. */
        public static final int MAX_QUEUED = 5;

        private int mode = MODE_AUTO;
        private long repeatMs = DEFAULT_REPEAT_MS;
        private boolean held;
        // [absStart, absEnd) press windows; end == Long.MAX_VALUE while held.
        private final ArrayList<long[]> pulses = new ArrayList<>();
        private long aimFrom = -1, aimUntil = -1; // aim window; -1 when idle

        public void setMode(int m, long repeatInterval) {
            mode = (m == MODE_REPEAT || m == MODE_RELEASE) ? m : MODE_AUTO;
            // The 170 ms floor equals one 100 ms pulse plus the 70 ms release gap. Below it,
            // repeat() would space pulses by the gap rule anyway. Unknown modes fall back to auto.
            repeatMs = Math.max(170L, repeatInterval); // at least 170 ms
        }

        public int mode() { return mode; }

        /** In repeat mode, queues the next pulse once the last one has ended. */
        private void repeat(long now) {
            if (!held || mode != MODE_REPEAT || pulses.isEmpty()) return;
            long[] last = pulses.get(pulses.size() - 1);
            // Only one future repeat pulse is queued at a time. It is added lazily whenever
            // triggers() or nextChange() is polled after the previous pulse has ended.
            if (last[1] > now) return; // previous pulse still running
            // The next pulse starts one interval after the last one started, but never sooner than
            // 70 ms after it ended. Example: last pulse [1000, 1100) at 220 ms gives max(1220,
            // 1170) = 1220.
            long start = Math.max(last[0] + repeatMs, last[1] + ADS_FIRE_RELEASE_GAP_MS);
            pulses.add(new long[]{start, start + ADS_FIRE_MIN_PRESS_MS});
        }

        public void down(long now, boolean aimHeldElsewhere) {
            prune(now);
            // Fire at once when already aiming; otherwise let aim lead.
            boolean aiming = aimHeldElsewhere || (triggers(now) & AIM) != 0;
            long start = aiming ? now : now + ADS_FIRE_DELAY_MS;
            if (!pulses.isEmpty()) {
                long[] last = pulses.get(pulses.size() - 1);
                // In auto mode a pulse held from the previous press is still open-ended. It is
                // closed now, lasting at least the minimum press, so the new pulse can follow it
                // after the release gap.
                if (last[1] == Long.MAX_VALUE) last[1] = Math.max(now, last[0] + ADS_FIRE_MIN_PRESS_MS);
                start = Math.max(start, last[1] + ADS_FIRE_RELEASE_GAP_MS);
                int ahead = 0;
                // This counts pulses that are running or not yet started. Ended ones do not count
                // toward MAX_QUEUED.
                for (long[] p : pulses) if (p[1] > now) ahead++;
                // The early return skips the aimFrom update, so a full queue only extends the aim
                // hold.
                if (ahead >= MAX_QUEUED) { // queue full: keep aiming, add no pulse
                    held = true;
                    aimUntil = Long.MAX_VALUE;
                    return;
                }
            }
            // An aim window that is still open keeps its original start. up() in release mode
            // measures its delay from it.
            if (aimFrom < 0 || (triggers(now) & AIM) == 0) aimFrom = now;
            held = true;
            aimUntil = Long.MAX_VALUE;
            // Release mode fires on up(), not on down().
            if (mode == MODE_RELEASE) return;
            // Repeat pulses have a fixed length. An auto pulse stays open until up() closes it.
            pulses.add(new long[]{start, mode == MODE_REPEAT
                ? start + ADS_FIRE_MIN_PRESS_MS : Long.MAX_VALUE});
        }

        public void up(long now) {
            if (!held) return;
            held = false;
            if (mode == MODE_RELEASE) {
                // The release shot waits until aim has led by at least 120 ms. Example: aimFrom
                // 1000 and up at 1050 give a pulse [1120, 1220) and aim until 1520.
                long s = Math.max(now, aimFrom + ADS_FIRE_DELAY_MS);
                pulses.add(new long[]{s, s + ADS_FIRE_MIN_PRESS_MS});
                // Moving now to the pulse end makes the aim hold count from the end of the shot.
                now = s + ADS_FIRE_MIN_PRESS_MS;
            } else {
                if (mode == MODE_REPEAT) {
                    // Drop repeat pulses that have not started yet.
                    for (int i = pulses.size() - 1; i >= 0; i--) {
                        // Pulses already started stay, so a running repeat pulse still completes.
                        if (pulses.get(i)[0] > now) pulses.remove(i);
                    }
                }
                // Close the open-ended last pulse.
                if (!pulses.isEmpty()) {
                    long[] last = pulses.get(pulses.size() - 1);
                    if (last[1] == Long.MAX_VALUE) last[1] = Math.max(now, last[0] + ADS_FIRE_MIN_PRESS_MS);
                    // Aim is held past the end of the closed pulse, even when that pulse starts
                    // after the release. Example in auto mode with no prior aim: down at 1000
                    // schedules [1120, …). Up at 1050 closes it to 1220 and holds aim until 1520.
                    now = Math.max(now, last[1]);
                }
            }
            aimUntil = now + ADS_FIRE_AIM_HOLD_MS;
        }

        /** Drops all queued pulses and the aim window. */
        public void cancel() {
            held = false;
            pulses.clear();
            aimFrom = -1;
            aimUntil = -1;
        }

        public boolean held() { return held; }

        /** Aim bit while the aim window is open, fire bit while a pulse is
         *  inside its window; 0 before the aim window starts. */
        public int triggers(long now) {
            repeat(now);
            // After cancel() aimFrom is -1, so nothing is reported. Fire pulses are also masked
            // until aim starts.
            if (aimFrom < 0 || now < aimFrom) return 0;
            int t = 0;
            if (now < aimUntil) t |= AIM;
            // Windows are half-open: a pulse ending at now no longer fires.
            for (long[] p : pulses) if (now >= p[0] && now < p[1]) t |= FIRE;
            return t;
        }

        /** Next time the trigger set may change (-1 = none scheduled). */
        public long nextChange(long now) {
            // Calling repeat() lets the next repeat pulse appear in the schedule. While a pulse is
            // running only its end is reported, so callers must poll again at that time.
            repeat(now);
            long next = Long.MAX_VALUE;
            for (long[] p : pulses) {
                if (p[0] > now) next = Math.min(next, p[0]);
                if (p[1] > now) next = Math.min(next, p[1]);
            }
            if (aimUntil > now) next = Math.min(next, aimUntil);
            // -1 means nothing changes on its own until the next down() or up().
            return next == Long.MAX_VALUE ? -1 : next;
        }

        private void prune(long now) {
            // The last pulse is kept even when it has ended, so down() can space the next pulse
            // behind it and repeat() still has a reference point.
            while (!pulses.isEmpty() && pulses.get(0)[1] <= now && pulses.size() > 1) {
                pulses.remove(0);
            }
        }
    }

    /** The held bind a lean button emits; 0 for other controls. */
    public static int heldBind(Control c) {
        if (c == null || c.kind != Kind.BUTTON) return 0;
        // Lean left is tested first, so a binding with both lean bits emits the left bind.
        if ((c.binding & LEAN_LEFT) != 0) return BIND_LEANLEFT1;
        if ((c.binding & LEAN_RIGHT) != 0) return BIND_LEANRIGHT1;
        return 0;
    }

    /** True for the shoot and hipfire buttons bound to the right trigger. */
    public static boolean aimsWhileHeld(Control c) {
        // The binding must be exactly RIGHT_TRIGGER. A combined binding does not qualify.
        return c != null && c.kind == Kind.BUTTON && c.binding == RIGHT_TRIGGER
            && ("shoot".equals(c.action) || "hipfire".equals(c.action));
    }

    /** Game axes for a left-stick deflection: radial deadzone with a
     *  rescaled response, scaled by sensitivity and capped at full
     *  deflection. */
    public static int[] stickAxes(float nx, float ny, float deadzone, float sensitivity) {
        float m = (float) Math.sqrt(nx * nx + ny * ny);
        // The m == 0 test guards the division by m below.
        if (m <= deadzone || m == 0f) return new int[]{0, 0};
        // The response is rescaled so output starts at zero just past the deadzone. Example: x
        // 0.6, deadzone 0.12, sensitivity 1 gives (0.48 / 0.88) = 0.545, so axis X = 17873.
        float mag = Math.min(1f, (m - deadzone) / (1f - deadzone) * sensitivity);
        int ax = Math.round(nx / m * mag * 32767f);
        // Screen Y grows downward, so it is negated for the game axis.
        int ay = Math.round(-(ny / m) * mag * 32767f); // Y axis inverted
        return new int[]{ax, ay};
    }

    /**
     * The deadzone of the layout's first stick, clamped to
     * [0, MAX_DEADZONE]; DEFAULT_DEADZONE when the layout has no stick.
     */
    public float stickDeadzone() {
        for (Control c : controls) {
            if (c.kind == Kind.STICK_LEFT) {
                // Only the first stick counts. Its saved deadzone is clamped even though load()
                // already range-checks it.
                return clamp(c.deadzone, 0f, MAX_DEADZONE);
            }
        }
        return DEFAULT_DEADZONE;
    }

    public static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    private static boolean in(float v, float lo, float hi) {
        return v >= lo && v <= hi && !Float.isNaN(v);
    }

    /** Centres a game surface of the given aspect inside an area:
     *  {left, top, width, height}. */
    public static int[] fitSurface(int areaWidth, int areaHeight, int gameWidth, int gameHeight) {
        if (areaWidth <= 0 || areaHeight <= 0 || gameWidth <= 0 || gameHeight <= 0) {
            // Degenerate sizes return the whole non-negative area unscaled.
            return new int[]{0, 0, Math.max(areaWidth, 0), Math.max(areaHeight, 0)};
        }
        int width = areaWidth;
        // The float arithmetic rounds the ratio instead of truncating it.
        int height = Math.round((float) areaWidth * gameHeight / gameWidth);
        // When the height overflows, the surface is fitted to the height instead. Example: area
        // 2400x1080 with a 1280x720 game gives 1350 > 1080. The result is 1920x1080 at left 240,
        // top 0.
        if (height > areaHeight) {
            height = areaHeight;
            width = Math.round((float) areaHeight * gameWidth / gameHeight);
        }
        return new int[]{(areaWidth - width) / 2, (areaHeight - height) / 2, width, height};
    }

    public final String profile;
    /** Controls in insertion order. */
    public final List<Control> controls;
    /** Display name of the layout. */
    public String name = "";

    private T6TouchLayout(String profile, List<Control> controls) {
        this.profile = profile;
        this.controls = controls;
    }

    public T6TouchLayout copy() {
        List<Control> c = new ArrayList<>();
        for (Control o : controls) c.add(o.copy());
        T6TouchLayout t = new T6TouchLayout(profile, c);
        t.name = name;
        return t;
    }

    /** Builder helpers so the placement table reads as data. */
    private static Control button(String id, String sprite, String label, int binding,
                                  float x, float y, float size) {
        return new Control(id, Kind.BUTTON, sprite, label, binding, x, y, size);
    }

    /** A button without a binding that carries a slot number. */
    private static Control slot(String id, String sprite, int n,
                                float x, float y, float size) {
        Control c = new Control(id, Kind.BUTTON, sprite, "", 0, x, y, size);
        c.slot = n;
        return c;
    }

    /** The built-in layout of a profile; anything but x360 gets the CoD
     *  Mobile layout. */
    public static T6TouchLayout defaults(String profile) {
        List<Control> l = new ArrayList<>();
        if (PROFILE_X360.equals(profile)) {
            l.add(new Control("stick_left", Kind.STICK_LEFT, "analog", "LS", 0, 0.14f, 0.7f, 0.36f));
            l.add(button("a", "", "A", A, 0.88f, 0.7f, 0.14f));
            l.add(button("b", "", "B", B, 0.95f, 0.56f, 0.14f));
            l.add(button("x", "", "X", X, 0.81f, 0.56f, 0.14f));
            l.add(button("y", "", "Y", Y, 0.88f, 0.42f, 0.14f));
            l.add(button("lt", "", "LT", LEFT_TRIGGER, 0.18f, 0.1f, 0.13f));
            l.add(button("lb", "", "LB", LEFT_SHOULDER, 0.18f, 0.28f, 0.13f));
            l.add(button("rt", "", "RT", RIGHT_TRIGGER, 0.94f, 0.12f, 0.13f));
            l.add(button("rb", "", "RB", RIGHT_SHOULDER, 0.94f, 0.28f, 0.13f));
            l.add(button("ls_click", "", "L3", LEFT_THUMB, 0.27f, 0.88f, 0.11f));
            l.add(button("rs_click", "", "R3", RIGHT_THUMB, 0.53f, 0.9f, 0.11f));
            l.add(button("dpad_up", "", "\u2191", DPAD_UP, 0.33f, 0.5f, 0.1f));
            l.add(button("dpad_down", "", "\u2193", DPAD_DOWN, 0.33f, 0.7f, 0.1f));
            l.add(button("dpad_left", "", "\u2190", DPAD_LEFT, 0.28f, 0.6f, 0.1f));
            l.add(button("dpad_right", "", "\u2192", DPAD_RIGHT, 0.38f, 0.6f, 0.1f));
            l.add(button("back", "", "BACK", SCOREBOARD, 0.42f, 0.08f, 0.1f));
            l.add(button("console", "OpenCMD", "CMD", CONSOLE, 0.5f, 0.08f, 0.1f));
            l.add(button("start", "settings", "START", START, 0.58f, 0.08f, 0.1f));
            l.add(button("lean_left", "sneak_to_the_left", "", LEAN_LEFT, 0.06f, 0.3f, 0.09f));
            l.add(button("lean_right", "sneak_to_the_right", "", LEAN_RIGHT, 0.3f, 0.3f, 0.09f));
            l.add(button("chat", "chat", "", CHAT, 0.66f, 0.08f, 0.07f));
            l.add(button("voice", "voice", "", VOICE, 0.74f, 0.08f, 0.07f));
            l.add(button("speaker", "voice_audio", "", SPEAKER, 0.82f, 0.08f, 0.07f));
            return new T6TouchLayout(PROFILE_X360, l);
        }
        l.add(new Control("move", Kind.STICK_LEFT, "analog", "", 0, 0.15f, 0.68f, 0.4f));
        l.add(button("shoot", "shoot", "", RIGHT_TRIGGER, 0.8f, 0.42f, 0.2f));
        l.add(button("hipfire", "hipfire", "", RIGHT_TRIGGER, 0.07f, 0.42f, 0.15f));
        l.add(button("ads", "ads", "", LEFT_TRIGGER, 0.94f, 0.4f, 0.15f));
        l.add(button("jump", "jump", "", A, 0.93f, 0.62f, 0.14f));
        l.add(button("crouch", "crouch", "", B, 0.86f, 0.8f, 0.14f));
        l.add(button("reload", "reload", "", X, 0.74f, 0.8f, 0.13f));
        l.add(button("interact", "Interact", "", X, 0.62f, 0.62f, 0.13f));
        l.add(button("change_weapon", "change_weapon", "", Y, 0.62f, 0.88f, 0.13f));
        l.add(button("melee", "melee", "", RIGHT_THUMB, 0.8f, 0.22f, 0.13f));
        l.add(button("lethal", "letal", "", RIGHT_SHOULDER, 0.66f, 0.12f, 0.12f));
        l.add(button("tactical", "tatical", "", LEFT_SHOULDER, 0.54f, 0.12f, 0.12f));
        l.add(button("run", "run", "", LEFT_THUMB, 0.15f, 0.3f, 0.14f));
        l.add(slot("previous_scorestreak", "previous_scorestreak", 2, 0.37f, 0.17f, 0.08f));
        l.add(slot("activate_scorestreak", "activate_scorestreak", 3, 0.43f, 0.12f, 0.09f));
        l.add(slot("next_scorestreak", "next_scorestreak", 1, 0.49f, 0.17f, 0.08f));
        l.add(slot("alt_fire", "alt_fire", 5, 0.7f, 0.32f, 0.1f));
        l.add(button("scores", "tab_scoreboard", "", SCOREBOARD, 0.86f, 0.06f, 0.07f));
        l.add(button("console", "OpenCMD", "CMD", CONSOLE, 0.3f, 0.06f, 0.09f));
        l.add(button("pause", "settings", "", START, 0.22f, 0.07f, 0.08f));
        l.add(button("lean_left", "sneak_to_the_left", "", LEAN_LEFT, 0.06f, 0.22f, 0.09f));
        l.add(button("lean_right", "sneak_to_the_right", "", LEAN_RIGHT, 0.25f, 0.2f, 0.09f));
        l.add(button("chat", "chat", "", CHAT, 0.36f, 0.06f, 0.07f));
        l.add(button("voice", "voice", "", VOICE, 0.48f, 0.06f, 0.07f));
        l.add(button("speaker", "voice_audio", "", SPEAKER, 0.74f, 0.06f, 0.07f));
        return new T6TouchLayout(PROFILE_CODM, l);
    }

    /** Text form: a "profile" header line, then one line per control. */
    public String serialize() {
        StringBuilder sb = new StringBuilder();
        sb.append("profile ").append(profile).append('\n');
        for (Control c : controls) {
            // Locale.ROOT keeps '.' as the decimal separator, which Float.parseFloat in load()
            // requires. The field order here is the index order load() reads.
            sb.append(String.format(Locale.ROOT, "%s %.4f %.4f %.4f %.3f %d %.3f %.3f %d\n",
                c.id, c.x, c.y, c.size, c.opacity, c.enabled ? 1 : 0,
                c.sensitivity, c.deadzone, c.look ? 1 : 0));
        }
        return sb.toString();
    }

    /** The profile default with every valid saved line applied over it. */
    public static T6TouchLayout load(String profile, String saved) {
        T6TouchLayout layout = defaults(profile);
        if (saved == null) return layout;
        for (String line : saved.split("\n")) {
            String[] f = line.trim().split("\\s+");
            // The "profile" header has two fields and is skipped here. Eight-field lines lack the
            // look flag and keep its default.
            if (f.length != 8 && f.length != 9) continue;
            // A CoD "scoreboard" line is applied to the console control.
            Control c = layout.find(PROFILE_CODM.equals(profile) && "scoreboard".equals(f[0])
                ? "console" : f[0]);
            // Lines naming no control in this layout are ignored.
            if (c == null) continue;
            try {
                float x = Float.parseFloat(f[1]);
                float y = Float.parseFloat(f[2]);
                float size = Float.parseFloat(f[3]);
                float opacity = Float.parseFloat(f[4]);
                float sensitivity = Float.parseFloat(f[6]);
                float deadzone = Float.parseFloat(f[7]);
                // Any out-of-range or NaN value discards the whole line, leaving that control's
                // defaults intact.
                if (!in(x, 0, 1) || !in(y, 0, 1) || !in(size, MIN_SIZE, MAX_SIZE)
                    || !in(opacity, 0, 1) || !in(sensitivity, MIN_SENSITIVITY, MAX_SENSITIVITY)
                    || !in(deadzone, 0, MAX_DEADZONE)) {
                    continue;
                }
                c.x = x;
                c.y = y;
                c.size = size;
                c.opacity = opacity;
                // Any value other than "1" disables the control.
                c.enabled = "1".equals(f[5]);
                c.sensitivity = sensitivity;
                c.deadzone = deadzone;
                if (f.length == 9) c.look = "1".equals(f[8]);
            } catch (NumberFormatException e) {
                // malformed line: keep the default
            }
        }
        return layout;
    }

    /** Every distinct action of the built-in layouts, CoD Mobile first. */
    public static List<Control> actions() {
        List<Control> out = new ArrayList<>();
        // The first occurrence of an action wins. Actions shared by both profiles, such as
        // console, lean and chat, take their CoD Mobile placement and look.
        for (String p : new String[]{PROFILE_CODM, PROFILE_X360}) {
            for (Control c : defaults(p).controls) {
                boolean seen = false;
                for (Control o : out) {
                    if (o.action.equals(c.action)) {
                        seen = true;
                        break;
                    }
                }
                // Copies are returned so callers can edit them without touching later catalogue
                // builds.
                if (!seen) out.add(c.copy());
            }
        }
        return out;
    }

    /** The catalogue entry for an action, or null. */
    public static Control action(String actionId) {
        if (actionId == null) return null;
        // The catalogue is rebuilt on every call.
        for (Control c : actions()) {
            if (c.action.equals(actionId)) return c;
        }
        return null;
    }

    /** A copy of this layout under a custom profile and name. */
    public T6TouchLayout asCustom(String customProfile, String customName) {
        // copy() gives the custom layout its own Control objects, so edits do not reach this
        // layout.
        T6TouchLayout t = new T6TouchLayout(customProfile, copy().controls);
        t.name = customName == null ? "" : customName;
        return t;
    }

    /** Appends a control for the action under a unique id; null for an
     *  unknown action. */
    public Control addControl(String actionId, float x, float y) {
        Control a = action(actionId);
        if (a == null) return null;
        // The new control takes the catalogue entry's sprite, size and other settings, and only
        // its position is replaced.
        Control c = a.copyAs(uniqueId(a.action));
        c.x = clamp(x, 0, 1); c.y = clamp(y, 0, 1);
        controls.add(c);
        return c;
    }

    public static final String JSON_FORMAT = "t6requiem-touch-layout";
    public static final int JSON_VERSION = 1;

    // Actions no longer offered; imports skip them.
    static final Set<String> REMOVED_ACTIONS = new HashSet<>(
        Arrays.asList("prone", "hold_breath", "special_item"));

    /** Ids whose controls default to {@code look = true}. */
    static final Set<String> LOOK_DEFAULTS =
        new HashSet<>(Arrays.asList("interact", "tactical", "lethal", "melee"));

    public Control find(String id) {
        for (Control c : controls) if (c.id.equals(id)) return c;
        return null;
    }

    private String uniqueId(String base) {
        String id = base;
        // Ids run base, then base#2, base#3 and so on, up to the first one not in use.
        for (int n = 2; find(id) != null; n++) id = base + "#" + n;
        return id;
    }

    /** Swap what a control does, in place: id and geometry stay; action,
     *  kind, sprite, label, binding and slot follow the chosen action. */
    public static boolean setAction(Control c, String actionId) {
        Control a = action(actionId);
        if (a == null || c == null) return false;
        // Opacity, enabled, sensitivity, deadzone and look are also left unchanged.
        c.action = a.action; c.kind = a.kind; c.sprite = a.sprite;
        c.label = a.label; c.binding = a.binding; c.slot = a.slot;
        return true;
    }

    /** One layout as indented JSON. */
    public String toJson() {
        try {
            JSONObject root = new JSONObject();
            root.put("format", JSON_FORMAT);
            root.put("version", JSON_VERSION);
            root.put("name", name);
            JSONArray entries = new JSONArray();
            for (Control c : controls) {
                JSONObject entry = new JSONObject();
                entry.put("id", c.id);
                entry.put("action", c.action);
                entry.put("x", c.x);
                entry.put("y", c.y);
                entry.put("size", c.size);
                entry.put("opacity", c.opacity);
                entry.put("enabled", c.enabled);
                entry.put("sensitivity", c.sensitivity);
                entry.put("deadzone", c.deadzone);
                entry.put("look", c.look);
                entries.put(entry);
            }
            root.put("controls", entries);
            return root.toString(2);
        } catch (JSONException e) {
            // A JSONException here would come only from non-finite values, so it is surfaced as an
            // unchecked error.
            throw new IllegalStateException(e);
        }
    }

    public static T6TouchLayout fromJson(String profile, String blob) {
        return fromJson(profile, blob, false);
    }

    /**
     * Parses a layout from JSON. A wrong format, version, unknown action or
     * out-of-range value throws IllegalArgumentException; removed actions
     * are skipped. {@code allowEmpty} accepts a layout with no controls.
     */
    public static T6TouchLayout fromJson(String profile, String blob, boolean allowEmpty) {
        try {
            JSONObject root = new JSONObject(blob);
            if (!JSON_FORMAT.equals(root.optString("format"))) {
                throw new IllegalArgumentException("not a T6Requiem touch layout");
            }
            // A missing or non-numeric version reads as -1 and is reported as having no format
            // version.
            int version = root.optInt("version", -1);
            if (version < JSON_VERSION) throw new IllegalArgumentException("no format version");
            if (version > JSON_VERSION) {
                throw new IllegalArgumentException(
                    "made by a newer version (format " + version + ")");
            }
            JSONArray entries = root.getJSONArray("controls");
            // The emptiness check sees raw entries. A file holding only removed actions therefore
            // passes and yields an empty layout.
            if (entries.length() == 0 && !allowEmpty) {
                throw new IllegalArgumentException("no controls");
            }
            // The profile is not stored in the JSON, so the caller supplies it. Ids are not read
            // back either: addControl() regenerates them, so duplicates get #n suffixes.
            T6TouchLayout layout = new T6TouchLayout(profile, new ArrayList<Control>());
            layout.name = root.optString("name", "");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                String action = entry.getString("action");
                // x, y and size are read before the removed-action check, so even a skipped entry
                // must carry them or the import fails.
                float x = (float) entry.getDouble("x");
                float y = (float) entry.getDouble("y");
                float size = (float) entry.getDouble("size");
                float opacity = (float) entry.optDouble("opacity", 0.75);
                float sensitivity = (float) entry.optDouble("sensitivity", 1.0f);
                float deadzone = (float) entry.optDouble("deadzone", DEFAULT_DEADZONE);
                if (REMOVED_ACTIONS.contains(action)) continue;
                if (action(action) == null) {
                    throw new IllegalArgumentException("unknown action '" + action + "'");
                }
                if (!in(x, 0, 1) || !in(y, 0, 1) || !in(size, MIN_SIZE, MAX_SIZE)
                    || !in(opacity, 0, 1) || !in(sensitivity, MIN_SENSITIVITY, MAX_SENSITIVITY)
                    || !in(deadzone, 0, MAX_DEADZONE)) {
                    throw new IllegalArgumentException(
                        "control " + (i + 1) + " (" + action + ") has a value out of range");
                }
                // Cannot return null here, because the action was checked above.
                Control c = layout.addControl(action, x, y);
                c.size = size;
                c.opacity = opacity;
                c.enabled = entry.optBoolean("enabled", true);
                c.sensitivity = sensitivity;
                c.deadzone = deadzone;
                // A missing look flag keeps the catalogue default for the action.
                c.look = entry.optBoolean("look", c.look);
            }
            return layout;
        } catch (JSONException e) {
            // JSON errors, including missing required fields, surface as IllegalArgumentException
            // like the other import failures.
            throw new IllegalArgumentException("not valid JSON: " + e.getMessage());
        }
    }
}

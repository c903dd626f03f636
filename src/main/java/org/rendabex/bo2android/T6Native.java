package org.rendabex.bo2android;

/**
 * JNI bridge to libt6host.so.
 *
 * Loading is fail-soft: when the library cannot be loaded every call is a no-op that
 * returns a default value.
 */
public final class T6Native {
    private static final String LIBRARY = "libt6host.so";

    /**
     * Written only in the static initializer. Class initialisation makes the value visible to
     * every thread before any method here runs.
     */
    private static boolean loaded;
    private static String loadFailure = "";

    static {
        try {
            // loadLibrary takes the bare name; the platform adds the lib prefix and the .so
            // suffix.
            System.loadLibrary("t6host");
            loaded = true;
        } catch (UnsatisfiedLinkError | RuntimeException e) {
            loaded = false;
            loadFailure = describe(e);
        }
    }

    private T6Native() {
    }

    /**
     * Turn vibration on or off in the host. Best-effort: failures are ignored.
     */
    public static void setVibration(boolean active) {
        if (!loaded) return;
        // LinkageError is caught on every call because a loaded library that lacks one export
        // throws UnsatisfiedLinkError only when that method is first called.
        try {
            nativeSetVibration(active);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /** GPU renderer string for diagnostics, empty when unavailable. */
    public static String gpuName() {
        if (!loaded) return "";
        try {
            String n = nativeGpuName();
            return n != null ? n : "";
        } catch (RuntimeException | LinkageError e) {
            return "";
        }
    }

    /** The renderer the host is using, 0 when unavailable. */
    public static int activeRenderer() {
        if (!loaded) return 0;
        try {
            return nativeActiveRenderer();
        } catch (RuntimeException | LinkageError e) {
            return 0;
        }
    }

    /** Frames presented, -1 when unknown. */
    public static long presentCount() {
        // -1 keeps "unknown" apart from a real count of zero.
        if (!loaded) return -1;
        try {
            return nativePresentCount();
        } catch (RuntimeException | LinkageError e) {
            return -1;
        }
    }

    /** Phone rumble level from the host, 0 when unavailable. */
    public static int phoneRumble() {
        if (!loaded) return 0;
        try {
            return nativePhoneRumble();
        } catch (RuntimeException | LinkageError e) {
            return 0;
        }
    }

    /**
     * Gyro look delta in panel fractions, scaled here to a 1280x720 panel.
     */
    public static void lookDelta(float dxFrac, float dyFrac) {
        if (!loaded) return;
        // Fractions become pixels of a 1280x720 panel, so a dy of 0.01 becomes 7.2. Pitch has
        // already been scaled by the aspect in T6Gyro.delta.
        final float dx = dxFrac * 1280f;
        final float dy = dyFrac * 720f;
        try {
            nativeLookDelta(dx, dy);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /** Tell the host whether microphone and speaker are available for voice chat. */
    public static void setVoice(boolean mic, boolean speaker) {
        if (!loaded) return;
        try {
            nativeSetVoice(mic, speaker);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /** Hand the network handle to the host. */
    public static void setNetwork(long networkHandle) {
        if (!loaded) return;
        try {
            nativeSetNetwork(networkHandle);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    public static boolean isLibraryLoaded() {
        return loaded;
    }

    /**
     * Ask the host whether an engine runtime is available for the selected mode.
     */
    public static boolean isEngineRuntimeAvailable(String mode) {
        if (!loaded) return false;
        try {
            // modeOrNone turns null into "", so the native side never receives null.
            return nativeEngineRuntimeAvailable(modeOrNone(mode));
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Return the host's reason, or a message explaining why the host could not be asked.
     */
    public static String engineRuntimeReason(String mode) {
        if (!loaded) {
            return "libt6host.so não pôde ser carregada neste aparelho"
                    + (loadFailure.isEmpty() ? "." : ": " + loadFailure);
        }
        try {
            final String reason = nativeEngineRuntimeReason(modeOrNone(mode));
            return reason != null ? reason : "";
        } catch (LinkageError e) {
            return "A libt6host.so foi carregada, mas esta build não exporta nativeEngineRuntimeReason: "
                    + describe(e);
        } catch (RuntimeException e) {
            return "O host nativo falhou ao responder sobre o runtime do motor: " + describe(e);
        }
    }

    /**
     * Game session state as reported by the host, empty when unavailable.
     */
    public static String sessionState() {
        if (!loaded) return "";
        try {
            String s = nativeSessionState();
            return s != null ? s : "";
        } catch (RuntimeException | LinkageError e) {
            return "";
        }
    }

    /**
     * Ask the host to set a DVAR.
     *
     * @return the host's answer; empty when unavailable.
     */
    public static String submitDvar(String name, String value) {
        if (!loaded) return "";
        try {
            String r = nativeSubmitDvar(name, value);
            return r != null ? r : "";
        } catch (RuntimeException | LinkageError e) {
            return "";
        }
    }

    /**
     * Turn text input to the game on or off.
     *
     * @return whether the host took the request.
     */
    public static boolean setTextInput(boolean wanted) {
        if (!loaded) return false;
        try {
            // The native call returns nothing, so true only means it did not throw.
            nativeSetTextInput(wanted);
            return true;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Send one virtual key. True when the host transmitted it.
     */
    public static boolean sendKey(int virtualKey) {
        if (!loaded) return false;
        try {
            return nativeSendKey(virtualKey);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Send a bind code for a one-shot press. True when the host transmitted it.
     */
    public static boolean sendBind(int bind) {
        if (!loaded) return false;
        try {
            return nativeSendBind(bind);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Send a raw engine client command. True when transmitted.
     */
    public static boolean sendCommand(String text) {
        if (!loaded) return false;
        try {
            return nativeSendCommand(text);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * One raw keyboard key press or release. True when transmitted.
     */
    public static boolean sendKeyState(int virtualKey, boolean pressed) {
        if (!loaded) return false;
        try {
            return nativeSendKeyState(virtualKey, pressed);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Virtual pad state from the touch controls: buttons, triggers and both sticks.
     */
    public static void setTouchPad(boolean active, int buttons, int leftTrigger, int rightTrigger,
                                   int lx, int ly, int rx, int ry) {
        if (!loaded) return;
        try {
            nativeSetTouchPad(active, buttons, leftTrigger, rightTrigger, lx, ly, rx, ry);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /** GPU load, or -1 when unknown. */
    public static int gpuUsage() {
        if (!loaded) return -1;
        try {
            return nativeGpuUsage();
        } catch (RuntimeException | LinkageError e) {
            return -1;
        }
    }

    /** Why the GPU usage reads what it reads; the error text when the host cannot say. */
    public static String gpuUsageInfo() {
        if (!loaded) return "library not loaded";
        try {
            return nativeGpuUsageInfo();
        } catch (RuntimeException | LinkageError e) {
            return e.toString();
        }
    }

    /** Connected controllers as reported by the host, -1 when unknown. */
    public static int connectedPads() {
        if (!loaded) return -1;
        try {
            return nativeConnectedPads();
        } catch (RuntimeException | LinkageError e) {
            return -1;
        }
    }

    /** Forward one touch finger, coordinates normalised 0..1 to the virtual panel. */
    public static void touch(int action, int id, float x, float y) {
        if (!loaded) return;
        try {
            nativeTouch(action, id, x, y);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * The game's client state as the host last read it, or -1 when unavailable. The low byte
     * carries the state, flags start at bit eight.
     */
    public static int clientState() {
        if (!loaded) return -1;
        try {
            return nativeClientState();
        } catch (RuntimeException | LinkageError e) {
            return -1;
        }
    }

    /**
     * True while the client state says the match is on screen and interactive.
     */
    public static boolean inGameplay(int state) {
        // The -1 "unavailable" value and every other negative state read as false here and in the
        // flag tests below.
        if (state < 0) return false;
        // Bits 0 to 6 must equal 10 and bit 7 must be set. 0x8A passes; 0x0A does not.
        return (state & 0x7f) == 10 && (state & 0x80) != 0;
    }

    public static boolean touchEditOpen(int state) {
        // Shift binds tighter than &, so this tests bit 21 of the flags, which is bit 29 of state.
        return state >= 0 && (state >> 8 & 0x200000) != 0;
    }

    public static boolean inKillcam(int state) {
        // Bit 22 of the flags, bit 30 of state.
        return state >= 0 && (state >> 8 & 0x400000) != 0;
    }

    /** A two-bit class taken from the flags, 0 when unknown. */
    public static int adsFireClass(int state) {
        // Bits 19 and 20 of the flags, bits 27 and 28 of state, so the result is 0 to 3.
        return state < 0 ? 0 : (state >> 8 >> 19) & 3;
    }

    public static boolean matchOver(int state) {
        // Bit 18 of the flags, bit 26 of state.
        return state >= 0 && (state >> 8 & 0x40000) != 0;
    }

    public static boolean consoleOpen(int state) {
        // Bit 0 of the flags, bit 8 of state.
        return state >= 0 && (state >> 8 & 0x1) != 0;
    }

    /** The host's build summary, or a message explaining why it is unavailable. */
    public static String hostBuildSummary() {
        if (!loaded) {
            return "libt6host.so ausente" + (loadFailure.isEmpty() ? "." : ": " + loadFailure);
        }
        try {
            final String summary = nativeHostBuild();
            return summary != null ? summary : "";
        } catch (LinkageError e) {
            return "libt6host.so sem nativeHostBuild nesta build: " + describe(e);
        } catch (RuntimeException e) {
            return "Host nativo sem resumo de compilação: " + describe(e);
        }
    }

    private static String modeOrNone(String mode) {
        return mode != null ? mode : "";
    }

    private static String describe(Throwable error) {
        // Falls back to toString when the message is null or empty, so the text is never blank.
        final String message = error.getMessage();
        return message != null && !message.isEmpty() ? message : error.toString();
    }

    private static native void nativeSetVibration(boolean on);

    private static native String nativeGpuName();

    private static native String nativeGpuUsageInfo();

    private static native int nativeActiveRenderer();

    private static native long nativePresentCount();

    private static native int nativePhoneRumble();

    private static native void nativeLookDelta(float dx, float dy);

    private static native void nativeSetVoice(boolean talk, boolean listen);

    private static native void nativeSetNetwork(long handle);

    private static native boolean nativeEngineRuntimeAvailable(String mode);

    private static native String nativeEngineRuntimeReason(String mode);

    private static native String nativeHostBuild();

    private static native String nativeSessionState();

    private static native void nativeSetTextInput(boolean wanted);

    private static native boolean nativeSendKey(int virtualKey);

    private static native boolean nativeSendCommand(String text);

    /** A single raw key-state event. */
    private static native boolean nativeSendKeyState(int virtualKey, boolean pressed);

    private static native void nativeSetTouchPad(boolean active, int buttons, int leftTrigger, int rightTrigger,
                                                 int lx, int ly, int rx, int ry);

    private static native boolean nativeSendBind(int bind);

    private static native String nativeSubmitDvar(String name, String value);

    private static native int nativeGpuUsage();

    private static native int nativeConnectedPads();

    private static native int nativeClientState();

    private static native void nativeTouch(int action, int id, float x, float y);
}

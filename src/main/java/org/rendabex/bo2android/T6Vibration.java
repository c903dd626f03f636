/*
 * Converts a packed guest rumble value into a vibration amplitude from 0 to 255 and sets the
 * refresh tick.
 */
package org.rendabex.bo2android;

/**
 * Maps guest rumble values to Android vibration amplitudes.
 *
 * <p>Pure and Android-free: nothing in this file touches the Vibrator or the activity
 * lifecycle.
 */
final class T6Vibration {

    private T6Vibration() {}

    /**
     * Maps a guest vibration value to the {@code VibrationEffect} amplitude, 0..255 (0 = off).
     *
     * <p>The value packs two 16-bit halves; the larger one is the strength. 0 maps to 0,
     * anything else to its top byte, clamped to 1..255.
     */
    static int amplitude(int packed) {
        int max = Math.max((packed >>> 16) & 0xFFFF, packed & 0xFFFF);
        if (max == 0) return 0;
        // Takes the top byte of the stronger half: 0x12340080 keeps 0x1234 and gives 0x12 (18);
        // 0x000000FF gives 0, clamped up to 1 so weak rumble still vibrates.
        return Math.max(1, Math.min(255, max >>> 8));
    }

    /** Refresh tick for driving the vibrator, in milliseconds. */
    static final long TICK_MS = 33;
}

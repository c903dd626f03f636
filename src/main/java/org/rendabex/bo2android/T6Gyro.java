package org.rendabex.bo2android;

/**
 * Pure gyro rules, free of Android types so the JVM unit suite covers the math.
 */
final class T6Gyro {

    /**
     * Mode strings are compared with equals, so any other value, null included, behaves like
     * MODE_ALWAYS.
     */
    static final String MODE_ALWAYS = "always";
    static final String MODE_AIM = "aim";
    static final String MODE_NO_AIM = "noaim";

    /** Two hundred samples a second. */
    static final int SAMPLING_PERIOD_US = 5000;

    /** Device radians to fraction of a panel width, at sensitivity 1.0. */
    static final float WIDTHS_PER_RADIAN = 0.25f;

    private T6Gyro() {
    }

    /**
     * Should the sensor be listening at all? Only while enabled, in gameplay, not over a menu,
     * and in the state the mode asks for.
     */
    static boolean active(boolean setting, boolean inMatch, boolean touchEditOpen,
            String mode, boolean aimHeld) {
        // These gates come before the mode, so no mode can keep the sensor on outside a match or
        // while the touch editor is open.
        if (!setting || !inMatch || touchEditOpen) {
            return false;
        }
        if (MODE_AIM.equals(mode)) {
            return aimHeld;
        }
        if (MODE_NO_AIM.equals(mode)) {
            return !aimHeld;
        }
        return true;
    }

    /**
     * The look delta for one sample, in panel fractions, already signed the way the game
     * expects: yaw one way and pitch the other.
     *
     * @param yawRate   rad/s about the sensor x axis
     * @param pitchRate rad/s about the sensor y axis
     * @param rotated   display at 270 degrees
     * @param dt        seconds covered by this sample
     * @return {dx, dy} in panel fractions
     */
    static float[] delta(float yawRate, float pitchRate, boolean rotated, float dt,
                         float sensitivity, float aspect) {
        // A display at 270 degrees reports its sensor the other way round.
        final float hand = rotated ? -1f : 1f;
        final float widthsPerRadian = WIDTHS_PER_RADIAN * sensitivity;
        // Example at sensitivity 1: a yawRate of 1 rad/s over 0.005 s gives dx = -1 * 0.005 * 0.25
        // = -0.00125 widths, which T6Native.lookDelta turns into -1.6 of 1280.
        final float dx = -yawRate * hand * dt * widthsPerRadian;
        // Pitch is scaled by the panel aspect.
        final float dy = pitchRate * hand * dt * widthsPerRadian * aspect;
        return new float[] {dx, dy};
    }
}

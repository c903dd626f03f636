/*
 * Decides whether touch controls show: "off" hides them, "on" shows them while the host runs, and
 * "auto" shows them with no pads or after a screen touch took over.
 */
package org.rendabex.bo2android;

final class T6TouchAuto {
    private int lastPads;
    private boolean touchTookOver;

    boolean show(String mode, boolean host, int pads) {
        // A rising pad count (e.g. 0 to 1) returns control to the pads.
        if (pads > lastPads) {
            touchTookOver = false;
        }
        // Negative counts are stored as 0.
        lastPads = Math.max(pads, 0);
        if (!host || "off".equals(mode)) {
            return false;
        }
        if ("on".equals(mode)) {
            return true;
        }
        return pads <= 0 || touchTookOver;
    }

    boolean onScreenTouch(String mode, boolean host, int pads) {
        if (!"auto".equals(mode) || !host || pads <= 0 || touchTookOver) {
            return false;
        }
        touchTookOver = true;
        return true;
    }

    boolean onPadInput() {
        boolean was = touchTookOver;
        touchTookOver = false;
        return was;
    }

    boolean touchTookOver() {
        return touchTookOver;
    }
}

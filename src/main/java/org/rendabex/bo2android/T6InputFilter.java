package org.rendabex.bo2android;

import android.view.InputDevice;

/**
 * DualSense source filtering: tells the touchpad's events apart from the controller's.
 */
public final class T6InputFilter {
    public static final int VENDOR_SONY = 0x054c;
    public static final int PRODUCT_DUALSENSE = 0x0ce6;
    public static final int PRODUCT_DUALSENSE_EDGE = 0x0df2;

    private T6InputFilter() {
    }

    /** A DualSense or DualSense Edge. */
    public static boolean isDualSense(int vid, int pid) {
        if (vid != VENDOR_SONY) return false;
        return pid == PRODUCT_DUALSENSE || pid == PRODUCT_DUALSENSE_EDGE;
    }

    /**
     * True when the source is a DualSense touchpad rather than its joystick or gamepad:
     * a mouse, a touchpad, or a relative mouse.
     */
    public static boolean isDualSenseTouchpad(int vid, int pid, int evSource) {
        if (!isDualSense(vid, pid)) return false;
        // Controller sources are ruled out first. An event carrying joystick or gamepad bits is
        // never a touchpad, even if mouse bits are also set.
        if ((evSource & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK ||
                (evSource & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) return false;
        // Each test needs the whole mask, because these sources share class bits with other
        // sources.
        return (evSource & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE ||
                (evSource & InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD ||
                (evSource & InputDevice.SOURCE_MOUSE_RELATIVE) == InputDevice.SOURCE_MOUSE_RELATIVE;
    }

    public static boolean isDualSenseTouchpad(InputDevice device, int evSource) {
        // A null device is never a touchpad.
        return device != null && isDualSenseTouchpad(device.getVendorId(), device.getProductId(), evSource);
    }
}

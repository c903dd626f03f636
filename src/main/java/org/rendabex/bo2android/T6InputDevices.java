/*
 * Sorts an Android input device into one of six kinds for logging and controller detection.
 * classify tests the device in a fixed order: the virtual flag, a built-in non-external pad
 * matched by vendor/product pair or name, joystick or gamepad source bits, then touchscreen, then
 * keyboard or mouse. The first match wins, so a virtual or built-in device that reports gamepad
 * sources never counts as a physical controller. describe and logAll reuse classify to build one
 * diagnostic line per device id.
 */
package org.rendabex.bo2android;

import android.util.Log;
import android.view.InputDevice;

import java.util.Locale;

/**
 * Classifies phone input sources.
 */
public final class T6InputDevices {

    /**
     * Kind codes returned by classify; className turns any value outside 0..4 into the unsupported
     * text.
     */
    public static final int PHYSICAL_CONTROLLER = 0;
    public static final int SYSTEM_VIRTUAL = 1;
    public static final int SDL_VIRTUAL = 2;
    public static final int TOUCHSCREEN = 3;
    public static final int KEYBOARD_MOUSE = 4;
    public static final int UNSUPPORTED = 5;

    private static final String TAG = "t6android";

    private T6InputDevices() {
    }

    /**
     * Xiaomi's built-in, non-external pad, recognised by its vendor/product pair or its
     * uinput name.
     */
    public static boolean isXiaomiSystemDevice(InputDevice device) {
        if (device == null || device.isExternal()) {
            return false;
        }
        // A null name becomes empty so the name comparison below cannot throw.
        final String name = device.getName() != null ? device.getName() : "";
        return (device.getVendorId() == 0x666 && device.getProductId() == 0x888)
                || "uinput-xiaomi".equals(name);
    }

    private static boolean has(int sources, int mask) {
        // True only when every bit of mask is set, so a multi-bit source such as SOURCE_JOYSTICK
        // needs all of its bits, not just its class bit.
        return (sources & mask) == mask;
    }

    public static int classify(InputDevice device) {
        if (device == null) return UNSUPPORTED;
        final int sources = device.getSources();
        // The class-bit test also accepts devices that share the joystick class bit without the
        // full joystick or gamepad masks.
        final boolean joystick = has(sources, InputDevice.SOURCE_JOYSTICK)
                || has(sources, InputDevice.SOURCE_GAMEPAD)
                || (sources & InputDevice.SOURCE_CLASS_JOYSTICK) != 0;
        // Tested before joystick so that a virtual device reporting gamepad sources is classed as
        // SDL_VIRTUAL.
        if (device.isVirtual()) return SDL_VIRTUAL;
        if (isXiaomiSystemDevice(device)) return SYSTEM_VIRTUAL;
        if (joystick) return PHYSICAL_CONTROLLER;
        // A non-joystick device with both touchscreen and keyboard bits is classed as a
        // touchscreen.
        if (has(sources, InputDevice.SOURCE_TOUCHSCREEN)) return TOUCHSCREEN;
        if (has(sources, InputDevice.SOURCE_KEYBOARD)
                || has(sources, InputDevice.SOURCE_MOUSE)) return KEYBOARD_MOUSE;
        return UNSUPPORTED;
    }

    public static boolean isGameController(InputDevice device) {
        return classify(device) == PHYSICAL_CONTROLLER;
    }

    public static String className(int kind) {
        switch (kind) {
            case PHYSICAL_CONTROLLER: return "physical controller";
            case SYSTEM_VIRTUAL: return "system virtual device";
            case SDL_VIRTUAL: return "virtual device";
            case TOUCHSCREEN: return "touchscreen";
            case KEYBOARD_MOUSE: return "keyboard/mouse";
            default: return "unsupported input device";
        }
    }

    public static String describe(InputDevice device) {
        if (device == null) return "(gone)";
        final int sources = device.getSources();
        return String.format(Locale.ROOT,
                "id %d \"%s\" descriptor %s VID %04X PID %04X sources 0x%08x "
                        + "virtual %b external %b gamepad %b joystick %b -> %s",
                device.getId(),
                device.getName(),
                device.getDescriptor(),
                device.getVendorId(),
                device.getProductId(),
                sources,
                device.isVirtual(),
                device.isExternal(),
                has(sources, InputDevice.SOURCE_GAMEPAD),
                has(sources, InputDevice.SOURCE_JOYSTICK),
                className(classify(device)));
    }

    public static void logAll(String when) {
        // The ids are read once, and getDevice returns null for an id that has since gone, which
        // describe logs as "(gone)".
        for (int id : InputDevice.getDeviceIds()) {
            Log.i(TAG, "input devices (" + when + "): " + describe(InputDevice.getDevice(id)));
        }
    }
}

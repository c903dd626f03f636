// Stand-in for the engine framework's controller bookkeeping, written from SDLDeviceListener's
// calls: it registers that listener with the InputManager and tracks joystick-class devices, which
// it hands on to the engine host (libt6host) as SDL's side hands them to the engine.
package org.libsdl.app;

import android.content.Context;
import android.hardware.input.InputManager;
import android.util.Log;
import android.view.InputDevice;

import java.util.LinkedHashSet;
import java.util.Set;

public class SDLControllerManager {
    public static final JoystickHandler mJoystickHandler = new JoystickHandler();
    private static SDLDeviceListener listener;

    /** Connected joystick-class devices by id. */
    public static class JoystickHandler {
        public final Set<Integer> devices = new LinkedHashSet<>();

        public void deviceAdded(int deviceId) {
            if (devices.add(deviceId)) {
                Log.i("t6android", "joystick added: " + deviceId);
                nativeAddJoystick(deviceId);
            }
        }

        public void deviceRemoved(int deviceId) {
            if (devices.remove(deviceId)) {
                Log.i("t6android", "joystick removed: " + deviceId);
                nativeRemoveJoystick(deviceId);
            }
        }
    }

    public static boolean isDeviceSDLJoystick(int deviceId) {
        InputDevice device = InputDevice.getDevice(deviceId);
        return device != null && (device.getSources() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0;
    }

    /** Starts listening; devices already connected count as added. */
    static void register(Context context) {
        unregister(context);
        for (int id : mJoystickHandler.devices.toArray(new Integer[0])) mJoystickHandler.deviceRemoved(id);
        listener = new SDLDeviceListener();
        context.getSystemService(InputManager.class).registerInputDeviceListener(listener, null);
        for (int id : InputDevice.getDeviceIds()) listener.onInputDeviceAdded(id);
    }

    static native void nativeAddJoystick(int deviceId);

    static native void nativeRemoveJoystick(int deviceId);

    static void unregister(Context context) {
        if (listener == null) return;
        context.getSystemService(InputManager.class).unregisterInputDeviceListener(listener);
        listener = null;
    }
}

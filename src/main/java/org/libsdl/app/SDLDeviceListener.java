package org.libsdl.app;

import android.hardware.input.InputManager;

class SDLDeviceListener implements InputManager.InputDeviceListener {
    public void onInputDeviceAdded(int deviceId) {
        // Check if the device is an SDL Joystick device
        if (SDLControllerManager.isDeviceSDLJoystick(deviceId)) {
            // A matching device is passed to deviceAdded, here and again on every change.
            SDLControllerManager.mJoystickHandler.deviceAdded(deviceId);
        }
    }

    public void onInputDeviceChanged(int deviceId) {
        // Check if the device is an SDL Joystick device
        if (SDLControllerManager.isDeviceSDLJoystick(deviceId)) {
            SDLControllerManager.mJoystickHandler.deviceAdded(deviceId);
        }
    }

    public void onInputDeviceRemoved(int deviceId) {
        // Removal is forwarded without the joystick check.
        SDLControllerManager.mJoystickHandler.deviceRemoved(deviceId);
    }
}

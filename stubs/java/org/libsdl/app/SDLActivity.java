// Stand-in for the engine framework's Java activity and the engine start, written from the calls
// of MainActivity and SDLDeviceListener. It builds the game surface, loads the libraries if they
// are there, logs the arguments the engine's main would get, hands them to the engine host, follows
// input devices and takes the key events of the pads it follows.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Arrays;

public class SDLActivity extends Activity {
    private static final String TAG = "t6android";

    /** The content view, a RelativeLayout holding the game surface. Static like the framework's. */
    protected static ViewGroup mLayout;
    protected static SurfaceView mSurface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String name : getLibraries()) {
            try {
                System.loadLibrary(name);
                Log.i(TAG, "loaded lib" + name + ".so");
            } catch (UnsatisfiedLinkError e) {
                Log.w(TAG, "lib" + name + ".so not loaded: " + e.getMessage());
            }
        }
        // New views per activity: the fields are static and would otherwise keep an old one.
        mSurface = new SurfaceView(this);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(mLayout);
        SDLControllerManager.register(this);
        Log.i(TAG, "engine main arguments: " + Arrays.toString(getArguments()));
        nativeRunMain(getArguments());
        // The engine asks for its orientation once it starts.
        DisplayMetrics m = getResources().getDisplayMetrics();
        setOrientationBis(m.widthPixels, m.heightPixels, false, "");
    }

    @Override
    protected void onDestroy() {
        SDLControllerManager.unregister(this);
        nativeQuit();
        super.onDestroy();
    }

    /** Key events of a joystick or gamepad that SDL follows go to the game's pad, not the activity. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int source = event.getSource();
        if (((source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
                && SDLControllerManager.mJoystickHandler.devices.contains(event.getDeviceId())) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** The engine's main with its arguments, and its end: in the engine host (libt6host). */
    static native void nativeRunMain(String[] arguments);

    static native void nativeQuit();

    /** Libraries loaded in order; the last holds the engine's main. */
    protected String[] getLibraries() {
        return new String[0];
    }

    /** Arguments handed to the engine's main after the program name. */
    protected String[] getArguments() {
        return new String[0];
    }

    /** The engine's orientation request: the window size, resizability and a hint. */
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
    }
}

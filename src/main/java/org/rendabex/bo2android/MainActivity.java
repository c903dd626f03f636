/*
 * Hosts the native game on top of SDLActivity and layers its own views over SDL's mLayout.
 * onCreate first checks that the launcher supplied a config path; getArguments then turns the
 * intent extras into the engine's command line, and the touch overlay, performance HUD, host
 * status strip and session panel are added to mLayout in that order. While resumed, two
 * main-looper runnables poll the engine through T6Native. touchTick (250 ms) mirrors the client
 * state and decides whether the touch overlay is shown and active, and probe (500 ms) refreshes
 * the strip and the open panel. Shared flags (sessionMenu visibility, layoutOverlay, gameEditing,
 * gyroGameplay) let whichever layer owns the screen suppress touch, gyro and Back handling for the
 * others, and onPause stops what onResume starts.
 */
package org.rendabex.bo2android;

import android.Manifest;
import android.app.AlertDialog;
import android.app.GameManager;
import android.app.GameState;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.libsdl.app.SDLActivity;

/**
 * The Android host for the compiled T6 module (libt6host.so) on top of SDL.
 *
 * <p>Besides starting the engine it carries the on-screen controls
 * ({@link T6TouchOverlay}), gyroscope aim, phone vibration, the performance HUD and the
 * session menu that Back opens over the running game.</p>
 */
public final class MainActivity extends SDLActivity implements View.OnClickListener {

  /**
   * Required extra: onCreate sends the player back to the launcher when it is missing, and
   * getArguments passes it to the engine as --config, falling back to files/t6_config.ini only
   * when it is empty.
   */
  public static final String EXTRA_CONFIG_PATH = "org.rendabex.bo2android.CONFIG_PATH";
  /**
   * Optional session mode extra; getArguments forwards it only if T6Config.isKnownMode accepts it,
   * and the panel builders treat the value "zm" as zombies and anything else as multiplayer.
   */
  public static final String EXTRA_MODE = "org.rendabex.bo2android.MODE";

  private static final String TAG = "t6android";
  // Virtual finger id the gyro lifts through T6Native.touch.
  private static final int GYRO_FINGER = 0x20000;
  // Sensitivity ladder, in tenths (6 = 0.6x).
  private static final int[] GYRO_SENS_STEPS_X10 = {2, 4, 6, 8, 10, 12, 15, 20, 25, 30};
  /**
   * Index order matches the names array in the gyro-mode setting row; an unknown stored value
   * gives indexOf -1, which both the label and the cycle clamp to index 0 ("always").
   */
  private static final String[] GYRO_MODE_KEYS = {"always", "aim", "noaim"};
  /**
   * Index 0 is the "off" slot: it stores the 85% default, and the sprint-limit row treats idx 0 as
   * limit off, so the cycle runs off, 60, 70, 80, 90 and back to off.
   */
  private static final int[] SPRINT_LIMITS = {85, 60, 70, 80, 90};
  // Session accents: multiplayer and zombies.
  private static final int SESSION_MP = 0xFFFF7A18;
  private static final int SESSION_ZM = 0xFFE0252E;
  /**
   * Duration of both the sheet slide and the scrim fade; openPanel and requestFpsOverlay also time
   * their geometry logs from it so the rows are measured after the animation settles.
   */
  private static final long PANEL_ANIMATION_MS = 170L;
  private static final long PROBE_INTERVAL_MS = 500L;

  /**
   * Created lazily on the first loadConfiguration; config is reloaded from it on every onResume so
   * edits made while the activity was in the background are seen.
   */
  private T6ConfigStore store;
  private T6Config config;

  /**
   * Its visibility is read throughout: it keeps the touch overlay inactive, keeps gyro off,
   * changes the status line, and decides what Back does.
   */
  private final T6SessionMenu sessionMenu = new T6SessionMenu();
  /**
   * Every runnable posted here (touchTick, probe, vibrationTick, delayed geometry logs) runs on
   * the main thread, so the fields they touch need no locking except gyroGameplay.
   */
  private final Handler uiHandler = new Handler(Looper.getMainLooper());

  /**
   * Only set on API 33+; onDestroy unregisters it under the same version check.
   */
  private OnBackInvokedCallback backCallback;

  private TextView hostStatus;
  /**
   * Last text written to the strip, compared before setText so the 500 ms probe does not redraw
   * unchanged text.
   */
  private String hostStatusText = "";
  /**
   * Logging is keyed on the state enum rather than the text, so text changes within one state
   * update the strip without adding log lines.
   */
  private T6SessionState.State hostStatusLoggedState = null;

  private View panelRoot;
  private View sheet;
  private View scrim;
  private TextView stateValue;
  private TextView engineValue;
  private TextView clientValue;
  private TextView folderValue;
  private TextView fpsValue;
  private TextView fpsRequestedValue;
  private TextView fpsBadge;
  /**
   * Assigned in buildSessionPanelV2 from the mode extra; every V2 view, setting badge, the layout
   * editor and the logs/tester intents read it afterwards.
   */
  private int sessionAccent;
  private LinearLayout sessionContent;
  private TextView sessionTitle;
  private TextView sessionSubtitle;
  /**
   * sessionNav and sessionNavFrames are filled in the same loop, so index i of each names the same
   * nav item, and both line up with sessionSections.
   */
  private final java.util.List<LinearLayout> sessionNav = new java.util.ArrayList<>();
  private final java.util.List<V2Chamfer> sessionNavFrames = new java.util.ArrayList<>();
  /**
   * Each entry is one nav section's rows in display order; a null entry (a classic row that was
   * not found) is skipped when the section is shown.
   */
  private final java.util.List<View[]> sessionSections = new java.util.ArrayList<>();

  /**
   * Empty until requestFpsOverlay runs; while empty, the next toggle reads the saved show_fps
   * preference instead of the last request.
   */
  private String fpsRequested = "";
  private T6EngineCommand.Result lastFps;
  /**
   * openPanel resets this to 0; onSheetScrolled only logs once the scroll has moved 16 px from the
   * last logged position.
   */
  private int loggedScrollY = Integer.MIN_VALUE;
  private ConnectivityManager.NetworkCallback networkCallback;
  /**
   * Created once by acquireWifiLock and kept for reuse; onResume acquires it and onPause releases
   * it.
   */
  private WifiManager.WifiLock wifiLock;

  // On-screen controls: visibility decisions run in updateTouchControls.
  private T6TouchOverlay touchOverlay;
  /**
   * The last show decision of updateTouchControls, which can be true while the overlay is hidden
   * because the panel is open; dispatchTouchEvent reads it to decide whether a screen touch may
   * bring the controls back.
   */
  private boolean touchShown;
  /**
   * Previous console state, so updateTouchControls reacts only on the open/close edge, and
   * openConsole only asks for the keyboard when the key is about to open the console.
   */
  private boolean consoleWasOpen;
  // The engines OPTIONS > CONTROLS page (mirrored client state, like the console).
  private boolean gameEditing;
  private T6PerfHud perfHud;
  // Scoreboard held while the engine reports match over.
  private boolean matchOverShown;
  // The console was opened with the keyboard behind it: closing the console puts the
  // keyboard away too.
  private boolean consoleKeyboard;
  // The layer that edits the controls over the running game.
  private View layoutOverlay;
  private T6TouchEditor layoutEditor;
  /**
   * Mirror of the scoreboard key state already sent to the engine; setScoresHeld compares against
   * it so a repeated request sends nothing.
   */
  private boolean scoresHeld;
  /**
   * Last logged reason string; a new log line is written only when the reason or the shown state
   * changes.
   */
  private String touchReason = "";
  private final T6TouchAuto touchAuto = new T6TouchAuto();
  /**
   * Starts at -1, a mask logTouchPad never produces, so the first pad update is always logged.
   */
  private int loggedTouchButtons = -1;
  private boolean loggedTouchActive;
  private boolean loggedTouchSticks;
  private long loggedTouchSticksAt;

  // Gyro aim settings and state.
  private String gyroMode = "always";
  /**
   * Hip-fire and ADS multipliers, stored as tenths in preferences (10 -> 1.0x, 6 -> 0.6x) and
   * converted in gyroLoadSettings.
   */
  private float gyroSens = 1.0f;
  private float gyroSensAds = 0.6f;
  /**
   * Normalised position sent with the gyro finger's UP in gyroLift.
   */
  private float gyroX = 0.5f;
  private float gyroY = 0.5f;
  /**
   * gyroLift sends an UP touch only while this is set, so repeated lifts send nothing.
   */
  private boolean gyroDown;
  private boolean gyroOn;
  /**
   * Tracks whether gyroListener is currently registered, so gyroRegister neither registers twice
   * nor unregisters a listener that is not registered.
   */
  private boolean gyroRegistered;
  private SensorManager sensorManager;
  private Sensor gyroSensor;
  // Timestamp of the previous sample; 0 after a (re)registration so the first sample
  // is not read as one huge turn.
  private long gyroLastNs;
  // Written on the UI thread, read by the sensor listener.
  private volatile boolean gyroGameplay;

  /**
   * Reschedules itself every 250 ms until stopProbe removes it; startProbe posts it without delay,
   * so the controls are re-evaluated at once on resume.
   */
  private final Runnable touchTick = new Runnable() {
    @Override
    public void run() {
      updateTouchControls("tick");
      uiHandler.postDelayed(this, 250L);
    }
  };
  /**
   * Runs every PROBE_INTERVAL_MS; the panel contents are only refreshed while the session menu is
   * visible.
   */
  private final Runnable probe = new Runnable() {
    @Override
    public void run() {
      refreshHostStatus();
      if (sessionMenu.isVisible()) {
        refreshPanel();
      }
      uiHandler.postDelayed(this, PROBE_INTERVAL_MS);
    }
  };

  @Override
  protected void attachBaseContext(android.content.Context base) {
    // Wrapping the base context before the activity is attached means every resource lookup,
    // including SDL's own, uses the locale T6Ui chooses.
    super.attachBaseContext(T6Ui.wrapLocale(base));
  }

  @Override
  public void setOrientationBis(int w, int h, boolean resizable, String hint) {
    // Always landscape, whatever SDL asks for.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
  }

  /**
   * Asks for the display mode with the highest refresh rate at the current
   * resolution.
   */
  private void requestFastestDisplayMode() {
    // Keeps the current resolution and picks the fastest mode at it; e.g. with 60, 90 and 120 Hz
    // modes at the current size it picks 120 Hz, while a faster mode at another size is ignored.
    // If nothing is faster, the current mode stays.
    final android.view.Display display = getWindowManager().getDefaultDisplay();
    final android.view.Display.Mode current = display.getMode();
    android.view.Display.Mode best = current;
    for (android.view.Display.Mode mode : display.getSupportedModes()) {
      if (mode.getPhysicalWidth() == current.getPhysicalWidth()
          && mode.getPhysicalHeight() == current.getPhysicalHeight()
          && mode.getRefreshRate() > best.getRefreshRate()) {
        best = mode;
      }
    }
    // voteSurfaceFrameRate later reads preferredRefreshRate back from these same window
    // attributes.
    final WindowManager.LayoutParams lp = getWindow().getAttributes();
    lp.preferredDisplayModeId = best.getModeId();
    lp.preferredRefreshRate = best.getRefreshRate();
    getWindow().setAttributes(lp);
    Log.i(TAG, "display: requested mode " + best.getModeId()
        + " at " + best.getRefreshRate() + " Hz (was "
        + current.getRefreshRate() + " Hz)");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The session is only started from the menu, with its arguments; otherwise go back.
    final Intent launchIntent = getIntent();
    // Only the config path decides validity; a missing mode extra is tolerated and becomes an
    // empty --mode in getArguments.
    final boolean launchValid = launchIntent != null
        && launchIntent.getStringExtra(EXTRA_CONFIG_PATH) != null;
    if (!launchValid) {
      Log.i(TAG, "host: MainActivity started without the menu's arguments; returning to the menu");
      final Intent relaunch = new Intent(this, T6Ui.LAUNCHER);
      // CLEAR_TOP with SINGLE_TOP brings back an existing launcher instance, removing anything
      // above it, instead of stacking a new one.
      relaunch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(relaunch);
      finish();
      // Android requires super.onCreate even from an activity that finishes at once.
      super.onCreate(savedInstanceState);
      return;
    }
    // Theme and display mode are set before super.onCreate so SDL's views are built with them.
    T6Ui.applyTheme(this);
    requestFastestDisplayMode();
    // SDLActivity creates mLayout and mSurface here; every step below that adds views or votes on
    // the surface must come after this call.
    super.onCreate(savedInstanceState);
    T6InputDevices.logAll("game start");
    // Voice chat needs the microphone: ask once up front.
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 30212);
      Log.i(TAG, "voice: asking for the microphone (RECORD_AUDIO)");
    }
    // Hand the engine the current default network, and every later switch.
    followDefaultNetwork();
    T6Ui.applyImmersive(this);
    // perfHud is still null at this point, so this call returns early; prepareTouchControls
    // creates the HUD and applies it again.
    applyPerfHud();
    letterboxSurface();
    loadConfiguration();
    prepareHostStatus();
    // The touch overlay is added before the session panel, so the panel, added later, draws above
    // the controls.
    prepareTouchControls();
    prepareSessionPanel();
    registerBackCallback();
    setHostStatusVisible(true);
    refreshHostStatus();
    refreshPanel();
  }

  /**
   * Votes the display rate on the game surface (API 31+) and, on API 33+, tells the
   * GameManager that gameplay is running. A file frame_rate_vote.off in the files
   * directory turns the vote off.
   */
  private void voteSurfaceFrameRate() {
    // Surface.setFrameRate needs API 31; without SDL's surface there is nothing to vote on.
    if (mSurface == null || android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      return;
    }
    if (new File(getFilesDir(), "frame_rate_vote.off").exists()) {
      Log.i(TAG, "display: frame-rate vote off (frame_rate_vote.off)");
      return;
    }
    // Uses the rate requestFastestDisplayMode stored in the window attributes; if none was stored
    // (0), falls back to the display's current rate.
    final float rate = getWindow().getAttributes().preferredRefreshRate > 0
        ? getWindow().getAttributes().preferredRefreshRate
        : getWindowManager().getDefaultDisplay().getRefreshRate();
    // The callback re-votes whenever the surface is created or resized, since a vote belongs to
    // one surface instance.
    mSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
      @Override
      public void surfaceCreated(SurfaceHolder h) {
        vote(h);
      }

      @Override
      public void surfaceChanged(SurfaceHolder h, int f, int w, int hh) {
        vote(h);
      }

      @Override
      public void surfaceDestroyed(SurfaceHolder h) {
      }

      // An invalid or missing surface is skipped; a refused vote is only logged, so the game runs
      // at whatever rate the system picks.
      private void vote(SurfaceHolder h) {
        Surface surface = h.getSurface();
        if (surface == null || !surface.isValid()) {
          return;
        }
        try {
          surface.setFrameRate(rate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT,
              Surface.CHANGE_FRAME_RATE_ALWAYS);
          Log.i(TAG, "display: game surface votes " + rate + " FPS (setFrameRate)");
        } catch (RuntimeException e) {
          Log.w(TAG, "display: setFrameRate failed: " + e);
        }
      }
    });
    // A surface that already exists misses its surfaceCreated; vote directly too.
    final SurfaceHolder h = mSurface.getHolder();
    if (h.getSurface() != null && h.getSurface().isValid()) {
      h.getSurface().setFrameRate(rate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT,
          Surface.CHANGE_FRAME_RATE_ALWAYS);
      Log.i(TAG, "display: game surface votes " + rate + " FPS (setFrameRate, existing surface)");
    }

    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      try {
        final GameManager gm = getSystemService(GameManager.class);
        if (gm != null) {
          // The first argument says the game is not loading; the mode marks uninterruptible
          // gameplay.
          gm.setGameState(new GameState(false, GameState.MODE_GAMEPLAY_UNINTERRUPTIBLE));
          Log.i(TAG, "game: GameManager game mode " + gm.getGameMode() + ", state gameplay");
        }
      } catch (RuntimeException e) {
        Log.w(TAG, "game: GameManager unavailable: " + e);
      }
    }
  }

  /**
   * Votes the frame rate, paints the window behind the game black and logs the
   * surface geometry whenever the layout size changes.
   */
  private void letterboxSurface() {
    // The frame-rate vote runs even when the layout is missing; only the background and geometry
    // logging need mLayout.
    voteSurfaceFrameRate();
    if (mLayout == null || mSurface == null) {
      return;
    }
    // Black behind the surface, so any area the surface does not cover shows black.
    mLayout.setBackgroundColor(0xFF000000);
    mLayout.addOnLayoutChangeListener((v, left, top, right, bottom,
                                       oldLeft, oldTop, oldRight, oldBottom) -> {
      final int width = right - left;
      final int height = bottom - top;
      if (width <= 0 || height <= 0 || mSurface == null) {
        return;
      }
      // Layout passes that keep the same size are ignored, so the log only records real geometry
      // changes.
      if (width == oldRight - oldLeft && height == oldBottom - oldTop) {
        return; // no geometry change
      }
      Log.i(TAG, "display: game surface fills the window, "
          + mSurface.getWidth() + "x" + mSurface.getHeight()
          + " inside " + width + "x" + height
          + String.format(java.util.Locale.ROOT, " (aspect %.4f)",
              (float) width / (float) height));
    });
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      // System bars can reappear after a dialog or the keyboard takes focus; reapplying on focus
      // regain hides them again.
      T6Ui.applyImmersive(this);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    T6Ui.applyImmersive(this);
    // Rebuilds the panel if an earlier attempt failed, or re-adds it if it was detached.
    ensurePanelAttached();
    // Pick up preference changes made while this activity was in the background.
    loadConfiguration();
    refreshHostStatus();
    refreshPanel();
    if (touchOverlay != null) {
      // The layout may have been edited elsewhere while paused; reloading it and applying the
      // options restarts the gyro registration and vibration tick that onPause stopped.
      touchOverlay.setLayout(T6Ui.loadTouchLayout(this,
          T6Ui.touchProfile(this)));
      applyTouchOptions();
    }
    // Runs once directly so the controls are decided before the first tick; startProbe then keeps
    // the decision current.
    updateTouchControls("resume");
    startProbe();
    applyPerfHud();
    acquireWifiLock();
  }

  /**
   * Holds a low-latency (API 29+) or high-performance Wi-Fi lock while the game is in
   * the foreground, unless the wifi_low_latency setting is off.
   */
  private void acquireWifiLock() {
    // Setting defaults to on; turning it off also releases a lock held from an earlier resume.
    if (!T6Ui.getBool(this, "wifi_low_latency", true)) {
      releaseWifiLock();
      return;
    }
    try {
      if (wifiLock == null) {
        final WifiManager wm = (WifiManager) getApplicationContext()
            .getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
          return;
        }
        // The low-latency mode needs API 29; older devices get the high-performance mode.
        final int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
            : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
        wifiLock = wm.createWifiLock(mode, "T6Requiem:online");
        // Not reference counted, so the repeated acquire on each resume does not stack and one
        // release frees it.
        wifiLock.setReferenceCounted(false);
      }
      if (!wifiLock.isHeld()) {
        wifiLock.acquire();
      }
      Log.i(TAG, "wifi lock held ("
          + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "low latency" : "high perf") + ")");
    } catch (RuntimeException e) {
      // The lock is an optimisation, never a gate.
      Log.w(TAG, "wifi lock unavailable: " + e);
    }
  }

  /**
   * Failures are swallowed: releasing the lock must never interrupt pause.
   */
  private void releaseWifiLock() {
    try {
      if (wifiLock != null && wifiLock.isHeld()) {
        wifiLock.release();
      }
    } catch (RuntimeException ignored) {
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (layoutEditor != null) {
      // Results only matter while the controls editor is open; otherwise there is no editor to
      // receive them.
      layoutEditor.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  protected void onPause() {
    // The editor is saved first, while its views are still intact.
    if (layoutEditor != null) {
      layoutEditor.save();
    }
    if (perfHud != null) {
      perfHud.stop();
    }
    // Pause turns off everything that would otherwise keep running in the background: gyro, the
    // vibration tick and any buzz in progress, the Wi-Fi lock, and both polling runnables.
    gyroRegister(false);
    uiHandler.removeCallbacks(vibrationTick);
    playVibration(0);
    releaseWifiLock();
    stopProbe();
    if (touchOverlay != null) {
      touchOverlay.setPadActive(false);
    }
    // Cleared so that the first updateTouchControls after resume logs the decision as a change.
    touchShown = false;
    super.onPause();
  }

  // ---- On-screen virtual gamepad ----

  private void prepareTouchControls() {
    // Without SDL's layout no overlay or HUD is created, and every later touchOverlay/perfHud use
    // is guarded by null checks.
    if (mLayout == null) {
      return;
    }
    touchOverlay = new T6TouchOverlay(this);
    // Camera-zone fingers use touch ids from 0x10000 up.
    touchOverlay.setCameraSink((action, pointerId, nx, ny) ->
        T6Native.touch(action, 0x10000 + pointerId, nx, ny));
    touchOverlay.setConsoleListener(this::openConsole);
    // Chat only raises the soft keyboard; unlike openConsole it does not set consoleKeyboard, so
    // nothing closes it automatically.
    touchOverlay.setChatListener(() -> {
      T6Native.setTextInput(true);
      Log.i(TAG, "touch: chat -> keyboard requested");
    });
    touchOverlay.setCommandListener(command -> {
      boolean sent = T6Native.sendCommand(command);
      Log.i(TAG, "touch: " + command + (sent ? " -> engine console" : " NOT queued"));
    });
    // Each tap flips the held state; setScoresHeld sends the key change only when the state really
    // changes.
    touchOverlay.setScoresToggle(() -> setScoresHeld(!scoresHeld));
    touchOverlay.setVoiceListener((mic, speaker) -> {
      // Ask for the microphone only when the mic is turned on.
      if (mic && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
          != PackageManager.PERMISSION_GRANTED) {
        requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 31233);
      }
      T6Native.setVoice(mic, speaker);
      Log.i(TAG, "touch: microphone " + (mic ? "on" : "off")
          + ", speaker " + (speaker ? "on" : "off"));
    });
    touchOverlay.setBindListener(bind -> {
      boolean sent = T6Native.sendBind(bind);
      Log.i(TAG, "touch: binding " + bind + (sent ? " -> engine" : " NOT queued"));
    });
    touchOverlay.setKeyListener((vk, down) -> {
      boolean sent = T6Native.sendKeyState(vk, down);
      Log.i(TAG, "touch: key 0x" + Integer.toHexString(vk)
          + (down ? " down" : " up") + (sent ? "" : " NOT queued"));
    });
    // Every pad frame reaches the engine; logTouchPad filters what is logged.
    touchOverlay.setPadSink((active, buttons, lt, rt, lx, ly, rx, ry) -> {
      T6Native.setTouchPad(active, buttons, lt, rt, lx, ly, rx, ry);
      logTouchPad(active, buttons, lt, rt, lx, ly, rx, ry);
    });
    // Hidden until updateTouchControls decides to show it.
    touchOverlay.setVisibility(View.GONE);
    // Record the game surface size for the controls editor whenever it changes.
    touchOverlay.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
      final int w = r - l;
      final int h = b - t;
      // Only a real size change is recorded: e.g. a relayout from 2400x1080 to 2400x1080 writes
      // nothing, a rotation to 1080x2400 writes "1080x2400".
      if (w > 0 && h > 0 && (w != (or - ol) || h != (ob - ot))) {
        T6Ui.setString(this, "touch_surface", w + "x" + h);
        Log.i(TAG, "touch: game surface " + w + "x" + h
            + " (recorded for the controls editor)");
      }
    });
    RelativeLayout.LayoutParams params =
        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
    // Fills the layout, so overlay coordinates match the game surface's window area.
    params.addRule(RelativeLayout.CENTER_IN_PARENT);
    mLayout.addView(touchOverlay, params);

    // Perf HUD: top-left corner, 28 dp in, above the touch overlay.
    if (perfHud == null) {
      perfHud = new T6PerfHud(this, uiHandler);
    }
    // The parent check keeps a second call (the HUD is created once but prepareTouchControls could
    // run again) from adding the same view twice.
    if (perfHud.view().getParent() == null) {
      final RelativeLayout.LayoutParams hud = new RelativeLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      hud.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      hud.addRule(RelativeLayout.ALIGN_PARENT_START);
      hud.leftMargin = Math.round(android.util.TypedValue.applyDimension(
          android.util.TypedValue.COMPLEX_UNIT_DIP, 28,
          getResources().getDisplayMetrics()));
      mLayout.addView(perfHud.view(), hud);
      // Display cutouts (API 28+): add the left safe inset to the margin.
      perfHud.view().setOnApplyWindowInsetsListener((v, insets) -> {
        // Cutout insets need API 28; older devices keep the plain corner margin.
        final android.view.DisplayCutout cut = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? insets.getDisplayCutout() : null;
        final int cornerMargin = Math.round(android.util.TypedValue.applyDimension(
            android.util.TypedValue.COMPLEX_UNIT_DIP, 28,
            getResources().getDisplayMetrics()));
        final ViewGroup.MarginLayoutParams lp =
            (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        // Example: a 70 px left cutout at density 2.75 gives 70 + round(28 x 2.75) = 70 + 77 = 147
        // px; the params are only reset when that value changes.
        final int want = (cut == null ? 0 : cut.getSafeInsetLeft()) + cornerMargin;
        if (lp.leftMargin != want) {
          lp.leftMargin = want;
          v.setLayoutParams(lp);
        }
        return insets;
      });
    }
    applyPerfHud();
  }

  /**
   * Flips the on-screen controls and records the choice as an explicit "on"/"off".
   */
  private void toggleTouchControls() {
    // Reproduces the shown/hidden rule for the current mode, then stores the opposite as an
    // explicit mode. E.g. "auto" with one pad and no takeover counts as off, so it becomes "on";
    // auto behaviour is gone until the mode is set back to auto.
    String mode = T6Ui.getString(this, "touch_mode", "auto");
    boolean currentlyOn = "on".equals(mode)
        || ("auto".equals(mode)
            && (T6Native.connectedPads() == 0 || touchAuto.touchTookOver()));
    String next = currentlyOn ? "off" : "on";
    T6Ui.setString(this, "touch_mode", next);
    Log.i(TAG, "session menu: virtual controls " + (currentlyOn ? "off" : "on")
        + " (touch_mode " + mode + " -> " + next + ")");
    updateTouchControls("side menu");
  }

  /** Reflects the gyroscope preference in the panel badge. */
  private void refreshGyroBadge() {
    if (panelRoot == null) {
      return;
    }
    final TextView badge = panelRoot.findViewById(R.id.session_gyro_badge);
    if (badge != null) {
      // Reads the preference, not gyroRegistered, so the badge shows the setting even when the
      // device has no gyroscope.
      badge.setText(T6Ui.getBool(this, "gyro_enabled", false)
          ? R.string.session_touch_on : R.string.session_touch_off);
    }
  }

  private void refreshTouchBadge(String mode, int connectedPads) {
    if (panelRoot == null) {
      return;
    }
    final TextView badge = panelRoot.findViewById(R.id.session_touch_badge);
    if (badge == null) {
      return;
    }
    // Same three-way rule as toggleTouchControls, shown as off, on-with-pad (auto) or on.
    if ("off".equals(mode)) {
      badge.setText(R.string.session_touch_off);
    } else if ("auto".equals(mode) && connectedPads > 0 && !touchAuto.touchTookOver()) {
      // Hidden only on the auto path with a pad connected.
      badge.setText(R.string.session_touch_auto_pad);
    } else {
      badge.setText(R.string.session_touch_on);
    }
  }

  /** Reads the controls options and applies them to the overlay, gyro and vibration. */
  private void applyTouchOptions() {
    int threshold;
    try {
      // Stored as a percent string; a non-numeric value falls back to 85, and the overlay receives
      // a fraction, e.g. "70" -> 0.70.
      threshold = Integer.parseInt(T6Ui.getString(this, "touch_sprint_threshold", "85"));
    } catch (NumberFormatException e) {
      threshold = 85;
    }
    final boolean aimDrag = T6Ui.getBool(this, "touch_aim_drag", true);
    final boolean stickSprint = T6Ui.getBool(this, "touch_stick_sprint", true);
    final boolean adsFire = T6Ui.getBool(this, "touch_ads_fire", false);
    touchOverlay.setOptions(aimDrag, stickSprint, threshold / 100.0f, adsFire);
    touchOverlay.setAdsFireSmart(
        T6Ui.getBool(this, "touch_ads_fire_smart", true), 220L);
    touchOverlay.setToggleLean(T6Ui.getBool(this, "touch_toggle_lean", true));
    // Re-reads gyro preferences and registers or unregisters the sensor to match.
    gyroLoadSettings();
    vibrationOn = T6Ui.getBool(this, "vibration", true);
    T6Native.setVibration(vibrationOn);
    // Any pending tick is removed before posting, so repeated calls leave exactly one tick chain.
    uiHandler.removeCallbacks(vibrationTick);
    if (vibrationOn) {
      uiHandler.post(vibrationTick);
    }
    Log.i(TAG, "vibration: " + (vibrationOn ? "on (phone vibrator polled every 33 ms)" : "off"));
    Log.i(TAG, "touch options: aim drag " + aimDrag + ", stick sprint " + stickSprint
        + " at " + threshold + "%, ads+fire " + adsFire);
  }

  /** Sends the console key; a console opened this way gets the soft keyboard too. */
  private void openConsole() {
    // 192 is the console key code the engine expects. If the console is already open the key
    // closes it, so the keyboard is only raised when it opens; updateTouchControls later closes
    // that keyboard with the console.
    final boolean sent = T6Native.sendKey(192);
    Log.i(TAG, "touch: CMD -> console key " + (sent ? "sent" : "NOT queued"));
    if (sent && !consoleWasOpen) {
      T6Native.setTextInput(true);
      consoleKeyboard = true;
    }
  }

  /** Logs pad changes; while a stick is held, at most every 500 ms. */
  private void logTouchPad(boolean active, int buttons, int lt, int rt,
      int lx, int ly, int rx, int ry) {
    // Triggers are folded into the logged mask as two extra bits.
    final int pressed = buttons | (lt > 0 ? 0x10000 : 0) | (rt > 0 ? 0x20000 : 0);
    // uptimeMillis ignores deep sleep, so the 500 ms stick throttle is not affected by wall-clock
    // changes.
    final long now = SystemClock.uptimeMillis();
    final boolean sticks = lx != 0 || ly != 0 || rx != 0 || ry != 0;
    // Logs on any change of buttons, active state, or whether a stick is off centre; a held stick
    // is logged again every 500 ms. E.g. buttons 0x1000 with lt 40 gives mask 0x11000.
    if (pressed != loggedTouchButtons || active != loggedTouchActive
        || sticks != loggedTouchSticks
        || (sticks && now - loggedTouchSticksAt >= 500L)) {
      loggedTouchButtons = pressed;
      loggedTouchActive = active;
      loggedTouchSticks = sticks;
      // The timestamp only advances while sticks are held, so the first stick frame after release
      // always logs.
      if (sticks) {
        loggedTouchSticksAt = now;
      }
      Log.i(TAG, "touch pad: " + (active ? "active" : "inactive")
          + " buttons 0x" + Integer.toHexString(pressed)
          + " left " + lx + "," + ly + " right " + rx + "," + ry);
    }
  }

  /**
   * Phone vibration: every 33 ms the engine's rumble is mapped to a one-shot
   * amplitude of 48 ms.
   */
  private Vibrator vibrator;
  /**
   * Set from the "vibration" preference in applyTouchOptions; the tick checks it so turning it off
   * also stops the chain.
   */
  private boolean vibrationOn;
  /**
   * Last amplitude sent, so cancel is called only on the drop from buzzing to zero.
   */
  private int lastVibrationAmp;
  /**
   * Caps the first-buzz log at three lines per activity instance.
   */
  private int vibrationLogs;
  /**
   * Reads the engine's rumble through T6Native.phoneRumble each tick, maps it with
   * T6Vibration.amplitude and reposts itself after TICK_MS.
   */
  private final Runnable vibrationTick = new Runnable() {
    @Override
    public void run() {
      if (!vibrationOn) {
        return;
      }
      playVibration(T6Vibration.amplitude(T6Native.phoneRumble()));
      uiHandler.postDelayed(this, T6Vibration.TICK_MS);
    }
  };

  /**
   * The vibrator is looked up once; devices without one make every call a no-op.
   */
  private void playVibration(int amp) {
    if (vibrator == null) {
      vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    }
    if (vibrator == null || !vibrator.hasVibrator()) {
      return;
    }
    // Zero or less stops the motor only if it was running; repeated zeros send nothing.
    if (amp <= 0) {
      if (lastVibrationAmp > 0) {
        vibrator.cancel();
      }
    } else {
      if (lastVibrationAmp == 0 && vibrationLogs < 3) {
        vibrationLogs++;
        Log.i(TAG, "vibration: phone amplitude " + amp
            + " (hasAmplitudeControl " + vibrator.hasAmplitudeControl() + ")");
      }
      // Each positive tick starts a fresh 48 ms one-shot that replaces the previous one, so a
      // steady rumble stays continuous while the engine keeps reporting it.
      final VibrationEffect effect =
          VibrationEffect.createOneShot(48, amp);
      // API 33+ tags the buzz with vibration attributes; older versions use audio attributes with
      // the game usage.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        vibrator.vibrate(effect, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_MEDIA));
      } else {
        vibrator.vibrate(effect, new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME).build());
      }
    }
    lastVibrationAmp = amp;
  }

  /** Holds or releases the scoreboard key (VK_TAB) in the engine. */
  private void setScoresHeld(boolean held) {
    if (held == scoresHeld) {
      return;
    }
    scoresHeld = held;
    // Key code 9 is the scoreboard key.
    T6Native.sendKeyState(9, held);
  }

  /**
   * Opens the controls editor over the running game. The on-screen controls are
   * hidden while it is shown so the editor owns the touch screen.
   */
  private void openLayoutOverlay() {
    // Only one editor at a time, and none without SDL's layout.
    if (layoutOverlay != null || mLayout == null) {
      return;
    }
    final View root = getLayoutInflater().inflate(
        R.layout.activity_touch_controls_v2, mLayout, false);
    // Translucent tint so the game stays visible behind the editor.
    root.setBackgroundColor(0x990A0F15);
    final View surfaceBg = root.findViewById(R.id.controls_surface);
    if (surfaceBg != null) {
      surfaceBg.setBackgroundColor(0x33131C26);
    }
    // Consume every touch so nothing reaches the game underneath.
    root.setClickable(true);
    // Returning true consumes every touch, so no input reaches the overlay or the game underneath.
    root.setOnTouchListener((v, event) -> true);
    // The editor calls closeLayoutOverlay when it is done, which saves and restores the live
    // controls.
    layoutEditor = T6TouchEditorPanel.setUp(this, root, sessionAccent,
        this::closeLayoutOverlay);
    if (touchOverlay != null) {
      // Held controls are released before the overlay is hidden, and the pad goes inactive, so the
      // engine does not keep a button or stick down under the editor.
      touchOverlay.releaseAll();
      touchOverlay.setPadActive(false);
      touchOverlay.setVisibility(View.GONE);
    }
    gyroLift();
    final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    mLayout.addView(root, params);
    // Brought to the front so the editor draws above the HUD and the session panel.
    root.bringToFront();
    layoutOverlay = root;
    Log.i(TAG, "touch: layout editor opened over the game");
  }

  /**
   * Saves before removing, then reloads the saved layout into the live overlay;
   * updateTouchControls decides visibility again instead of forcing the overlay on.
   */
  private void closeLayoutOverlay() {
    if (layoutOverlay == null) {
      return;
    }
    if (layoutEditor != null) {
      layoutEditor.save();
    }
    mLayout.removeView(layoutOverlay);
    layoutOverlay = null;
    layoutEditor = null;
    // Bring the edited layout back.
    if (touchOverlay != null) {
      touchOverlay.setLayout(T6Ui.loadTouchLayout(this,
          T6Ui.touchProfile(this)));
    }
    T6Ui.applyImmersive(this);
    Log.i(TAG, "touch: layout editor closed; layout reloaded");
    updateTouchControls("layout editor closed");
  }

  private void openGameEditor() {
    Log.i(TAG, "touch: OPTIONS > CONTROLS opened; hiding the on-screen controls over it");
    gameEditing = true;
    // Held controls are released before the engine's page takes over; updateTouchControls hides
    // the overlay right after this returns.
    touchOverlay.releaseAll();
    touchOverlay.setLayout(T6Ui.loadTouchLayout(this,
        T6Ui.touchProfile(this)));
  }

  private void closeGameEditor() {
    if (!gameEditing) {
      return;
    }
    gameEditing = false;
    Log.i(TAG, "touch: OPTIONS > CONTROLS closed");
  }

  /**
   * Polled from the touch tick: mirrors the engine's client state (console, controls
   * page, match over) and decides whether the on-screen controls are shown.
   */
  private void updateTouchControls(String why) {
    // Order matters: the gyro gate and console edge come first; then the editor layers return
    // early, so match-over handling and the badge refresh only run when no editor owns the screen.
    if (touchOverlay == null) {
      return;
    }
    final String mode = T6Ui.getString(this, "touch_mode", "auto");
    final int connected = T6Native.connectedPads();
    final int client = T6Native.clientState();
    // A killcam counts as not in gameplay, so the controls and gyro stand down during it.
    final boolean gameplay = T6Native.inGameplay(client) && !T6Native.inKillcam(client);
    final boolean consoleOpen = T6Native.consoleOpen(client);
    // Volatile because the gyro listener reads it; any of console, engine controls page or session
    // panel turns gyro off.
    gyroGameplay = gameplay && !consoleOpen
        && !T6Native.touchEditOpen(client) && !sessionMenu.isVisible();
    if (!gyroGameplay) {
      gyroLift();
    }
    touchOverlay.setAdsFireClass(T6Native.adsFireClass(client));
    // Reacts only on the edge; held controls are released both when the console opens and when it
    // closes.
    if (consoleOpen != consoleWasOpen) {
      Log.i(TAG, "touch: engine console " + (consoleOpen ? "opened" : "closed"));
      touchOverlay.releaseAll();
      // The keyboard opened with the console goes away with it.
      if (!consoleOpen && consoleKeyboard) {
        T6Native.setTextInput(false);
        consoleKeyboard = false;
      }
      consoleWasOpen = consoleOpen;
    }
    // With the session panel open the engine page is treated as closed, so opening the panel over
    // it clears gameEditing.
    final boolean editOpen = T6Native.touchEditOpen(client) && !sessionMenu.isVisible();
    if (editOpen != gameEditing) {
      if (editOpen) {
        openGameEditor();
      } else {
        closeGameEditor();
      }
    }
    // The controls editor takes priority over everything else, including the match-over
    // scoreboard.
    if (layoutOverlay != null) {
      touchShown = false;
      touchOverlay.setVisibility(View.GONE);
      touchOverlay.setPadActive(false);
      return;
    }
    if (gameEditing) {
      // The engine page owns the screen: drop the live controls.
      touchShown = false;
      touchOverlay.setVisibility(View.GONE);
      touchOverlay.setPadActive(false);
      return;
    }
    // Match over: only the scoreboard view shows, with the scoreboard key held.
    final boolean matchOver = T6Native.matchOver(client);
    touchOverlay.setScoresOnly(matchOver);
    if (matchOver != matchOverShown) {
      matchOverShown = matchOver;
      setScoresHeld(matchOver);
      Log.i(TAG, "touch: match over " + (matchOver
          ? "- scoreboard opened" : "ended - scoreboard released"));
    }
    // A match-over screen counts as play so the scoreboard-only controls can show.
    final boolean inPlay = gameplay || matchOver;
    final boolean show = touchAuto.show(mode, inPlay, connected);
    // show is the mode decision; active also requires the panel closed. touchShown keeps show, so
    // a screen touch while the panel is open does not count as hidden controls.
    final boolean active = show && !sessionMenu.isVisible();
    final String reason = "mode " + mode + ", "
        + (connected < 0 ? "gamepads unknown" : connected + " SDL gamepad(s)")
        + (touchAuto.touchTookOver() ? ", touch took over" : "")
        + ", " + (gameplay ? "gameplay" : "engine menu");
    if (show != touchShown || !reason.equals(touchReason)) {
      Log.i(TAG, "touch controls: " + (show ? "shown" : "hidden") + " (" + reason + ", " + why + ")");
      touchReason = reason;
    }
    touchShown = show;
    touchOverlay.setVisibility(active ? View.VISIBLE : View.GONE);
    touchOverlay.setPadActive(active);
    // A touch_selftest.request file in the files directory runs the touch self-test once.
    if (active && new File(getFilesDir(), "touch_selftest.request").delete()) {
      Log.i(TAG, "touch selftest: requested; running in gameplay");
      T6TouchSelfTest.run(mLayout, uiHandler, touchOverlay.getLayout());
    }
    refreshTouchBadge(mode, connected);
  }

  @Override
  protected void onDestroy() {
    // Stops polling and drops the network callback before SDL tears down the native side; an
    // unregister failure is ignored.
    stopProbe();
    if (networkCallback != null) {
      try {
        final ConnectivityManager cm = (ConnectivityManager)
            getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.unregisterNetworkCallback(networkCallback);
      } catch (RuntimeException ignored) {
      }
      networkCallback = null;
    }
    if (backCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
      backCallback = null;
    }
    super.onDestroy();
  }

  // ---- SDLActivity native-library contract ----

  @Override
  protected String[] getLibraries() {
    // Loaded in order, so SDL3 is available before t6host links against it.
    return new String[] {"SDL3", "t6host"};
  }

  // ---- main() arguments ----

  @Override
  protected String[] getArguments() {
    // The menu passes the config path and the session mode; the defaults are fallbacks.
    final Intent intent = getIntent();
    // Example: an intent with a config path and mode "bogus" yields {"--config", path, "--mode",
    // ""}; with no intent, the files-dir t6_config.ini is used.
    String configPath = intent == null
        ? null : intent.getStringExtra(EXTRA_CONFIG_PATH);
    String mode = intent == null ? null : intent.getStringExtra(EXTRA_MODE);
    if (configPath == null || configPath.isEmpty()) {
      configPath = new File(getFilesDir(), "t6_config.ini").getAbsolutePath();
    }
    if (mode == null || !T6Config.isKnownMode(mode)) {
      mode = "";
    }
    return new String[] {"--config", configPath, "--mode", mode};
  }

  // ---- Input dispatch ----

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Order: touchpad events are dropped, pad key-downs feed the auto mode, a controller's Back
    // goes to SDL, Back from the device opens or closes the panel, and all else goes to SDL.
    if (dropDualSenseTouchpad(event.getDevice(), event.getSource(), "key")) {
      return true;
    }
    if (event.getAction() == KeyEvent.ACTION_DOWN && isFromPad(event.getSource())) {
      onPadInput();
    }
    if (T6SessionMenu.isBackKey(event.getKeyCode())
        && !T6SessionMenu.isPanelBack(event.getKeyCode(), event.getSource(), event.getFlags())) {
      // A controller's back key is not the panel's: it goes on to SDL.
      if (event.getAction() == KeyEvent.ACTION_UP) {
        Log.i(TAG, "back key from a controller (source 0x"
            + Integer.toHexString(event.getSource()) + ", flags 0x"
            + Integer.toHexString(event.getFlags()) + "): not the panel");
      }
      // A fallback copy of the controller's back key is consumed instead of being passed on.
      if ((event.getFlags() & KeyEvent.FLAG_FALLBACK) != 0) {
        return true;
      }
      return super.dispatchKeyEvent(event);
    }
    // Back opens or closes the session panel instead of ending the session.
    if (T6SessionMenu.isBackKey(event.getKeyCode())) {
      if (T6SessionMenu.isBackPress(event.getKeyCode(), event.getAction())) {
        handleBack();
      }
      return true;
    }
    return super.dispatchKeyEvent(event);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    if (dropDualSenseTouchpad(event.getDevice(), event.getSource(), "touch")) {
      return true;
    }
    // A touch on the screen while the controls are hidden lets touch_mode auto
    // hand the controls back to the touchscreen.
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN
        && touchOverlay != null && !touchShown && !sessionMenu.isVisible()) {
      final int client = T6Native.clientState();
      final String mode = T6Ui.getString(this, "touch_mode", "auto");
      if (touchAuto.onScreenTouch(mode, T6Native.inGameplay(client)
          && !T6Native.inKillcam(client), T6Native.connectedPads())) {
        updateTouchControls("screen touch");
      }
    }
    return super.dispatchTouchEvent(event);
  }

  @Override
  public boolean dispatchGenericMotionEvent(MotionEvent event) {
    if (dropDualSenseTouchpad(event.getDevice(), event.getSource(), "motion")) {
      return true;
    }
    // Only moves from pad or joystick sources count; a single axis beyond 0.5 in either direction
    // is enough.
    if (isFromPad(event.getSource())
        && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
      // A pad axis pushed past half counts as gamepad input.
      final int[] axes = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z,
          MotionEvent.AXIS_RZ, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER,
          MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y};
      for (int axis : axes) {
        if (Math.abs(event.getAxisValue(axis)) > 0.5f) {
          onPadInput();
          break;
        }
      }
    }
    return super.dispatchGenericMotionEvent(event);
  }

  /**
   * Shared DualSense-touchpad gate (key/touch/motion). See {@link T6InputFilter}.
   * Returns true when the event must never reach SDL.
   */
  private boolean dropDualSenseTouchpad(InputDevice device, int source, String what) {
    // A mouse that is not the filtered touchpad brings the pointer back; the device id is logged
    // only when it differs from the last logged one.
    if (!T6InputFilter.isDualSenseTouchpad(device, source)) {
      // Any other mouse brings the system pointer back; each device is logged once.
      if ((source & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
        showSystemPointer();
        final int id = device != null ? device.getId() : -1;
        // loggedPointerDevice starts at -2, so even a mouse event without a device (id -1) is
        // logged once.
        if (id != loggedPointerDevice) {
          loggedPointerDevice = id;
          Log.i(TAG, "input: pointer " + what + " kept (device " + id
              + " '" + (device != null ? device.getName() : "?")
              + "' vendor 0x" + Integer.toHexString(device != null ? device.getVendorId() : 0)
              + " product 0x" + Integer.toHexString(device != null ? device.getProductId() : 0)
              + ", source 0x" + Integer.toHexString(source) + ")");
        }
      }
      return false;
    }
    // Logged once per touchpad device, but the pointer is hidden on every matching event;
    // hideSystemPointer itself returns early once hidden.
    if (device.getId() != loggedDualSenseDevice) {
      loggedDualSenseDevice = device.getId();
      Log.i(TAG, "input: DualSense touchpad " + what + " dropped (device '"
          + device.getName() + "', source 0x" + Integer.toHexString(source) + ")");
    }
    hideSystemPointer();
    return true;
  }

  // ---- DualSense touchpad pointer management ----

  // The game surface's pointer icon before hiding, restored on release.
  private android.view.PointerIcon savedSurfaceIcon;

  private boolean pointerHidden;
  private int loggedDualSenseDevice = -1;
  // Last pointer device logged: -1 = no device, -2 = none logged yet.
  private int loggedPointerDevice = -2;

  /** Hides the system pointer over the game surface, the overlay and the window. */
  private void hideSystemPointer() {
    // Idempotent: repeated touchpad events do nothing once the pointer is hidden.
    if (pointerHidden) {
      return;
    }
    final android.view.PointerIcon none = android.view.PointerIcon.getSystemIcon(
        this, android.view.PointerIcon.TYPE_NULL);
    if (mSurface != null) {
      // The surface's own icon is saved before replacing it so showSystemPointer can restore it;
      // the overlay and decor view go back to null (default) instead.
      savedSurfaceIcon = mSurface.getPointerIcon();
      mSurface.setPointerIcon(none);
    }
    if (touchOverlay != null) {
      touchOverlay.setPointerIcon(none);
    }
    getWindow().getDecorView().setPointerIcon(none);
    pointerHidden = true;
    Log.i(TAG, "input: system pointer hidden (DualSense touchpad)");
  }

  /** Restores the pointer icons (null = the view hierarchy default). */
  private void showSystemPointer() {
    // Only undoes a hide; a normal mouse event with the pointer already shown does nothing.
    if (!pointerHidden) {
      return;
    }
    if (mSurface != null) {
      mSurface.setPointerIcon(savedSurfaceIcon);
    }
    if (touchOverlay != null) {
      touchOverlay.setPointerIcon(null);
    }
    getWindow().getDecorView().setPointerIcon(null);
    savedSurfaceIcon = null;
    pointerHidden = false;
    Log.i(TAG, "input: system pointer restored (another pointer device)");
  }

  private static boolean isFromPad(int source) {
    // Compares the full source masks, because these constants include a class bit as well as the
    // device bit.
    return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
        || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
  }

  /** A physical pad input arrived: touch_mode auto may hand the controls to it. */
  private void onPadInput() {
    // T6TouchAuto decides whether this input changes anything; only then are the controls
    // re-evaluated.
    if (touchAuto.onPadInput()) {
      updateTouchControls("gamepad input");
    }
  }

  // ---- Back ----

  @Override
  public void onBackPressed() {
    // Devices before API 33 reach handleBack through here; API 33+ through backCallback.
    handleBack();
  }

  private void registerBackCallback() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      return;
    }
    backCallback = new OnBackInvokedCallback() {
      @Override
      public void onBackInvoked() {
        handleBack();
      }
    };
    getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
        OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
  }

  private void handleBack() {
    // Ignores Back after finish() so leaveSession cannot run twice.
    if (isFinishing()) {
      return;
    }
    // The layout editor is the deepest layer: Back closes it back to the game.
    if (layoutOverlay != null) {
      closeLayoutOverlay();
      return;
    }
    // The session menu chooses from its own visibility and whether the host runs: close the open
    // panel, open it, or leave when there is no session.
    switch (sessionMenu.onBack(isHostRunning())) {
      case CLOSE_PANEL:
        closePanel("voltar");
        break;
      case OPEN_PANEL:
        openPanel();
        break;
      default:
        leaveSession("voltar sem sessão ativa");
        break;
    }
  }

  private boolean isHostRunning() {
    final T6SessionState state = T6SessionState.read();
    // An unanswered state counts as running.
    return !state.answered || state.isHostRunning();
  }

  // ---- Session menu panel ----

  private void prepareSessionPanel() {
    if (mLayout == null) {
      Log.i(TAG, "session menu: the host window does not exist yet; no panel to prepare");
      return;
    }
    try {
      final LayoutInflater inflater = LayoutInflater.from(this);
      // Inflated against mLayout for its layout params but not attached yet; it is added only
      // after all rows are wired and restructured.
      panelRoot = inflater.inflate(R.layout.view_session_panel, mLayout, false);
      sheet = panelRoot.findViewById(R.id.session_panel_sheet);
      scrim = panelRoot.findViewById(R.id.session_panel_scrim);
      fpsRequestedValue = null;
      fpsBadge = panelRoot.findViewById(R.id.session_fps_badge);
      // Every classic row routes to onClick, and these listeners travel with the rows when
      // buildSessionPanelV2 moves them.
      panelRoot.findViewById(R.id.row_session_exit).setOnClickListener(this);
      panelRoot.findViewById(R.id.row_session_fps).setOnClickListener(this);
      panelRoot.findViewById(R.id.row_session_controls).setOnClickListener(this);
      panelRoot.findViewById(R.id.row_session_keyboard).setOnClickListener(this);
      panelRoot.findViewById(R.id.row_session_console).setOnClickListener(this);
      panelRoot.findViewById(R.id.row_session_touch).setOnClickListener(this);
      panelRoot.findViewById(R.id.row_session_gyro).setOnClickListener(this);
      refreshGyroBadge();
      panelRoot.findViewById(R.id.row_session_logs).setOnClickListener(this);
      // adaptPanelToMode must run first: it adds the tagged perf row that buildSessionPanelV2 then
      // harvests into the SESSION section.
      adaptPanelToMode();
      buildSessionPanelV2();
      scrim.setOnClickListener(this);

      // Keeps the row geometry log fresh while the sheet scrolls.
      if (sheet instanceof ScrollView) {
        ((ScrollView) sheet).setOnScrollChangeListener(
            (v, scrollX, scrollY, oldScrollX, oldScrollY) -> onSheetScrolled(scrollY));
      }
      panelRoot.setVisibility(View.GONE);
      // Added last, so the panel draws above the host status strip.
      mLayout.addView(panelRoot);
    } catch (RuntimeException e) {
      // A failed inflation leaves panelRoot null, which openPanel turns into leaving the session
      // so Back never traps the player.
      panelRoot = null;
      Log.w(TAG, "session menu: the panel could not be inflated: " + e);
    }
  }

  /** Re-attaches the panel, or builds it if it does not exist yet. */
  private void ensurePanelAttached() {
    if (mLayout == null) {
      return;
    }
    if (panelRoot == null) {
      prepareSessionPanel();
      return;
    }
    // Re-adds a detached panel, leaving an attached one alone.
    if (panelRoot.getParent() == null) {
      mLayout.addView(panelRoot);
    }
  }

  private void openPanel() {
    ensurePanelAttached();
    // Lift the on-screen controls immediately.
    if (touchOverlay != null) {
      // The controls are lifted before the panel exists, so no held input carries on under it.
      touchOverlay.setPadActive(false);
      touchOverlay.setVisibility(View.GONE);
    }
    if (panelRoot == null) {
      Log.i(TAG, "session menu: no panel is available; treating back as leaving");
      // Without a panel, blocking back here would trap the player inside the game.
      leaveSession("painel indisponível");
      return;
    }
    // The menu is marked open before the panel is shown so refreshPanel, the status line and the
    // gyro gate see it as visible.
    sessionMenu.open();
    Log.i(TAG, "session menu: opened by back");

    panelRoot.setVisibility(View.VISIBLE);
    // Every open starts at the top.
    if (sheet instanceof ScrollView) {
      ((ScrollView) sheet).scrollTo(0, 0);
    }
    setHostStatusVisible(false);
    // The sheet starts one width to the left and slides in while the scrim fades in over the same
    // time.
    final float width = sheetWidth();
    sheet.setTranslationX(-width);
    sheet.animate().translationX(0).setDuration(PANEL_ANIMATION_MS).start();
    scrim.setAlpha(0f);
    scrim.animate().alpha(1f).setDuration(PANEL_ANIMATION_MS).start();
    refreshPanel();

    logPanelState("painel aberto");
    loggedScrollY = 0;
    // Measured 80 ms after the slide ends, so positions are taken with the sheet at rest.
    uiHandler.postDelayed(() -> logRowGeometry("painel aberto"),
        PANEL_ANIMATION_MS + 80L);
  }

  /** Logs where the main rows sit on screen and whether they are inside the panel. */
  private void logRowGeometry(String reason) {
    // Only logs while the panel is visible; otherwise positions would be meaningless.
    if (panelRoot == null || panelRoot.getVisibility() != View.VISIBLE) {
      return;
    }
    final int[] sheetTopLeft = new int[2];
    panelRoot.getLocationOnScreen(sheetTopLeft);
    final int viewportTop = sheetTopLeft[1];
    final int viewportBottom = viewportTop + panelRoot.getHeight();

    logRowBounds(R.id.row_session_exit, "row_session_exit", reason, viewportTop, viewportBottom);
    logRowBounds(R.id.row_session_fps, "row_session_fps", reason, viewportTop, viewportBottom);
    logRowBounds(R.id.row_session_controls, "row_session_controls", reason, viewportTop, viewportBottom);

    if (sheet instanceof ScrollView) {
      final ScrollView scroll = (ScrollView) sheet;
      final android.view.View content =
          scroll.getChildCount() > 0 ? scroll.getChildAt(0) : null;
      final int contentHeight = content == null ? 0 : content.getHeight();
      Log.i(TAG, "session menu: " + reason + " -> sheet scroll " + scroll.getScrollY()
          + " content " + contentHeight + " viewport " + scroll.getHeight());
    }
  }

  private void logRowBounds(int id, String name, String reason,
      int viewportTop, int viewportBottom) {
    final android.view.View row = panelRoot.findViewById(id);
    if (row == null || row.getVisibility() != View.VISIBLE) {
      return;
    }
    final int[] topLeft = new int[2];
    row.getLocationOnScreen(topLeft);
    final int tapX = topLeft[0] + row.getWidth() / 2;
    final int tapY = topLeft[1] + row.getHeight() / 2;
    // inside is true only when the whole row lies vertically within the panel; e.g. a row at y
    // 900, 120 px tall, in a panel ending at 1000, is not inside.
    final boolean inside = topLeft[1] >= viewportTop
        && topLeft[1] + row.getHeight() <= viewportBottom;
    Log.i(TAG, "session menu: " + reason + " -> " + name
        + " tap " + tapX + "," + tapY
        + " bounds " + topLeft[0] + "," + topLeft[1] + ".."
        + (topLeft[0] + row.getWidth()) + "," + (topLeft[1] + row.getHeight())
        + " inside " + inside);
  }

  /** Keeps the geometry dump fresh while the player scrolls the sheet. */
  private void onSheetScrolled(int scrollY) {
    // A 16 px threshold keeps small scroll steps from flooding the log.
    if (Math.abs(scrollY - loggedScrollY) >= 16) {
      loggedScrollY = scrollY;
      logRowGeometry("sheet at " + scrollY);
    }
  }

  private void closePanel(String reason) {
    // Closed first so updateTouchControls sees the panel gone and can reactivate the controls
    // straight away.
    sessionMenu.close();
    updateTouchControls("panel closed");
    // An already hidden panel is not animated; the strip is still restored.
    if (panelRoot == null || panelRoot.getVisibility() != View.VISIBLE) {
      if (panelRoot != null) {
        panelRoot.setVisibility(View.GONE);
      }
      setHostStatusVisible(true);
      refreshHostStatus();
      return;
    }
    Log.i(TAG, "session menu: closed by " + reason);

    setHostStatusVisible(true);
    refreshHostStatus();
    sheet.animate().translationX(-sheetWidth()).setDuration(PANEL_ANIMATION_MS).start();
    // The end action checks visibility again, so a panel reopened during the 170 ms fade stays
    // visible.
    scrim.animate().alpha(0f).setDuration(PANEL_ANIMATION_MS).withEndAction(() -> {
      if (!sessionMenu.isVisible() && panelRoot != null) {
        panelRoot.setVisibility(View.GONE);
      }
    }).start();
  }

  /**
   * Follows the default network and hands its handle to the engine each time it
   * changes.
   */
  private void followDefaultNetwork() {
    try {
      final ConnectivityManager cm = (ConnectivityManager)
          getSystemService(Context.CONNECTIVITY_SERVICE);
      // onAvailable fires for the current default network and again on every switch, so the engine
      // always holds the newest handle; a lost network only logs.
      networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
          Log.i(TAG, "network: default network is now " + network);
          T6Native.setNetwork(network.getNetworkHandle());
        }

        @Override
        public void onLost(Network network) {
          Log.i(TAG, "network: default network " + network + " lost");
        }
      };
      cm.registerDefaultNetworkCallback(networkCallback);
    } catch (RuntimeException e) {
      Log.w(TAG, "network: default network callback unavailable: " + e);
      networkCallback = null;
    }
  }

  private void leaveSession(String reason) {
    Log.i(TAG, "session menu: leaving the session (" + reason + ")");
    // The menu is closed and polling stopped before finish() so no probe or tick runs while the
    // activity is going away.
    sessionMenu.close();
    stopProbe();
    if (panelRoot != null) {
      panelRoot.setVisibility(View.GONE);
    }
    finish();
  }

  // ---- Host status strip ----

  private void prepareHostStatus() {
    // The strip only exists with the debug overlay on.
    if (!T6Ui.debugOverlayEnabled(this)) {
      // Without the debug overlay hostStatus stays null and every strip method becomes a no-op.
      Log.i(TAG, "host status: strip disabled (debug overlay off); state is logged only");
      return;
    }
    if (mLayout == null) {
      Log.i(TAG, "host status: the host window does not exist yet; no strip to prepare");
      return;
    }
    try {
      final LayoutInflater inflater = LayoutInflater.from(this);
      hostStatus = (TextView) inflater.inflate(R.layout.view_host_status, mLayout, false);
      mLayout.addView(hostStatus);
      Log.i(TAG, "host status: strip added to the host window");
    } catch (RuntimeException e) {
      // The strip is decoration: a failure here must never stop the game from starting.
      hostStatus = null;
      Log.w(TAG, "host status: the strip could not be inflated: " + e);
    }
  }

  private void setHostStatusVisible(boolean visible) {
    if (hostStatus == null) {
      return;
    }
    // Re-adds the strip if it was detached, then shows or hides it.
    if (hostStatus.getParent() == null && mLayout != null) {
      mLayout.addView(hostStatus);
    }
    hostStatus.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  private void refreshHostStatus() {
    if (hostStatus == null) {
      return;
    }
    final T6SessionState state = T6SessionState.read();
    // The status line depends on whether the panel is open as well as on the host state.
    final String text = T6SessionMenu.statusLine(state, sessionMenu.isVisible());
    if (text.equals(hostStatusText)) {
      return;
    }
    hostStatusText = text;
    hostStatus.setText(text);
    if (state.state != hostStatusLoggedState) {
      hostStatusLoggedState = state.state;
      Log.i(TAG, "host status strip -> " + text);
    }
  }

  // ---- Performance HUD ----

  /**
   * One-shot migration of the old "show_fps" switch to the performance HUD's FPS
   * element; on Vulkan the engine's cg_drawFPS readout is turned off.
   */
  private void migratePerfHud() {
    // Runs once per install: the flag is set whether or not there was anything to migrate.
    if (T6Ui.getBool(this, "perf_hud_migrated", false)) {
      return;
    }
    if (T6Ui.getBool(this, "show_fps", false)) {
      T6Ui.setBool(this, "perf_hud_fps", true);
      T6Ui.setBool(this, "show_fps", false);
      // On the Vulkan renderer the engine's own FPS readout is switched off so it does not
      // duplicate the HUD's FPS element.
      if ("vulkan".equals(T6Renderer.selected(getFilesDir()))) {
        T6EngineCommand.setFpsOverlay(false);
      }
      Log.i(TAG, "perf HUD: FPS HUD of the old switch moved to the performance HUD (FPS)");
    }
    T6Ui.setBool(this, "perf_hud_migrated", true);
  }

  private void applyPerfHud() {
    if (perfHud == null) {
      return;
    }
    // The migration runs before the HUD reads its keys, so a moved FPS switch is already in
    // perf_hud_fps.
    migratePerfHud();
    final boolean render = T6Ui.getBool(this, "perf_hud_render", false);
    final boolean gpui = T6Ui.getBool(this, "perf_hud_gpui", false);
    final boolean cpu = T6Ui.getBool(this, "perf_hud_cpu", false);
    final boolean gpu = T6Ui.getBool(this, "perf_hud_gpu", false);
    final boolean ram = T6Ui.getBool(this, "perf_hud_ram", false);
    final boolean fps = T6Ui.getBool(this, "perf_hud_fps", false);
    perfHud.configure(render, gpui, cpu, gpu, ram, fps);
    Log.i(TAG, "perf HUD: render " + render + ", gpui " + gpui + ", cpu " + cpu + ", gpu " + gpu
        + ", ram " + ram + ", fps " + fps);
  }

  // ---- V2 session panel ----

  /**
   * Puts the mode header and the performance-level row at the top of the classic
   * panel list.
   */
  private void adaptPanelToMode() {
    // The header and perf row are only inserted when the sheet has the expected
    // ScrollView-over-LinearLayout shape; otherwise the panel stays as inflated.
    if (!(sheet instanceof ScrollView) || ((ScrollView) sheet).getChildCount() == 0) {
      return;
    }
    if (!(((ScrollView) sheet).getChildAt(0) instanceof LinearLayout)) {
      return;
    }
    final LinearLayout list = (LinearLayout) ((ScrollView) sheet).getChildAt(0);
    final String modeExtra = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_MODE);
    final boolean zm = "zm".equals(modeExtra);
    final int accent = zm ? SESSION_ZM : SESSION_MP;
    final float dp = getResources().getDisplayMetrics().density;
    final TextView header = new TextView(this);
    header.setText(getString(zm ? R.string.v2_mode_zm : R.string.v2_mode_mp).toUpperCase());
    header.setTextColor(accent);
    header.setTextSize(20);
    header.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
    header.setLetterSpacing(0.1f);
    header.setPadding((int) (16 * dp), (int) (6 * dp), 0, (int) (4 * dp));
    // The header goes at index 0 and the perf row at 1, above the classic rows.
    list.addView(header, 0);
    // Performance level: each tap steps to the next level and sends it to the engine.
    final LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setBackgroundResource(R.drawable.t6_row);
    row.setClickable(true);
    row.setPadding((int) (16 * dp), (int) (18 * dp), (int) (16 * dp), (int) (18 * dp));
    // The tag is how buildSessionPanelV2 finds this row later, since it has no view id.
    row.setTag("row_session_perf");
    final TextView title = new TextView(this, null, 0, R.style.T6_Text_SectionLabel);
    title.setText(R.string.v2_perf);
    row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    final TextView badge = new TextView(this, null, 0, R.style.T6_Text_Badge);
    row.addView(badge);
    final Runnable refresh = () -> badge.setText(T6PerfLevel.LABELS[T6PerfLevel.get(this)]);
    refresh.run();
    row.setOnClickListener(v -> {
      // Steps through the levels and wraps: with three labels, level 2 goes to 0. The level is
      // saved even when the engine is not running to receive it.
      final int level = (T6PerfLevel.get(this) + 1) % T6PerfLevel.LABELS.length;
      T6PerfLevel.set(this, level);
      final boolean sent = T6PerfLevel.apply(level);
      Log.i(TAG, "session menu: performance level " + T6PerfLevel.LABELS[level]
          + " (r_performanceLevel " + level
          + (sent ? ", sent to the engine" : ", not sent: the engine is not running") + ")");
      refresh.run();
    });
    final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = (int) (10 * dp);
    list.addView(row, 1, lp);
  }

  /**
   * Rebuilds the panel as a nav rail (sections) plus a content pane; the classic rows
   * are moved into the sections with their click listeners.
   */
  private void buildSessionPanelV2() {
    if (!(sheet instanceof ScrollView) || !(panelRoot instanceof FrameLayout)) {
      // With an unexpected shape the classic panel is kept and the V2 fields (sessionContent,
      // sessionAccent) stay unset.
      return; // unexpected layout shape: the classic panel stays
    }
    final float dp = getResources().getDisplayMetrics().density;
    final String modeExtra = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_MODE);
    final boolean zm = "zm".equals(modeExtra);
    sessionAccent = zm ? SESSION_ZM : SESSION_MP;
    final android.graphics.Typeface cond = Typeface.create("sans-serif-condensed", Typeface.BOLD);

    // 1. Harvest the existing rows (their click listeners travel with them).
    final int[] ids = {R.id.row_session_exit, R.id.row_session_fps,
        R.id.row_session_touch, R.id.row_session_gyro, R.id.row_session_controls,
        R.id.row_session_keyboard, R.id.row_session_console, R.id.row_session_logs};
    final Map<Integer, View> rows = new HashMap<>();
    // Rows are detached from the classic list and keep their onClick listeners; missing ids are
    // skipped and show up as null section entries.
    for (int id : ids) {
      View v = panelRoot.findViewById(id);
      if (v != null) {
        detach(v);
        rows.put(id, v);
      }
    }
    View perf = panelRoot.findViewWithTag("row_session_perf");
    if (perf != null) {
      detach(perf);
    }
    // 2. The classic sheet leaves; a frame with nav rail and content replaces it.
    ((FrameLayout) panelRoot).removeView(sheet);
    if (scrim != null) {
      scrim.setBackgroundColor(0x40000000);
    }
    final LinearLayout frame = new LinearLayout(this);
    frame.setOrientation(LinearLayout.HORIZONTAL);
    // The frame is panel territory, not scrim: taps on it must not close the panel.
    frame.setClickable(true);
    frame.setFocusable(true);
    // The frame takes 60% of the window width, e.g. 1440 px for a 2400 px wide window, using
    // window metrics on API 30+.
    final int screenW = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        ? getWindowManager().getCurrentWindowMetrics().getBounds().width()
        : getResources().getDisplayMetrics().widthPixels;
    final FrameLayout.LayoutParams lpFrame = new FrameLayout.LayoutParams(
        screenW * 60 / 100, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START);
    final int margin = (int) (12 * dp);
    lpFrame.setMargins(margin, margin, 0, margin);
    ((FrameLayout) panelRoot).addView(frame, lpFrame);

    // --- Nav rail.
    final LinearLayout nav = new LinearLayout(this);
    nav.setOrientation(LinearLayout.VERTICAL);
    final V2Chamfer navBg = new V2Chamfer(dp, 13, 14, 0xEE0E141B, false);
    navBg.onAccent(sessionAccent);
    nav.setBackground(navBg);
    // The nav rail and content pane split the frame by weight 25 : 35.
    LinearLayout.LayoutParams lpNav = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 25);
    lpNav.rightMargin = (int) (8 * dp);
    frame.addView(nav, lpNav);
    // Header: hamburger (3 accent bars) and MENU; a tap acts as Back.
    final LinearLayout header = new LinearLayout(this);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding((int) (16 * dp), 0, (int) (16 * dp), 0);
    LinearLayout ham = new LinearLayout(this);
    ham.setOrientation(LinearLayout.VERTICAL);
    for (int i = 0; i < 3; i++) {
      View hl = new View(this);
      hl.setBackgroundColor(sessionAccent);
      LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams((int) (22 * dp), (int) (3 * dp));
      hlp.setMargins(0, i == 0 ? 0 : (int) (4 * dp), 0, 0);
      ham.addView(hl, hlp);
    }
    header.addView(ham);
    TextView menuTitle = new TextView(this);
    menuTitle.setText(getString(R.string.v2_menu).toUpperCase());
    menuTitle.setTypeface(cond);
    menuTitle.setTextSize(20);
    menuTitle.setTextColor(0xFFFFFFFF);
    menuTitle.setPadding((int) (12 * dp), 0, 0, 0);
    header.addView(menuTitle);
    // A tap on the header goes through onBackPressed, so with the panel open it closes it.
    header.setOnClickListener(v -> onBackPressed());
    nav.addView(header, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, (int) (50 * dp)));
    // Mode label (multiplayer or zombies).
    final TextView mode = new TextView(this);
    mode.setText(getString(zm ? R.string.v2_mode_zm : R.string.v2_mode_mp).toUpperCase());
    mode.setTextColor(sessionAccent);
    mode.setTypeface(cond);
    mode.setTextSize(11);
    mode.setLetterSpacing(0.14f);
    mode.setPadding((int) (18 * dp), 0, (int) (12 * dp), (int) (6 * dp));
    nav.addView(mode);
    final View bar = new View(this);
    bar.setBackgroundColor(V2Theme.withAlpha(sessionAccent, 200));
    nav.addView(bar, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, (int) (1.5f * dp))));
    final ScrollView navScroll = new ScrollView(this);
    navScroll.setFillViewport(true);
    final LinearLayout navList = new LinearLayout(this);
    navList.setOrientation(LinearLayout.VERTICAL);
    navScroll.addView(navList);
    nav.addView(navScroll, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    // 3. Sections = the classic rows regrouped, plus the FPS card and setting rows.
    sessionSections.clear();
    sessionNav.clear();
    sessionNavFrames.clear();
    // Four sections in fixed order: session, display, controls, tools. labels, icons and the
    // titles/subs in selectSessionSection must keep the same order.
    sessionSections.add(new View[] {rows.get(R.id.row_session_exit), perf});
    sessionSections.add(new View[] {buildFpsHudCard(dp, cond)});
    sessionSections.add(buildControlRows(dp, cond, rows));
    sessionSections.add(new View[] {rows.get(R.id.row_session_keyboard),
        rows.get(R.id.row_session_console), rows.get(R.id.row_session_logs)});

    final int[][] labels = {
        {R.string.v2s_sec_session, R.string.v2s_sec_session_sub},
        {R.string.v2s_sec_display, R.string.v2s_sec_display_sub},
        {R.string.v2s_sec_controls, R.string.v2s_sec_controls_sub},
        {R.string.v2s_sec_tools, R.string.v2s_sec_tools_sub}};
    final int[] icons = {R.drawable.v2_ic_servers, R.drawable.v2_ic_graphics,
        R.drawable.v2_ic_controls, R.drawable.v2_ic_settings};
    for (int i = 0; i < labels.length; i++) {
      final int index = i;
      final LinearLayout item = new LinearLayout(this);
      item.setOrientation(LinearLayout.HORIZONTAL);
      item.setGravity(Gravity.CENTER_VERTICAL);
      item.setClickable(true);
      item.setFocusable(true);
      V2Chamfer itemBg = new V2Chamfer(dp, 0, 0, 0x99223142, false);
      itemBg.onAccent(sessionAccent);
      item.setBackground(itemBg);
      item.setPadding((int) (12 * dp), (int) (8 * dp), (int) (8 * dp), (int) (8 * dp));
      ImageView icon = new ImageView(this);
      icon.setImageResource(icons[i]);
      icon.setColorFilter(V2Theme.iconFilter(0xFFFFFFFF));
      item.addView(icon, new LinearLayout.LayoutParams((int) (30 * dp), (int) (30 * dp)));
      LinearLayout texts = new LinearLayout(this);
      texts.setOrientation(LinearLayout.VERTICAL);
      texts.setPadding((int) (12 * dp), 0, 0, 0);
      TextView t = new TextView(this);
      t.setText(getString(labels[i][0]));
      t.setTypeface(cond);
      t.setTextSize(17);
      t.setTextColor(0xFFFFFFFF);
      t.setSingleLine(true);
      texts.addView(t);
      TextView sub = new TextView(this);
      sub.setText(getString(labels[i][1]));
      sub.setTextSize(12);
      sub.setTextColor(0xFFA9B6C4);
      sub.setSingleLine(true);
      sub.setEllipsize(android.text.TextUtils.TruncateAt.END);
      sub.setPadding(0, (int) (2 * dp), 0, 0);
      texts.addView(sub);
      item.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      // index is a copy of i for the lambda; each nav item selects its own section.
      item.setOnClickListener(v -> selectSessionSection(index));
      navList.addView(item, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, (int) (58 * dp)));
      sessionNav.add(item);
      sessionNavFrames.add(itemBg);
    }
    // Hint line at the foot of the nav rail.
    TextView hint = new TextView(this);
    hint.setText(R.string.v2s_close_hint);
    hint.setTextColor(0xFFA9B6C4);
    hint.setTextSize(11);
    hint.setPadding((int) (16 * dp), (int) (8 * dp), (int) (12 * dp), (int) (12 * dp));
    nav.addView(hint);

    // --- Content.
    final LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    V2Chamfer contentBg = new V2Chamfer(dp, 14, 14, 0xF70C1117, false);
    contentBg.onAccent(sessionAccent);
    content.setBackground(contentBg);
    content.setPadding((int) (18 * dp), (int) (12 * dp), (int) (14 * dp), (int) (14 * dp));
    frame.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 35));

    sessionTitle = new TextView(this);
    sessionTitle.setTypeface(cond);
    sessionTitle.setTextSize(24);
    sessionTitle.setTextColor(0xFFFFFFFF);
    content.addView(sessionTitle);
    sessionSubtitle = new TextView(this);
    sessionSubtitle.setTextColor(0xFFA9B6C4);
    sessionSubtitle.setTextSize(11);
    sessionSubtitle.setLetterSpacing(0.05f);
    content.addView(sessionSubtitle);
    View rule = new View(this);
    rule.setBackgroundColor(V2Theme.withAlpha(sessionAccent, 150));
    LinearLayout.LayoutParams lpRule = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, (int) dp));
    lpRule.setMargins(0, (int) (10 * dp), 0, (int) (10 * dp));
    content.addView(rule, lpRule);

    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    sessionContent = new LinearLayout(this);
    sessionContent.setOrientation(LinearLayout.VERTICAL);
    scroll.addView(sessionContent);
    content.addView(scroll, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    // 4. Classic rows get the V2 item frame.
    for (View[] section : sessionSections) {
      for (View row : section) {
        // Every section row except the FPS card (tagged v2_styled) gets the chamfer frame and
        // press feedback, including the new setting rows.
        if (row != null && !"v2_styled".equals(row.getTag())) {
          styleSessionRow(row, dp);
        }
      }
    }
    // From here on sheet names the frame, so sheetWidth and the open/close slide animate the whole
    // V2 panel.
    sheet = frame;
    selectSessionSection(0);
  }

  /** The FPS HUD card: one chip per performance-HUD datapoint. */
  private View buildFpsHudCard(float dp, android.graphics.Typeface cond) {
    // keys and labels are index-aligned; chip i toggles keys[i].
    final String[] keys = {
        "perf_hud_render", "perf_hud_gpui", "perf_hud_cpu",
        "perf_hud_gpu", "perf_hud_ram", "perf_hud_fps"};
    final String[] labels = {"REN", "GPUI", "CPU", "GPU", "RAM", "FPS"};
    final LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding((int) (14 * dp), (int) (12 * dp), (int) (14 * dp), (int) (14 * dp));
    V2Chamfer bg = new V2Chamfer(dp, 10, 12, 0x661A2430, false);
    bg.onAccent(sessionAccent);
    bg.setStrokeAlpha(0.35f);
    card.setBackground(bg);
    TextView title = new TextView(this);
    title.setText(getString(R.string.session_action_fps).toUpperCase());
    title.setTypeface(cond); title.setTextSize(16); title.setLetterSpacing(0.08f);
    title.setTextColor(0xFFFFFFFF); card.addView(title);
    TextView state = new TextView(this);
    state.setTextSize(11); state.setLetterSpacing(0.1f); state.setTextColor(0xFFA9B6C4);
    state.setPadding(0, (int) (2 * dp), 0, (int) (10 * dp));
    card.addView(state);
    LinearLayout chips = new LinearLayout(this);
    chips.setOrientation(LinearLayout.HORIZONTAL);
    card.addView(chips, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    final TextView[] views = new TextView[keys.length];
    final V2Chamfer[] frames = new V2Chamfer[keys.length];
    // Recomputed from preferences on every tap, so the chips always match the stored settings even
    // if another screen changed them.
    Runnable refresh = () -> {
      int selected = 0;
      for (int i = 0; i < keys.length; i++) {
        final boolean on = T6Ui.getBool(this, keys[i], false);
        if (on) {
          selected++;
        }
        frames[i].setStrokeAlpha(on ? 1.0f : 0.25f);
        frames[i].setGlowing(on);
        views[i].setTextColor(on ? 0xFFFFFFFF : 0xFFA9B6C4);
        views[i].setAlpha(on ? 1.0f : 0.8f);
      }
      // With no datapoint on the state line shows the off label; otherwise it lists the active
      // ones.
      state.setText(selected == 0
          ? getString(R.string.session_hud_badge_off).toUpperCase() : perfHudBadge());
    };
    for (int i = 0; i < keys.length; i++) {
      final int k = i;
      TextView chip = new TextView(this);
      chip.setText(labels[i]);
      chip.setTypeface(cond);
      chip.setTextSize(13);
      chip.setGravity(Gravity.CENTER);
      chip.setPadding(0, (int) (10 * dp), 0, (int) (10 * dp));
      chip.setClickable(true);
      chip.setFocusable(true);
      V2Chamfer f = new V2Chamfer(dp, 4, 7, 0x99223142, false);
      f.onAccent(sessionAccent);
      chip.setBackground(f);
      views[i] = chip;
      frames[i] = f;
      chip.setOnClickListener(v -> {
        // Writes the flipped value, applies it to the HUD, then repaints every chip.
        final boolean value = !T6Ui.getBool(this, keys[k], false);
        T6Ui.setBool(this, keys[k], value);
        applyPerfHud();
        refresh.run();
        // A quick scale pop as tap feedback.
        v.animate().scaleX(0.92f).scaleY(0.92f).setDuration(70)
            .withEndAction(() -> v.animate().scaleX(1f).scaleY(1f).setDuration(110).start())
            .start();
        Log.i(TAG, "session menu: FPS HUD " + labels[k] + " " + (value ? "on" : "off"));
      });
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      if (i > 0) {
        lp.leftMargin = (int) (6 * dp);
      }
      chips.addView(chip, lp);
    }
    refresh.run();
    card.setTag("v2_styled");
    return card;
  }

  private static void detach(View v) {
    // Removes the view from any current parent so it can be added elsewhere without a parent
    // conflict.
    if (v.getParent() instanceof android.view.ViewGroup) {
      ((android.view.ViewGroup) v.getParent()).removeView(v);
    }
  }

  /** CONTROLS section: the touch, editor and gyro rows plus the setting rows. */
  private View[] buildControlRows(float dp, android.graphics.Typeface cond, Map<Integer, View> rows) {
    // Rows from the map may be null; selectSessionSection and the styling loop both skip nulls.
    java.util.List<View> list = new java.util.ArrayList<>();
    list.add(rows.get(R.id.row_session_touch));
    list.add(rows.get(R.id.row_session_controls));
    list.add(settingRow(dp, cond, getString(R.string.v2_auto_sprint),
        () -> onOff(T6Ui.getBool(this, "touch_stick_sprint", true)),
        () -> T6Ui.setBool(this, "touch_stick_sprint", !T6Ui.getBool(this, "touch_stick_sprint", true))));
    // Sprint limit: off (85% default) or one of the presets, cycled per tap.
    list.add(settingRow(dp, cond, getString(R.string.v2_sprint_limit),
        () -> sprintLimitOn()
            ? T6Ui.getString(this, "touch_sprint_threshold", "85") + "%"
            : getString(R.string.session_touch_off),
        () -> {
          final int[] presets = SPRINT_LIMITS;
          // Finds the current preset: e.g. stored "70" with the limit on gives idx 2, the tap
          // moves to 3 and stores "80"; from 90 it wraps to idx 0, which turns the limit off and
          // stores "85".
          int idx = 0; // off
          if (sprintLimitOn()) {
            final int cur = parseIntOr(T6Ui.getString(this, "touch_sprint_threshold", "85"), 85);
            for (int i = 1; i < presets.length; i++) {
              if (presets[i] == cur) { idx = i; }
            }
          }
          idx = (idx + 1) % presets.length;
          T6Ui.setBool(this, "v2_sprint_limit_on", idx != 0);
          T6Ui.setString(this, "touch_sprint_threshold", Integer.toString(presets[idx]));
        }));
    list.add(settingRow(dp, cond, getString(R.string.v2_free_aim),
        () -> onOff(T6Ui.getBool(this, "touch_aim_drag", true)),
        () -> T6Ui.setBool(this, "touch_aim_drag", !T6Ui.getBool(this, "touch_aim_drag", true))));
    // Aim and fire: on only when both the master and the smart key are on.
    list.add(settingRow(dp, cond, getString(R.string.v2_aim_fire),
        () -> onOff(T6Ui.getBool(this, "touch_ads_fire", false)
            && T6Ui.getBool(this, "touch_ads_fire_smart", true)),
        () -> {
          // Shown on only when both keys are on; a tap sets both to the same value, e.g. master on
          // with smart off reads off, and a tap turns both on.
          final boolean on = !(T6Ui.getBool(this, "touch_ads_fire", false)
              && T6Ui.getBool(this, "touch_ads_fire_smart", true));
          T6Ui.setBool(this, "touch_ads_fire", on);
          T6Ui.setBool(this, "touch_ads_fire_smart", on);
        }));
    list.add(settingRow(dp, cond, getString(R.string.settings_touch_toggle_lean),
        () -> onOff(T6Ui.getBool(this, "touch_toggle_lean", true)),
        () -> T6Ui.setBool(this, "touch_toggle_lean", !T6Ui.getBool(this, "touch_toggle_lean", true))));
    list.add(settingRow(dp, cond, getString(R.string.v2_vibration),
        () -> onOff(T6Ui.getBool(this, "vibration", true)),
        () -> T6Ui.setBool(this, "vibration", !T6Ui.getBool(this, "vibration", true))));
    list.add(rows.get(R.id.row_session_gyro));
    list.add(settingRow(dp, cond, getString(R.string.v2_gyro_sens),
        () -> String.format(java.util.Locale.ROOT, "%.1fX",
            T6Ui.getInt(this, "gyro_sens", 10) / 10.0f),
        () -> T6Ui.setInt(this, "gyro_sens", nextStep(T6Ui.getInt(this, "gyro_sens", 10)))));
    list.add(settingRow(dp, cond, getString(R.string.v2_gyro_sens_ads),
        () -> String.format(java.util.Locale.ROOT, "%.1fX",
            T6Ui.getInt(this, "gyro_sens_ads", 6) / 10.0f),
        () -> T6Ui.setInt(this, "gyro_sens_ads", nextStep(T6Ui.getInt(this, "gyro_sens_ads", 6)))));
    // Gyro mode: always, only while aiming, or only while not aiming.
    list.add(settingRow(dp, cond, getString(R.string.v2_gyro_mode), () -> {
      final int m = java.util.Arrays.asList(GYRO_MODE_KEYS)
          .indexOf(T6Ui.getString(this, "gyro_mode", "always"));
      final int[] names = {R.string.v2_gyro_always, R.string.v2_gyro_aim, R.string.v2_gyro_noaim};
      return getString(names[Math.max(0, m)]).toUpperCase();
    }, () -> {
      final int m = java.util.Arrays.asList(GYRO_MODE_KEYS)
          .indexOf(T6Ui.getString(this, "gyro_mode", "always"));
      // Cycles always -> aim -> noaim -> always; an unknown stored value restarts at aim, because
      // -1 is clamped to 0 first.
      T6Ui.setString(this, "gyro_mode", GYRO_MODE_KEYS[(Math.max(0, m) + 1) % GYRO_MODE_KEYS.length]);
    }));
    // External gamepad: a navigational row (chevron) to the gamepad tester.
    list.add(settingRow(dp, cond, getString(R.string.v2_ext_pad), () -> {
      final String pad = T6Ui.firstControllerName(this);
      return pad == null || pad.isEmpty() ? getString(R.string.v2_ext_none).toUpperCase() : "›";
    }, null));
    final View ext = list.get(list.size() - 1);
    ext.setOnClickListener(v -> startActivity(new Intent(this, GamepadTesterActivity.class)
        .putExtra("org.rendabex.bo2android.ACCENT", sessionAccent)));
    return list.toArray(new View[0]);
  }

  /** Sprint-limit on/off: a stored flag, defaulting to on when the trigger is not the 85% default. */
  private boolean sprintLimitOn() {
    // Without the stored flag the limit counts as on whenever the threshold differs from "85".
    return T6Ui.getBool(this, "v2_sprint_limit_on",
        !"85".equals(T6Ui.getString(this, "touch_sprint_threshold", "85")));
  }

  private String onOff(boolean on) {
    return getString(on ? R.string.session_touch_on : R.string.session_touch_off);
  }

  /** Sensitivity ladder: next step up; wraps to the floor past the ceiling. */
  private static int nextStep(int current) {
    // Returns the first rung above current, so the ladder must stay in ascending order.
    for (int i = 0; i < GYRO_SENS_STEPS_X10.length; i++) {
      if (GYRO_SENS_STEPS_X10[i] > current) {
        return GYRO_SENS_STEPS_X10[i];
      }
    }
    return GYRO_SENS_STEPS_X10[0];
  }

  /**
   * Any non-numeric value gives the fallback.
   */
  private static int parseIntOr(String raw, int fallback) {
    try {
      return Integer.parseInt(raw);
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  /**
   * Settings row: title and a filled accent value badge; a "›" value marks a
   * navigational row instead. A tap runs the change and re-applies the options.
   */
  private View settingRow(float dp, android.graphics.Typeface cond, String title,
                          java.util.function.Supplier<String> value, Runnable change) {
    final LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setClickable(true);
    row.setFocusable(true);
    final int pad = (int) (18 * dp);
    row.setPadding(pad, (int) (14 * dp), (int) (14 * dp), (int) (14 * dp));
    final TextView label = new TextView(this);
    label.setText(title.toUpperCase());
    label.setTypeface(cond);
    label.setTextSize(14);
    label.setLetterSpacing(0.10f);
    label.setTextColor(0xFFFFFFFF);
    row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    final TextView badge = new TextView(this);
    badge.setTypeface(cond);
    badge.setTextSize(12);
    badge.setLetterSpacing(0.08f);
    badge.setTextColor(0xFFFFFFFF);
    badge.setPadding((int) (8 * dp), (int) (3 * dp), (int) (8 * dp), (int) (3 * dp));
    final GradientDrawable bg = new GradientDrawable();
    bg.setCornerRadius(4 * dp);
    bg.setColor(sessionAccent);
    badge.setText(value.get());
    // A "›" value marks a navigational row: it gets accent-coloured text instead of the filled
    // badge.
    if (!"›".contentEquals(badge.getText())) {
      badge.setBackground(bg);
    } else {
      badge.setTextColor(sessionAccent);
    }
    row.addView(badge);
    if (change != null) {
      row.setOnClickListener(v -> {
        // Runs the change, re-applies all touch options (overlay, gyro, vibration) so it takes
        // effect immediately, then re-reads the badge text.
        change.run();
        applyTouchOptions();
        badge.setText(value.get());
      });
    }
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.bottomMargin = (int) (10 * dp);
    row.setLayoutParams(lp);
    return row;
  }

  private void styleSessionRow(View row, float dp) {
    final V2Chamfer f = new V2Chamfer(dp, 10, 12, 0x661A2430, false);
    f.onAccent(sessionAccent);
    // Faint stroke at rest; a press brightens it and makes it glow.
    f.setStrokeAlpha(0.35f);
    row.setBackground(f);
    // Returning false leaves the touch unconsumed, so the row's click listener still fires.
    row.setOnTouchListener((v, e) -> {
      if (e.getAction() == android.view.MotionEvent.ACTION_DOWN) {
        f.setStrokeAlpha(1.0f);
        f.setGlowing(true);
        v.animate().scaleX(0.985f).scaleY(0.985f).setDuration(90).start();
      } else if (e.getAction() == android.view.MotionEvent.ACTION_UP
          || e.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
        f.setStrokeAlpha(0.35f);
        f.setGlowing(false);
        v.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
      }
      return false; // the click still fires; the listener only paints the press
    });

    if (row instanceof ViewGroup) {
      tintAccentTexts((ViewGroup) row);
    }
  }

  /** "›" chevrons take the accent, badges an accent tint, other texts white caps. */
  private void tintAccentTexts(ViewGroup g) {
    // Walks the row recursively: chevrons get the accent, texts with a background are badges and
    // get an accent tint, plain texts become white caps.
    for (int i = 0; i < g.getChildCount(); i++) {
      final View c = g.getChildAt(i);
      if (c instanceof ViewGroup) {
        tintAccentTexts((ViewGroup) c);
      } else if (c instanceof TextView) {
        final TextView t = (TextView) c;
        if ("›".contentEquals(t.getText())) {
          t.setTextColor(sessionAccent);
        } else if (t.getBackground() != null) {
          t.setBackgroundTintList(android.content.res.ColorStateList.valueOf(sessionAccent));
          t.setTextColor(0xFFFFFFFF);
        } else {
          t.setTextColor(0xFFFFFFFF);
          t.setAllCaps(true);
        }
      }
    }
  }

  /**
   * Lights the selected nav item, dims the others and animates the section's rows
   * into the content pane.
   */
  private void selectSessionSection(int index) {
    // Ignores out-of-range indexes, and any call before the V2 panel was built.
    if (sessionContent == null || index < 0 || index >= sessionSections.size()) {
      return;
    }
    final int[] titles = {R.string.v2s_sec_session, R.string.v2s_sec_display,
        R.string.v2s_sec_controls, R.string.v2s_sec_tools};
    final int[] subs = {R.string.v2s_sec_session_sub, R.string.v2s_sec_display_sub,
        R.string.v2s_sec_controls_sub, R.string.v2s_sec_tools_sub};
    // The selected item shows its frame at full strength; the others hide their frame and dim to
    // 85%.
    for (int i = 0; i < sessionNav.size(); i++) {
      final boolean on = i == index;
      final V2Chamfer itemBg = sessionNavFrames.get(i);
      itemBg.setStrokeAlpha(on ? 1.0f : 0.0f);
      itemBg.setAlpha(on ? 255 : 0);
      sessionNav.get(i).setAlpha(on ? 1.0f : 0.85f);
      sessionNav.get(i).invalidate();
    }
    sessionTitle.setText(getString(titles[index]).toUpperCase());
    sessionSubtitle.setText(getString(subs[index]));
    // The old rows are removed, and each row is detached from any parent before being added, so
    // rows move between sections without parent conflicts.
    sessionContent.removeAllViews();
    final float dp = getResources().getDisplayMetrics().density;
    int k = 0;
    for (View row : sessionSections.get(index)) {
      if (row == null) {
        continue;
      }
      detach(row);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      lp.bottomMargin = (int) (10 * dp);
      sessionContent.addView(row, lp);
      // Rows slide in from the right, staggered 30 ms apart.
      row.setAlpha(0f);
      row.setTranslationX(24 * dp);
      final ViewPropertyAnimator animator = row.animate().alpha(1f).translationX(0f);
      // Staggered 30 ms apart: three rows start at 0, 30 and 60 ms, each lasting 160 ms.
      animator.setStartDelay(k * 30L).setDuration(160L).start();
      k++;
    }
    Log.i(TAG, "session menu: section " + getString(titles[index]) + " ("
        + sessionContent.getChildCount() + " items)");
  }

  // ---- Gyroscope aim ----

  // Feeds look deltas from the gyroscope to the engine while T6Gyro.active allows it.
  private final SensorEventListener gyroListener = new SensorEventListener() {
    @Override
    public void onSensorChanged(android.hardware.SensorEvent e) {
      // The first sample after a (re)registration gives dtNs 0 and is skipped.
      final long dtNs = gyroLastNs == 0 ? 0L : e.timestamp - gyroLastNs;
      gyroLastNs = e.timestamp;
      final boolean ads = touchOverlay != null && touchOverlay.aiming();
      // T6Gyro.active combines the toggle, gameplay, any open editor or panel, the mode, and
      // whether the player is aiming.
      final boolean on = T6Gyro.active(gyroOn, gyroGameplay,
          gameEditing || layoutOverlay != null || sessionMenu.isVisible(),
          gyroMode, ads);
      // Gaps over 100 ms are skipped rather than read as one huge turn.
      if (!on || dtNs <= 0 || dtNs > 100_000_000L) {
        gyroLift();
        return;
      }
      final float dt = dtNs / 1e9f;
      final int rotation = getWindowManager().getDefaultDisplay().getRotation();
      final View surface = touchOverlay; // spans the full window
      // Uses 16:9 until the overlay has been laid out.
      final float aspect = surface.getHeight() > 0
          ? (float) surface.getWidth() / surface.getHeight() : 16f / 9f;
      // The two sensor axes are mapped with the 270-degree rotation flag, so turning the device
      // the other way round still steers the same direction.
      final float[] look = T6Gyro.delta(
          e.values[0], e.values[1], rotation == Surface.ROTATION_270, dt,
          ads ? gyroSensAds : gyroSens, aspect);
      T6Native.lookDelta(look[0], look[1]);
    }

    @Override
    public void onAccuracyChanged(Sensor s, int acc) {
    }

  };

  /** Lifts the gyro finger once (idempotent). */
  private void gyroLift() {
    // Idempotent; the finger flag is cleared whether or not an UP was sent.
    if (gyroDown) {
      T6Native.touch(2 /* UP */, GYRO_FINGER, gyroX, gyroY);
    }
    gyroDown = false;
  }

  /** Syncs the sensor registration with the toggle (idempotent). Off lifts the finger too. */
  private void gyroRegister(boolean want) {
    // The service and sensor are looked up once; without a gyroscope every later want is ignored.
    if (sensorManager == null) {
      sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
      gyroSensor = sensorManager == null ? null
          : sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    }
    if (want && !gyroRegistered && gyroSensor != null) {
      // Reset before registering so the first new sample is not read as a turn spanning the whole
      // off period.
      gyroLastNs = 0;
      try {
        // 5000 us = 200 Hz.
        gyroRegistered = sensorManager.registerListener(
            gyroListener, gyroSensor, T6Gyro.SAMPLING_PERIOD_US);
      } catch (RuntimeException e) {
        // 200 Hz refused: fall back to the game rate.
        Log.w(TAG, "gyro: 200 Hz refused (" + e.getMessage()
            + "); SENSOR_DELAY_GAME instead");
        // If 200 Hz is refused, the listener is retried at the game rate; if that fails too, gyro
        // stays off.
        try {
          gyroRegistered = sensorManager.registerListener(
              gyroListener, gyroSensor, SensorManager.SENSOR_DELAY_GAME);
        } catch (RuntimeException fallbackException) {
          Log.w(TAG, "gyro: sensor refused (" + fallbackException.getMessage()
              + "); gyroscope off");
          gyroRegistered = false;
        }
      }
      Log.i(TAG, "gyro: " + (gyroRegistered
          ? "on, mode " + gyroMode + ", sens " + gyroSens + " / ads " + gyroSensAds
          : "no gyroscope"));
    } else if (!want && gyroRegistered) {
      sensorManager.unregisterListener(gyroListener);
      gyroRegistered = false;
      gyroLift();
    }
  }

  /** Reads the gyro preferences and re-gates the registration. */
  private void gyroLoadSettings() {
    // Sensitivities are stored as tenths, e.g. 12 -> 1.2x; the registration then follows
    // gyro_enabled.
    gyroOn = T6Ui.getBool(this, "gyro_enabled", false);
    gyroMode = T6Ui.getString(this, "gyro_mode", GYRO_MODE_KEYS[0]);
    gyroSens = T6Ui.getInt(this, "gyro_sens", 10) / 10f;
    gyroSensAds = T6Ui.getInt(this, "gyro_sens_ads", 6) / 10f;
    gyroRegister(gyroOn);
  }

  // ---- Probes ----

  private void startProbe() {
    // Removing before posting keeps a single chain of each runnable; touchTick runs at once, probe
    // after the first interval.
    uiHandler.removeCallbacks(probe);
    uiHandler.postDelayed(probe, PROBE_INTERVAL_MS);
    uiHandler.removeCallbacks(touchTick);
    uiHandler.post(touchTick);
  }

  private void stopProbe() {
    uiHandler.removeCallbacks(probe);
    uiHandler.removeCallbacks(touchTick);
  }

  private void loadConfiguration() {
    if (store == null) {
      store = new T6ConfigStore(new File(getFilesDir(), "t6_config.ini"));
    }
    // The store is created once; the config is re-read on each call.
    config = store.load();
  }

  private void refreshPanel() {
    if (panelRoot == null) {
      return;
    }
    final T6SessionState state = T6SessionState.read();
    // Builds the text from the config, the live session state and the last FPS request; setText
    // skips any label view that is null.
    T6SessionMenu.Snapshot snapshot = T6SessionMenu.snapshot(config, state, lastFps, fpsRequested);
    setText(stateValue, snapshot.session);
    setText(engineValue, snapshot.engine);
    setText(clientValue, snapshot.client);
    setText(folderValue, snapshot.folder);
    setText(fpsValue, snapshot.fps);
    if (fpsRequestedValue != null) {
      // fpsRequestedValue is set to null when the panel is prepared, so this line only applies if
      // a view is assigned to it.
      fpsRequestedValue.setText(lastFps == null ? "" : "cg_drawfps " + fpsRequested);
    }
    if (fpsBadge != null) {
      fpsBadge.setText(perfHudBadge());
    }
  }

  private void setText(TextView view, String value) {
    if (view != null) {
      view.setText(value);
    }
  }

  @Override
  public void onClick(View v) {
    // Dispatches on view id; each item closes the panel before or after its action.
    int id = v.getId();
    if (id == R.id.row_session_exit) {
      leaveSession("item SAIR");
      return;
    }
    if (id == R.id.row_session_fps) {
      showPerfHudChooser();
      return;
    }
    if (id == R.id.row_session_controls) {
      // The controls editor opens over the running game.
      closePanel("item Editar Controles");
      openLayoutOverlay();
      return;
    }
    if (id == R.id.row_session_gyro) {
      // Flips the preference, then re-registers the sensor and repaints the badge; gyroOn reflects
      // the new value in the log.
      T6Ui.setBool(this, "gyro_enabled",
          !T6Ui.getBool(this, "gyro_enabled", false));
      gyroLoadSettings();
      refreshGyroBadge();
      Log.i(TAG, "session menu: gyroscope " + (gyroOn ? "on" : "off"));
      return;
    }
    if (id == R.id.row_session_touch) {
      toggleTouchControls();
      return;
    }
    if (id == R.id.row_session_keyboard) {
      closePanel("item Teclado");
      // closePanel runs first so the keyboard opens over the game rather than the panel.
      T6Native.setTextInput(true);
      Toast.makeText(this, R.string.session_keyboard_opened, Toast.LENGTH_SHORT).show();
      return;
    }
    if (id == R.id.row_session_console) {
      closePanel("item Console");
      openConsole();
      return;
    }
    if (id == R.id.row_session_logs) {
      // Started before closing, so the logs screen opens while the panel slides away.
      startActivity(new Intent(this, LogsV2Activity.class)
          .putExtra("org.rendabex.bo2android.ACCENT", sessionAccent));
      closePanel("item Logs");
      return;
    }
    // A tap on the scrim, outside the frame, closes the panel; taps on the frame are consumed by
    // it.
    if (id == R.id.session_panel_scrim) {
      closePanel("toque fora do painel");
    }
  }

  /** Multi-select dialog: each performance-HUD datapoint is an independent toggle. */
  private void showPerfHudChooser() {
    final String[] keys = {
        "perf_hud_render", "perf_hud_gpui", "perf_hud_cpu",
        "perf_hud_gpu", "perf_hud_ram", "perf_hud_fps"};
    // Index-aligned with keys; each change is saved and applied at once, so the OK button only
    // dismisses the dialog.
    final String[] labels = {"Render", "GPUI (GPU INFO)", "CPU", "GPU", "RAM", "FPS"};
    final boolean[] checked = new boolean[keys.length];
    for (int i = 0; i < keys.length; i++) {
      checked[i] = T6Ui.getBool(this, keys[i], false);
    }
    new AlertDialog.Builder(this)
        .setTitle(R.string.session_action_fps)
        .setMultiChoiceItems(labels, checked, (d, which, on) -> {
          checked[which] = on;
          T6Ui.setBool(this, keys[which], on);
          applyPerfHud();
          refreshPanel();
        })
        .setPositiveButton(android.R.string.ok, null)
        .show();
  }

  /** Badge text: the enabled datapoints, or the "off" label. */
  private String perfHudBadge() {
    // Lists enabled datapoints in fixed order; e.g. CPU and FPS on gives "CPU FPS", and none gives
    // the off label.
    final StringBuilder sb = new StringBuilder();
    if (T6Ui.getBool(this, "perf_hud_render", false)) sb.append("REN ");
    if (T6Ui.getBool(this, "perf_hud_gpui", false)) sb.append("GPUI ");
    if (T6Ui.getBool(this, "perf_hud_cpu", false)) sb.append("CPU ");
    if (T6Ui.getBool(this, "perf_hud_gpu", false)) sb.append("GPU ");
    if (T6Ui.getBool(this, "perf_hud_ram", false)) sb.append("RAM ");
    if (T6Ui.getBool(this, "perf_hud_fps", false)) sb.append("FPS");
    final String s = sb.toString().trim();
    return s.isEmpty() ? getString(R.string.session_hud_badge_off) : s;
  }

  /**
   * Toggles the old FPS HUD: on Vulkan through the engine's cg_drawFPS, on Direct3D 11
   * through DXVK_HUD from the next start.
   */
  private void toggleDxvkHud() {
    boolean current = T6Ui.getBool(this, "show_fps", false);
    boolean next = !current;
    T6Ui.setBool(this, "show_fps", next);
    final boolean vulkan = "vulkan".equals(T6Renderer.selected(getFilesDir()));
    final int message;
    // The Vulkan renderer applies the change at once through the engine; the other renderer only
    // stores the preference, which takes effect at the next start.
    if (vulkan) {
      T6EngineCommand.Result result = T6EngineCommand.setFpsOverlay(next);
      Log.i(TAG, "session menu: FPS HUD " + (next ? "on" : "off")
          + " (Vulkan: cg_drawFPS " + (next ? 1 : 0) + ", engine "
          + (result.applied ? "applied" : "not applied: " + result.reason) + ")");
      // On Vulkan the message says whether the engine applied it now or only the preference was
      // stored.
      message = result.applied ? (next ? R.string.session_hud_on_now : R.string.session_hud_off_now)
          : (next ? R.string.session_hud_on : R.string.session_hud_off);
    } else {
      Log.i(TAG, "session menu: FPS HUD " + (next ? "on" : "off")
          + " (Direct3D 11: DXVK_HUD, from the next start)");
      message = next ? R.string.session_hud_on : R.string.session_hud_off;
    }
    refreshPanel();
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
  }

  /** Toggles the engine's cg_drawfps; the preference is saved only if the engine applied it. */
  private void requestFpsOverlay() {
    // The current state comes from the last request in this session, or from the saved preference
    // before any request.
    final boolean current = fpsRequested.isEmpty()
        ? T6Ui.getBool(this, "show_fps", false)
        : "1".equals(fpsRequested);
    final boolean wanted = !current;
    lastFps = T6EngineCommand.setFpsOverlay(wanted);
    // The preference is saved only on success, but fpsRequested always records the request, so the
    // next tap flips relative to what was asked.
    if (lastFps.applied) {
      T6Ui.setBool(this, "show_fps", wanted);
    }
    fpsRequested = wanted ? "1" : "0";
    refreshPanel();
    logPanelState("item Exibir FPS");
    uiHandler.postDelayed(() -> logRowGeometry("item Exibir FPS"),
        PANEL_ANIMATION_MS);
    Log.i(TAG, "session menu: cg_drawfps badge = "
        + (fpsBadge == null ? "" : fpsBadge.getText()));
    final String answer = T6EngineCommand.describe(lastFps, "cg_drawfps", fpsRequested);
    Log.i(TAG, "session menu: cg_drawfps request -> " + answer);
    Toast.makeText(this,
        lastFps.applied
            ? (wanted ? R.string.session_fps_on : R.string.session_fps_off)
            : R.string.session_fps_not_applied, Toast.LENGTH_SHORT).show();
  }

  /** Logs the panel's state snapshot. */
  private void logPanelState(String when) {
    if (panelRoot == null) {
      return;
    }
    T6SessionState state = T6SessionState.read();
    // Uses the same snapshot as refreshPanel, so the log matches what the panel shows.
    T6SessionMenu.Snapshot snapshot = T6SessionMenu.snapshot(config, state, lastFps, fpsRequested);
    Log.i(TAG, "session menu: " + when + " -> " + snapshot.session);
    Log.i(TAG, "session menu: " + when + " -> " + snapshot.engine);
    Log.i(TAG, "session menu: " + when + " -> " + snapshot.client);
    Log.i(TAG, "session menu: " + when + " -> " + snapshot.folder);
    Log.i(TAG, "session menu: " + when + " -> " + snapshot.fps);
  }

  // ---- View mechanics ----

  private float sheetWidth() {
    final int width = sheet == null ? 0 : sheet.getWidth();
    // Before layout the width is 0, so a 324 dp estimate is used, e.g. 972 px at density 3.
    return width > 0 ? width : 324f * getResources().getDisplayMetrics().density;
  }

}

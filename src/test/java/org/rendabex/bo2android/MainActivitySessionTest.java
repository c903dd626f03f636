/*
 * Starts the game activity with the config path and mode extras and checks its effects through the
 * recorded state of the engine host (T6Native.sessionState), through the t6android log and through
 * Robolectric shadows of the system services. The tests cover engine arguments, the touch overlay
 * and its pad state, the session panel opened by Back, the layout editor with preset import and
 * export, gyro look, rumble, the performance HUD, network callbacks with the Wi-Fi lock, the host
 * status strip, the touch self-test, and hot-plugged gamepads. Time only moves when a helper idles
 * the main looper, so most steps end with idle. Touches are given as fractions of the overlay's
 * size, and the helpers turn them into pixel positions. The engine host keeps its state for the
 * whole JVM, so the @After hook closes a console that a test left open.
 */
package org.rendabex.bo2android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationAttributes;
import android.os.Vibrator;
import android.provider.DocumentsContract;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.android.externalstorage.ExternalStorageProvider;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLControllerManager;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The game session, started the way the launch hands it over (behind the integrity gate). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MainActivitySessionTest {
  /**
   * Passed as the config extra and expected back verbatim in the engine's main arguments.
   */
  private static final String CONFIG = "/data/t6/t6_config.ini";
  /**
   * A fresh temporary folder per test, used as the document root in the preset test.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final Application app = RuntimeEnvironment.getApplication();

  @After
  public void closeConsole() {
    // The engine host stand-in lives for the whole JVM: leave its console closed.
    if ("open".equals(state("console"))) T6Native.sendKey(192);
  }

  @Test
  public void startsTheEngineWithConfigAndMode_withoutExtrasGoesBackToTheLauncher() {
    // Zombies mode, so the arguments have to end with "--mode, zm".
    MainActivity a = start("zm").get();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
    assertTrue(logged("engine main arguments: [--config, " + CONFIG + ", --mode, zm]"));
    assertTrue(logged("loaded libt6host.so"));

    // Without the two extras the activity is only created, and it has to hand over to the launcher
    // and finish at once.
    MainActivity bare = Robolectric.buildActivity(MainActivity.class).create().get();
    Intent next = shadowOf(bare).getNextStartedActivity();
    assertEquals(LauncherV2Activity.class.getName(), next.getComponent().getClassName());
    // The flags must be exactly this pair, with no other flags set.
    assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, next.getFlags());
    assertTrue(bare.isFinishing());
    // What a device checks after onCreate (else SuperNotCalledException): Activity.onCreate ran.
    assertTrue(ReflectionHelpers.<Boolean>getField(bare, "mCalled"));
  }

  @Test
  public void onScreenControlsShowInGameplayAndAPressReachesTheEngine() {
    MainActivity a = start("mp").get();
    View overlay = overlay(a);
    // The overlay is visible in normal gameplay under the default touch mode.
    assertEquals(View.VISIBLE, overlay.getVisibility());
    touch(a, MotionEvent.ACTION_DOWN, 0.93f, 0.62f); // jump = A
    // The pad line changes from "1 0 0 0 0 0 0 0" while the jump button is held and returns to it
    // on release.
    assertEquals("1 4096 0 0 0 0 0 0", state("pad"));
    touch(a, MotionEvent.ACTION_UP, 0.93f, 0.62f);
    assertEquals("1 0 0 0 0 0 0 0", state("pad"));

    // Changing the preference while the game runs has to hide the controls; the idle gives the
    // change time to take effect.
    T6Ui.setString(a, "touch_mode", "off");
    idle(300);
    assertEquals(View.GONE, overlay.getVisibility());
    // Hiding the controls also resets the whole pad line, first field included.
    assertEquals("0 0 0 0 0 0 0 0", state("pad"));
  }

  @Test
  public void backOpensTheSessionPanelAndItsRowsAct() {
    MainActivity a = start("zm").get();
    // The panel and the touch overlay are never visible at the same time.
    back(a);
    assertEquals(View.VISIBLE, a.findViewById(R.id.session_panel_root).getVisibility());
    assertEquals(View.GONE, overlay(a).getVisibility());

    a.findViewById(R.id.session_panel_root).findViewWithTag("row_session_perf").performClick();
    // The performance row sends console commands to the engine; only the end of the recorded
    // commands is checked.
    assertTrue(state("commands").endsWith("r_performanceMode 0;r_performanceLevel 1"));

    // The panel rows are grouped into sections, and a section is chosen by clicking its title.
    clickText(a, a.getString(R.string.v2s_sec_controls));
    a.findViewById(R.id.row_session_touch).performClick();
    assertEquals("off", T6Ui.getString(a, "touch_mode", "auto"));
    a.findViewById(R.id.row_session_gyro).performClick();
    assertTrue(T6Ui.getBool(a, "gyro_enabled", false));

    clickText(a, a.getString(R.string.v2s_sec_tools));
    a.findViewById(R.id.row_session_logs).performClick();
    Intent logs = shadowOf(a).getNextStartedActivity();
    assertEquals(LogsV2Activity.class.getName(), logs.getComponent().getClassName());
    // The logs screen is opened with the panel's accent color as an int extra.
    assertEquals(0xFFE0252E, logs.getIntExtra("org.rendabex.bo2android.ACCENT", 0));
    back(a);
    a.findViewById(R.id.row_session_keyboard).performClick();
    // The keyboard row shows a toast, sets the host's text input to "1", and the panel closes
    // after a short delay.
    assertEquals(a.getString(R.string.session_keyboard_opened), ShadowToast.getTextOfLatestToast());
    assertEquals("1", state("text_input"));
    idle(300);
    assertEquals(View.GONE, a.findViewById(R.id.session_panel_root).getVisibility());
    back(a);
    // The console row opens the engine console; closeConsole closes it again after the test.
    a.findViewById(R.id.row_session_console).performClick();
    assertEquals("open", state("console"));

    back(a);
    clickText(a, a.getString(R.string.v2s_sec_session));
    a.findViewById(R.id.row_session_exit).performClick();
    // The exit row finishes the activity.
    assertTrue(a.isFinishing());
  }

  @Test
  public void layoutEditorOverTheGameExportsAndImportsAPreset() throws Exception {
    // Presets are written to and read from documents in the temporary folder.
    ExternalStorageProvider.root = tmp.getRoot();
    Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
    MainActivity a = start("mp").get();
    back(a);
    clickText(a, a.getString(R.string.v2s_sec_controls));
    a.findViewById(R.id.row_session_controls).performClick();
    assertNotNull(a.findViewById(R.id.controls_root));
    // The controls editor takes the place of the game overlay while it is open.
    assertEquals(View.GONE, overlay(a).getVisibility());

    Uri doc = DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:pad.json");
    preset(a, 5, doc); // export
    String json = new String(Files.readAllBytes(new File(tmp.getRoot(), "pad.json").toPath()));
    // The exported file carries the layout's format marker in its JSON.
    assertTrue(json.contains("\"t6requiem-touch-layout\""));
    preset(a, 4, doc); // import
    assertEquals(a.getString(R.string.controls_imported, a.getString(R.string.controls_preset_android)),
        ShadowToast.getTextOfLatestToast());
    // After an import the touch profile is a "custom:" one.
    assertTrue(T6Ui.touchProfile(a).startsWith("custom:"));

    a.findViewById(R.id.button_controls_save).performClick();
    assertNull(a.findViewById(R.id.controls_root));
    // Saving closes the editor, and the overlay then uses the profile that was just stored.
    assertEquals(T6Ui.touchProfile(a), ((T6TouchOverlay) overlay(a)).getLayout().profile);
  }

  @Test
  public void gyroSamplesReachLookDelta() {
    // Gyro has to be enabled in the preferences before the activity is created.
    T6Ui.setBool(app, "gyro_enabled", true);
    ActivityController<MainActivity> c = controller("mp").create();
    Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
    SensorManager sm = c.get().getSystemService(SensorManager.class);
    // The sensor is added after create and before start, so the SensorManager already knows it
    // when the activity goes on to start and resume.
    shadowOf(sm).addSensor(gyro);
    c.start().postCreate(null).resume().visible();
    idle(300);
    // Only the change in the look value is compared, since the host keeps its state from earlier
    // tests.
    float before = look()[0];
    long t = SystemClock.elapsedRealtimeNanos();
    shadowOf(sm).sendSensorEventToListeners(gyroEvent(gyro, t));
    // The second sample 5 ms after the first gives the time step: 1 rad/s × 0.005 s × 0.25 × 1280
    // px = 1.6 px.
    shadowOf(sm).sendSensorEventToListeners(gyroEvent(gyro, t + 5_000_000L));
    // 1 rad/s for 5 ms at sensitivity 1: 0.25 widths per radian of a 1280 px panel.
    assertEquals(1.6f, Math.abs(look()[0] - before), 0.01f);
  }

  @Test
  public void engineRumbleReachesThePhoneVibrator() {
    MainActivity a = start("mp").get();
    touch(a, MotionEvent.ACTION_DOWN, 0.8f, 0.42f); // shoot = right trigger, which rumbles
    // 40 ms of idle lets the rumble reach the vibrator before its state is read.
    idle(40);
    Vibrator v = a.getSystemService(Vibrator.class);
    assertTrue(shadowOf(v).isVibrating());
    // A 48 ms vibration with media usage is expected while the trigger is held; the release must
    // cancel it.
    assertEquals(48, shadowOf(v).getMilliseconds());
    assertEquals(VibrationAttributes.USAGE_MEDIA,
        ((VibrationAttributes) shadowOf(v).getVibrationAttributesFromLastVibration()).getUsage());
    touch(a, MotionEvent.ACTION_UP, 0.8f, 0.42f);
    idle(40);
    assertTrue(shadowOf(v).isCancelled());
  }

  @Test
  public void performanceHudShowsTheChosenReadings() {
    MainActivity a = start("mp").get();
    back(a);
    clickText(a, a.getString(R.string.v2s_sec_display));
    // Both readings are switched on in the Display section; the HUD text begins with "GPUi " and
    // joins readings with " | ".
    clickText(a, "GPUI");
    clickText(a, "FPS");
    back(a);
    // More than two seconds pass, so the HUD has refreshed at least once before it is read.
    idle(2100);
    TextView hud = (TextView) find(mLayout(a), v -> v instanceof TextView
        && ((TextView) v).getText().toString().startsWith("GPUi "));
    assertEquals("GPUi Stand-in GPU (no rendering) | FPS 1", hud.getText().toString());
    assertEquals(View.VISIBLE, hud.getVisibility());
  }

  @Test
  public void networkHandoffAndWifiLockWhileResumed() {
    ActivityController<MainActivity> c = start("mp");
    ConnectivityManager cm = c.get().getSystemService(ConnectivityManager.class);
    // A network with handle 42 is given to every registered callback, as if the system had handed
    // one over.
    Network net = ShadowNetwork.newInstance(42);
    for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(net);
    // The engine host records the handle of the network it was given.
    assertEquals(String.valueOf(net.getNetworkHandle()), state("network"));
    WifiManager wm = app.getSystemService(WifiManager.class);
    // One Wi-Fi lock is held while the activity is resumed, and none after a pause.
    assertEquals(1, shadowOf(wm).getActiveLockCount());
    c.pause();
    assertEquals(0, shadowOf(wm).getActiveLockCount());
  }

  @Test
  public void hostStatusStripWithDebugOverlay() throws Exception {
    // The marker file has to exist before start for the status strip to be shown.
    assertTrue(new File(app.getFilesDir(), "debug_overlay").createNewFile());
    MainActivity a = start("mp").get();
    TextView strip = a.findViewById(R.id.host_status);
    String text = strip.getText().toString();
    assertTrue(text, text.startsWith("Host gráfico ativo · "));
    assertTrue(text, text.endsWith(" · motor do jogo: em execução (o FPS na tela é o contador do "
        + "próprio motor) · Voltar abre o menu do T6-Recomp"));
    back(a);
    // Opening the panel with Back hides the strip.
    assertEquals(View.GONE, strip.getVisibility());
  }

  @Test
  public void touchSelfTestRunsOnceFromItsRequestFile() throws Exception {
    // The request file is only created after start, so it is the running game that picks it up.
    start("mp");
    // Put there during gameplay (as through adb); the next tick takes it.
    File request = new File(app.getFilesDir(), "touch_selftest.request");
    assertTrue(request.createNewFile());
    // Twelve seconds of idle leave time for the check to find the file and for the self-test to
    // finish.
    idle(12_000);
    assertFalse(request.exists());
    assertTrue(logged("touch selftest: done"));
    // The request file is deleted after the run, and the self-test leaves no finger down in the
    // host.
    assertEquals("0", state("fingers"));
  }

  @Test
  public void aPadInAutoModeHidesTheControlsUntilATouchOrItsUnplug() {
    MainActivity a = start("mp").get();
    View overlay = overlay(a);
    // Device 77 is plugged in as a gamepad and then sends a key, which registers it with the SDL
    // joystick handler.
    plug(a, 77, true);
    padKey(a, 77, KeyEvent.KEYCODE_BUTTON_A);
    assertTrue(SDLControllerManager.mJoystickHandler.devices.contains(77));
    assertEquals(View.GONE, overlay.getVisibility());
    back(a);
    clickText(a, a.getString(R.string.v2s_sec_controls));
    // The Controls section shows the badge that says the pad hid the touch controls.
    assertEquals(a.getString(R.string.session_touch_auto_pad),
        ((TextView) a.findViewById(R.id.session_touch_badge)).getText().toString());
    back(a);
    // A touch anywhere brings the controls back, a pad key hides them again, and unplugging the
    // pad shows them once more.
    touch(a, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
    touch(a, MotionEvent.ACTION_UP, 0.5f, 0.5f);
    idle(300);
    assertEquals(View.VISIBLE, overlay.getVisibility());
    padKey(a, 77, KeyEvent.KEYCODE_BUTTON_A);
    assertEquals(View.GONE, overlay.getVisibility());
    plug(a, 77, false);
    assertEquals(View.VISIBLE, overlay.getVisibility());
  }

  @Test
  public void aControllersBackGoesToSdlAndThePhonesOpensThePanel() {
    MainActivity a = start("zm").get();
    plug(a, 78, true);
    // A Back key from the pad goes to SDL and leaves the panel closed; the phone's own Back opens
    // it.
    padKey(a, 78, KeyEvent.KEYCODE_BACK);
    assertEquals(View.GONE, a.findViewById(R.id.session_panel_root).getVisibility());
    back(a);
    assertEquals(View.VISIBLE, a.findViewById(R.id.session_panel_root).getVisibility());
  }

  @Test
  public void twoFingersOnASlotButtonLetItsKeyGoWhenThePanelOpens() {
    MainActivity a = start("mp").get();
    touch(a, MotionEvent.ACTION_DOWN, 0.7f, 0.32f); // alt fire = slot 5, key '5'
    secondFinger(a, 0.7f, 0.32f);
    // keys_down is a comma-separated list of key codes, and 53 is the code of '5'.
    assertTrue(Arrays.asList(state("keys_down").split(",")).contains("53"));
    back(a);
    // Opening the panel releases the slot key even though two fingers still hold the button.
    assertFalse(Arrays.asList(state("keys_down").split(",")).contains("53"));
  }

  @Test
  public void theControlsTakenOffAndBackLetAToggledLeanGoAndSendThePadAgain() {
    MainActivity a = start("mp").get();
    touch(a, MotionEvent.ACTION_DOWN, 0.06f, 0.22f); // lean left, toggled on
    touch(a, MotionEvent.ACTION_UP, 0.06f, 0.22f);
    // The toggled lean sends its bind to the host on release.
    assertEquals(String.valueOf(T6TouchLayout.BIND_LEANLEFT1), state("bind"));
    View o = overlay(a);
    ViewGroup parent = (ViewGroup) o.getParent();
    int at = parent.indexOfChild(o);
    parent.removeViewAt(at);
    // Detaching the overlay lets the toggled lean go, which the host records as the next bind
    // value.
    assertEquals(String.valueOf(T6TouchLayout.BIND_LEANLEFT1 + 1), state("bind"));
    parent.addView(o, at);
    idle(300);
    // Once the overlay is attached again, the pad line is sent after a short idle.
    assertEquals("1 0 0 0 0 0 0 0", state("pad"));
  }

  // ---- helpers ----

  /** MainActivity with the extras V2Launch hands it, not yet created. */
  static ActivityController<MainActivity> controller(String mode) {
    // Static so that LogsV2ActivityTest can also start sessions through it.
    Application app = RuntimeEnvironment.getApplication();
    return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
        .putExtra(MainActivity.EXTRA_CONFIG_PATH, CONFIG).putExtra(MainActivity.EXTRA_MODE, mode));
  }

  private ActivityController<MainActivity> start(String mode) {
    // setup() runs create, start, postCreate, resume and visible; the idle then lets the work
    // posted during start-up run.
    ActivityController<MainActivity> c = controller(mode).setup();
    idle(300);
    return c;
  }

  private static void idle(long ms) {
    // Moves the main looper's clock forward by ms and runs every task that falls due in that span.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** One line of the engine host's recorded state. */
  static String state(String key) {
    // The host state is a set of "key=value" lines; the first line whose name matches exactly
    // gives the value, so "pad=1 0 0 0 0 0 0 0" yields "1 0 0 0 0 0 0 0", and a key that is absent
    // yields null.
    for (String line : T6Native.sessionState().split("\n")) {
      if (line.startsWith(key + "=")) return line.substring(key.length() + 1);
    }
    return null;
  }

  private static float[] look() {
    // The look line holds two space-separated floats, x and then y.
    String[] xy = state("look").split(" ");
    return new float[] {Float.parseFloat(xy[0]), Float.parseFloat(xy[1])};
  }

  private static boolean logged(String text) {
    // Only messages under the t6android tag count, and each must match the text exactly.
    return ShadowLog.getLogsForTag("t6android").stream().anyMatch(l -> l.msg.equals(text));
  }

  private static ViewGroup mLayout(Activity a) {
    // The activity's own layout is the first child of the content frame.
    return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
  }

  private static View overlay(Activity a) {
    return find(mLayout(a), v -> v instanceof T6TouchOverlay);
  }

  private static View find(View v, java.util.function.Predicate<View> p) {
    // Depth-first search that tests the parent before its children and returns the first hit, or
    // null.
    if (p.test(v)) return v;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View hit = find(((ViewGroup) v).getChildAt(i), p);
        if (hit != null) return hit;
      }
    }
    return null;
  }

  /** Clicks the nearest clickable holder of a shown text. */
  private static void clickText(Activity a, String text) {
    // Matches visible TextViews whose whole text equals the given text, ignoring case.
    View v = find(a.getWindow().getDecorView(), x -> x instanceof TextView && x.isShown()
        && text.equalsIgnoreCase(((TextView) x).getText().toString()));
    while (!v.isClickable()) v = (View) v.getParent();
    v.performClick();
    idle(300);
  }

  private static void back(Activity a) {
    // Back is sent through the activity as a down and an up key event, as a device sends it.
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    idle(300);
  }

  /**
   * The system plugs a pad in (reports the device ids and generations, then the device) or out. Its
   * list always starts with the virtual keyboard (-1), which the removal pass never visits.
   */
  private static void plug(Activity a, int id, boolean in) {
    // The device list is passed as pairs of id and generation: plugging in reports {-1, 1, id, 1},
    // unplugging reports only the keyboard pair.
    ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(), "onInputDevicesChanged",
        ClassParameter.from(int[].class, in ? new int[] {-1, 1, id, 1} : new int[] {-1, 1}));
    if (in) {
      // The shadow also has to return the device itself, so that lookups by id find a gamepad with
      // its sources set.
      shadowOf(a.getSystemService(InputManager.class)).addInputDevice(new InputDevice.Builder()
          .setId(id).setName("Pad").setGeneration(1)
          .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
    }
    idle(300);
  }

  /** A press and release of a pad's key, as the pad sends it. */
  private static void padKey(Activity a, int id, int key) {
    for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
      // The KeyEvent carries the pad's device id and gamepad source, so the activity can tell it
      // apart from the phone's own keys.
      a.dispatchKeyEvent(new KeyEvent(0, 0, action, key, 0, 0, id, 0, 0, InputDevice.SOURCE_GAMEPAD));
    }
    idle(300);
  }

  /** A finger on the game screen at fractions of the overlay. */
  private static void touch(Activity a, int action, float fx, float fy) {
    View o = overlay(a);
    int[] at = new int[2];
    // The fractions are taken of the overlay's size and offset by its position in the window; for
    // an overlay at x 0 that is 1000 px wide, fx 0.93 lands at x 930.
    o.getLocationInWindow(at);
    long now = SystemClock.uptimeMillis();
    MotionEvent e = MotionEvent.obtain(now, now, action,
        at[0] + fx * o.getWidth(), at[1] + fy * o.getHeight(), 0);
    e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
    // The event is sent through the activity, so it passes through the whole view tree as a real
    // touch would.
    a.dispatchTouchEvent(e);
    e.recycle();
  }

  /** A second finger (pointer 1) lands at fractions of the overlay while the first stays there. */
  private static void secondFinger(Activity a, float fx, float fy) {
    View o = overlay(a);
    MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
    MotionEvent.PointerCoords[] xy = new MotionEvent.PointerCoords[2];
    // Both pointers sit at the same spot; the coordinates are relative to the overlay, because the
    // event is sent to the overlay directly and not through the window.
    for (int i = 0; i < 2; i++) {
      ids[i] = new MotionEvent.PointerProperties();
      ids[i].id = i;
      xy[i] = new MotionEvent.PointerCoords();
      xy[i].x = fx * o.getWidth();
      xy[i].y = fy * o.getHeight();
    }
    long now = SystemClock.uptimeMillis();
    // ACTION_POINTER_DOWN with pointer index 1 shifted into the action bits, two pointers and the
    // touchscreen source.
    MotionEvent e = MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN
        | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, ids, xy, 0, 0, 1, 1, 0, 0,
        InputDevice.SOURCE_TOUCHSCREEN, 0);
    o.dispatchTouchEvent(e);
    e.recycle();
  }

  /** Picks a presets-menu entry, then answers the document picker with {@code doc}. */
  private static void preset(Activity a, int item, Uri doc) {
    a.findViewById(R.id.button_controls_presets).performClick();
    // The item indexes are positions in the presets dialog's list.
    shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
    Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
    // The picker is answered with OK and the given document, as if the user had chosen it.
    shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(doc));
  }

  private static android.hardware.SensorEvent gyroEvent(Sensor gyro, long ns) {
    // A rotation rate of 1 on the first axis and 0 on the other two.
    return SensorEventBuilder.newBuilder().setSensor(gyro).setTimestamp(ns)
        .setValues(new float[] {1f, 0f, 0f}).build();
  }
}

/*
 * Unit checks of small decisions made during a game session, each test aimed at one class. They
 * cover when back toggles the in-game panel, how engine command replies are parsed and described,
 * when gyro aiming is active and the sign of its delta, and vibration amplitude from a packed
 * motor value. They also cover the stored performance level against the game's own file, and when
 * touch controls show in auto mode.
 */
package org.rendabex.bo2android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules beneath the game session. */
@RunWith(RobolectricTestRunner.class)
public class T6SessionRulesTest {

  @Test
  public void sessionMenuBack_keyboardTogglesThePanel_padBackAndFallbacksDoNot() {
    // Key code 4 is Android's BACK key, and 0x101 is the keyboard input source. 1024 in the last
    // argument is the fallback key flag, which stops even the keyboard case.
    assertTrue(T6SessionMenu.isPanelBack(4, 0x101, 0)); // keyboard
    assertFalse(T6SessionMenu.isPanelBack(4, 0x401, 0)); // gamepad
    assertFalse(T6SessionMenu.isPanelBack(4, 0x01000010, 0)); // joystick
    assertFalse(T6SessionMenu.isPanelBack(4, 0x101, 1024)); // fallback
    assertFalse(T6SessionMenu.isBackPress(4, 0));
    assertTrue(T6SessionMenu.isBackPress(4, 1));

    T6SessionMenu menu = new T6SessionMenu();
    // With the panel closed, the argument decides between opening it and leaving the session.
    assertEquals(T6SessionMenu.BackAction.LEAVE_SESSION, menu.onBack(false));
    assertEquals(T6SessionMenu.BackAction.OPEN_PANEL, menu.onBack(true));
    // An open panel always closes, even once the host has stopped.
    assertEquals(T6SessionMenu.BackAction.CLOSE_PANEL, menu.onBack(false));
    assertFalse(menu.isVisible());
  }

  @Test
  public void engineCommand_appliedOnlyWhenAccepted_blankIsUnanswered() {
    // The negative pending value -3 reads back as 0.
    T6EngineCommand.Result r = T6EngineCommand.parse("accepted=true\napplied=true\npending=-3\n");
    assertTrue(r.answered && r.applied);
    assertEquals(0, r.pending);
    assertEquals("cg_drawfps 1 — aplicado pelo motor", T6EngineCommand.describe(r, "cg_drawfps", "1"));
    // Only lower-case true counts. With accepted=TRUE, applied stays false even though its line
    // says true, because applied is only kept when accepted.
    r = T6EngineCommand.parse("accepted=TRUE\napplied=true");
    assertTrue(r.answered);
    assertFalse(r.accepted || r.applied);
    // Accepted but not applied: describe adds the not-applied note and puts the reason on its own
    // line.
    r = T6EngineCommand.parse("accepted=true\napplied=false\nreason=queued");
    assertEquals("cg_drawfps 0 — NÃO aplicado ao motor (aguardando o motor)\nqueued",
        T6EngineCommand.describe(r, "cg_drawfps", "0"));
    assertFalse(T6EngineCommand.parse("  \n").answered);
    // Through the engine host: a refused dvar keeps its reason.
    r = T6EngineCommand.requestDvar("bad name", "1");
    assertFalse(r.accepted);
    assertEquals("invalid dvar name or value", r.reason);
  }

  @Test
  public void gyro_gatedByTheSettingMatchMenusAndMode_signFollowsRotation() {
    // With the first two flags true and the third false: always ignores the last flag, aim needs
    // it true, noaim is off when it is true, and a null mode acts like always.
    assertTrue(T6Gyro.active(true, true, false, "always", false));
    assertFalse(T6Gyro.active(false, true, false, "always", false));
    assertFalse(T6Gyro.active(true, false, false, "always", true));
    assertFalse(T6Gyro.active(true, true, true, "always", true));
    assertTrue(T6Gyro.active(true, true, false, "aim", true));
    assertFalse(T6Gyro.active(true, true, false, "aim", false));
    assertFalse(T6Gyro.active(true, true, false, "noaim", true));
    assertTrue(T6Gyro.active(true, true, false, null, false));
    // Setting the third argument flips the sign of both components.
    assertArrayEquals(new float[] {-0.00125f, 0.0025f}, T6Gyro.delta(1f, 1f, false, 0.005f, 1f, 2f), 1e-7f);
    assertArrayEquals(new float[] {0.00125f, -0.0025f}, T6Gyro.delta(1f, 1f, true, 0.005f, 1f, 2f), 1e-7f);
  }

  @Test
  public void vibration_strongerMotorsTopByte_weakStillVibrates() {
    // The result is the value's top byte (0x12340080 gives 0x12). A value with a zero top byte but
    // nonzero low bits still gives 1, and only 0 gives 0.
    assertEquals(0, T6Vibration.amplitude(0));
    assertEquals(0x12, T6Vibration.amplitude(0x12340080));
    assertEquals(1, T6Vibration.amplitude(0x000000FF));
    assertEquals(255, T6Vibration.amplitude(0xFFFF0000));
  }

  @Test
  public void perfLevel_migratesStoresAndYieldsToANewerGameChoice() throws Exception {
    Context c = RuntimeEnvironment.getApplication();
    // With nothing stored, the level is OFF.
    assertEquals(T6PerfLevel.OFF, T6PerfLevel.get(c));
    // A stored 2 under schema 1 reads as ULTRA, and set(9) afterwards still leaves get answering
    // ULTRA.
    T6Ui.setInt(c, T6PerfLevel.KEY_LEVEL, 2);
    T6Ui.setInt(c, T6PerfLevel.KEY_SCHEMA, 1);
    assertEquals(T6PerfLevel.ULTRA, T6PerfLevel.get(c)); // old schema's 2
    T6PerfLevel.set(c, 9);
    assertEquals(T6PerfLevel.ULTRA, T6PerfLevel.get(c));
    T6PerfLevel.set(c, T6PerfLevel.NORMAL);
    assertArrayEquals(new String[] {"r_performanceMode 0", "r_performanceLevel 1"}, T6PerfLevel.commands(1));

    File game = Files.createTempDirectory("game").toFile();
    // get finds the game folder through game_dir_path in t6_config.ini and reads GAME_FILE inside
    // it. The leading space and the newline in " 2\n" are tolerated.
    Files.write(new File(c.getFilesDir(), "t6_config.ini").toPath(),
        ("game_dir_path=" + game + "\n").getBytes());
    File level = new File(game, T6PerfLevel.GAME_FILE);
    level.getParentFile().mkdirs();
    Files.write(level.toPath(), " 2\n".getBytes());
    // The game file's level wins only when its modification time is newer than the app's stored
    // choice. A minute older leaves NORMAL, and a minute newer makes its 2 read as PERFORMANCE.
    level.setLastModified(System.currentTimeMillis() - 60_000); // older than the choice
    assertEquals(T6PerfLevel.NORMAL, T6PerfLevel.get(c));
    level.setLastModified(System.currentTimeMillis() + 60_000);
    assertEquals(T6PerfLevel.PERFORMANCE, T6PerfLevel.get(c));
    // 4 is outside the game's levels and parses to -1.
    assertEquals(-1, T6PerfLevel.parseGameLevel("4"));
  }

  @Test
  public void touchAuto_padHidesTouchTakesOverPadTakesBack() {
    T6TouchAuto auto = new T6TouchAuto();
    // show(mode, in play, pads): in auto, touch shows only while in play with no pad connected.
    assertTrue(auto.show("auto", true, 0));
    assertFalse(auto.show("auto", false, 0)); // not in play
    assertFalse(auto.show("auto", true, 1));
    // The first touch with a pad present returns true and brings touch back, and a second touch
    // returns false. Pad input then hides it again.
    assertTrue(auto.onScreenTouch("auto", true, 1));
    assertFalse(auto.onScreenTouch("auto", true, 1)); // only the first touch
    assertTrue(auto.show("auto", true, 1));
    assertTrue(auto.onPadInput());
    assertFalse(auto.show("auto", true, 1));
    auto.onScreenTouch("auto", true, 1);
    assertFalse(auto.show("auto", true, 2)); // a newly connected pad takes over again
    // on shows even with pads, and off hides even with none.
    assertTrue(auto.show("on", true, 2));
    assertFalse(auto.show("off", true, 0));
  }
}

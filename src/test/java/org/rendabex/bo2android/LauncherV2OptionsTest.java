/*
 * Walks through the launcher's options menu section by section under Robolectric, using the shared
 * LauncherV2Host helpers to start the activity, find texts and click them. Before each test, the
 * helpers reset shared static state, start the launcher through its intro and open the menu on
 * Graphics. Each test clicks rows, chips, switches and dialog items, then checks what they wrote
 * to the app's stores and preferences, which toasts they showed, or which activity intents they
 * started. Values from the system side, such as picker results and seek bar changes, are injected
 * through the Robolectric shadows.
 */
package org.rendabex.bo2android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.rendabex.bo2android.LauncherV2Host.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.SeekBar;

import com.android.externalstorage.ExternalStorageProvider;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The options menu of the launcher, section by section (the MENU bar opens it on Graphics). */
@RunWith(RobolectricTestRunner.class)
public class LauncherV2OptionsTest {
    private ActivityController<LauncherV2Activity> launcher;
    private LauncherV2Activity a;

    @Before
    public void openMenu() {
        // Clears the static state before starting: the music player, the list of opened media and
        // the storage provider root.
        setUp();
        // start() gives the intro its surface and idles three seconds so that the main screen is
        // showing.
        launcher = start();
        a = launcher.get();
        click(a, caps(R.string.v2_menu));
    }

    private static void press(int button) {
        // Presses a button of the latest AlertDialog and idles 100 ms so that the work posted by
        // the press runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle(100);
    }

    private Intent started() {
        // Each call takes the next started intent off the queue, so calls must follow the order in
        // which activities were started.
        return shadowOf(a).getNextStartedActivity();
    }

    /** Side items open their sections; a sub-page's back arrow returns to its section; MENU closes. */
    @Test
    public void sectionsOpenFromTheSideListAndSubPagesStepBack() {
        // The side item and the section header both show in capitals.
        assertTrue(texts(screen(a)).containsAll(Arrays.asList(
                caps(R.string.v2_sec_graphics), caps(R.string.v2_hdr_graphics))));
        int[][] sections = {{R.string.v2_sec_settings, R.string.v2_hdr_settings},
                {R.string.v2_sec_language, R.string.v2_hdr_language}, {R.string.v2_sec_about, R.string.v2_hdr_about},
                {R.string.v2_sec_controls, R.string.v2_hdr_controls}};
        for (int[] section : sections) {
            click(a, s(section[0]));
            assertTrue(texts(screen(a)).containsAll(Arrays.asList(
                    s(section[0]).toUpperCase(), s(section[1]).toUpperCase())));
        }
        click(a, s(R.string.v2_layout_title));
        assertTrue(texts(screen(a)).contains(caps(R.string.v2_hdr_layout)));
        // The sub-page's back arrow returns to Controls, the section that opened it.
        click(a, "‹");
        assertTrue(texts(screen(a)).contains(caps(R.string.v2_hdr_controls)));
        // MENU closes the menu again, bringing back the main screen with its mode and version
        // texts.
        click(a, caps(R.string.v2_menu));
        assertTrue(texts(screen(a)).containsAll(Arrays.asList(caps(R.string.v2_mode_mp), "BETA 2.4.1")));
    }

    /** Renderer, resolution, DXVK, performance level, driver import/select/remove, TU_DEBUG, HUD. */
    @Test
    public void graphicsSectionWritesItsChoices() throws Exception {
        File files = a.getFilesDir();
        assertEquals("vulkan", T6Renderer.selected(files));
        String legacy = s(R.string.settings_dxvk_bundled, "1.9.2");
        // The bundled DXVK entry is disabled while the Vulkan renderer is selected; after
        // switching to DX11 it can be clicked.
        assertFalse(text(screen(a), legacy).isEnabled());
        click(a, s(R.string.v2_render_dx11));
        assertEquals("dx11", T6Renderer.selected(files));
        assertEquals(s(R.string.settings_renderer_restart), ShadowToast.getTextOfLatestToast());
        // The resolution is stored with an "x" in place of the "×" the chip shows.
        click(a, "1920×1080");
        assertEquals("1920x1080", T6Ui.getString(a, "resolution", ""));
        click(a, legacy);
        assertEquals(T6DxvkStore.BUNDLED_ID, new T6DxvkStore(files).selected());
        click(a, "Performance");
        assertEquals(2, T6PerfLevel.get(a));

        click(a, caps(R.string.driver_action_import));
        Intent pick = started();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(driverZip()));
        // The import runs in the background, so the test waits for its log line before selecting
        // the driver.
        until(() -> logged("driver imported"), "no import");
        click(a, s(R.string.driver_row_select));
        T6DriverStore drivers = new T6DriverStore(files);
        // The stored driver id begins with "turnip-test", which is the package's name in lowercase
        // with a hyphen.
        assertTrue(drivers.selected().startsWith("turnip-test"));
        click(a, "sysmem");
        click(a, "nolrz");
        // The TU_DEBUG flags are written in click order, joined by commas; Auto then removes the
        // options file.
        assertEquals("TU_DEBUG=sysmem,nolrz\n", read(new File(files, "vulkan_driver_options.cfg")));
        click(a, s(R.string.settings_tu_debug_auto));
        assertFalse(new File(files, "vulkan_driver_options.cfg").exists());
        click(a, s(R.string.driver_row_remove));
        // Removing a driver asks for confirmation first; the positive button removes it.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(drivers.list().isEmpty());

        click(a, "CPU");
        // Turning on the CPU item of the HUD also sets the migrated flag and turns the old FPS
        // switch off.
        assertTrue(T6Ui.getBool(a, "perf_hud_cpu", false));
        assertTrue(T6Ui.getBool(a, "perf_hud_migrated", false));
        assertFalse(T6Ui.getBool(a, "show_fps", true));
    }

    /** A driver package: meta.json naming an AArch64 shared library. */
    private static Uri driverZip() throws Exception {
        // Writes the zip next to the game folder on shared storage, the folder that the
        // "primary:turnip.zip" document id points to.
        OldScreens.zip(new File(gameDir().getParentFile(), "turnip.zip"),
                "meta.json", "{\"schemaVersion\": 1, \"name\": \"Turnip Test\", \"driverVersion\": \"v24\","
                        + " \"libraryName\": \"libvulkan_freedreno.so\"}",
                "libvulkan_freedreno.so", OldScreens.arm64());
        return DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:turnip.zip");
    }

    /** The env page adds a variable, refuses a bad name, saves, and asks before dropping edits. */
    @Test
    public void envPageValidatesAndSavesVariables() {
        click(a, caps(R.string.v2_open));
        click(a, caps(R.string.env_add));
        EditText name = hinted(s(R.string.env_name_hint)), value = hinted(s(R.string.env_value_hint));
        // "1BAD" is refused with the syntax message and nothing is saved; the same value is then
        // saved under a valid name.
        name.setText("1BAD");
        value.setText("fps");
        click(a, caps(R.string.env_save));
        assertEquals(s(R.string.env_invalid, "1BAD", s(R.string.env_problem_syntax)),
                ShadowToast.getTextOfLatestToast());
        name.setText("DXVK_HUD");
        click(a, caps(R.string.env_save));
        assertEquals(s(R.string.env_saved), ShadowToast.getTextOfLatestToast());
        List<T6EnvVars.Var> saved = T6EnvVars.load(a.getFilesDir());
        // The first saved variable is the one just entered.
        assertEquals("DXVK_HUD=fps", saved.get(0).name + "=" + saved.get(0).value);
        click(a, caps(R.string.env_add));
        click(a, "‹");
        AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s(R.string.env_leave_unsaved), shadowOf(leave).getMessage().toString());
        // The negative button leaves the page and drops the unsaved row, so only one variable is
        // stored.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(texts(screen(a)).contains(caps(R.string.v2_hdr_graphics)));
        assertEquals(1, T6EnvVars.load(a.getFilesDir()).size());
    }

    private EditText hinted(String hint) {
        // contentEquals is used because getHint returns a CharSequence, not a String.
        return find(screen(a), EditText.class, field -> hint.contentEquals(field.getHint()));
    }

    /** Folder pick and check, permissions, logs (with the accent), switches and device info. */
    @Test
    public void settingsSectionPicksTheFolderAndOpensWhatItLists() throws Exception {
        // This click closes the menu that openMenu opened, because pickFolder clicks MENU itself
        // to open it again.
        click(a, caps(R.string.v2_menu));
        Uri tree = gameFolder();
        pickFolder(a, tree);
        T6Config config = a.launch.config();
        assertEquals(tree.toString(), config.gameDirUri);
        assertEquals(gameDir().getAbsolutePath(), config.gameDirPath);
        // Both modes' data is there; which one to check waits for a mode.
        assertEquals("WARN", config.gameDirState);
        // The detail text is checked in the language that the launcher shows it in.
        assertTrue(config.gameDirDetail.startsWith("Dados reconhecidos e 2 fastfiles visíveis"));
        // The folder row shows the folder's name and its full path on two lines.
        assertTrue(texts(screen(a)).contains("T6\n" + gameDir().getAbsolutePath()));

        click(a, s(R.string.v2_permissions));
        // The permissions row requests microphone access and then opens the all-files access
        // settings, which are two separate effects of one click.
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started().getAction());
        click(a, s(R.string.v2_logs));
        Intent logs = started();
        assertEquals(LogsV2Activity.class.getName(), logs.getComponent().getClassName());
        // The logs screen gets the launcher's accent colour through the intent extra.
        assertEquals(a.theme.accent(), logs.getIntExtra(V2Theme.EXTRA_ACCENT, 0));

        click(a, s(R.string.v2_low_latency));
        click(a, s(R.string.v2_vibration));
        // Both switches start on, so one click turns each of them off.
        assertFalse(T6Ui.getBool(a, "wifi_low_latency", true));
        assertFalse(T6Ui.getBool(a, "vibration", true));
        // The device info loads in the background; the rows are read only once the loading text is
        // gone.
        until(() -> !texts(screen(a)).contains(s(R.string.v2_loading)), "no device info");
        List<String> shown = texts(screen(a));
        for (String row : new String[] {"CPU", "GPU", "RAM", s(R.string.v2_vulkan_version)}) {
            // lastIndexOf takes the row label's last occurrence, and the text that follows it is
            // its value, which must not be empty.
            assertFalse(shown.get(shown.lastIndexOf(row) + 1).isEmpty());
        }
    }

    /** The pad tester (with the accent), sprint, aim, aim-fire and gyro. */
    @Test
    public void controlsSectionOpensThePadTesterAndWritesItsSwitches() {
        click(a, s(R.string.v2_sec_controls));
        click(a, s(R.string.v2_ext_pad));
        Intent pad = started();
        assertEquals(GamepadTesterActivity.class.getName(), pad.getComponent().getClassName());
        assertEquals(a.theme.accent(), pad.getIntExtra(V2Theme.EXTRA_ACCENT, 0));
        click(a, s(R.string.v2_auto_sprint));
        click(a, s(R.string.v2_free_aim));
        assertFalse(T6Ui.getBool(a, "touch_stick_sprint", true));
        assertFalse(T6Ui.getBool(a, "touch_aim_drag", true));
        click(a, s(R.string.v2_sprint_limit));
        assertTrue(T6Ui.getBool(a, V2Options.KEY_SPRINT_LIMIT_ON, false));
        SeekBar limit = find(screen(a), SeekBar.class);
        // Sends the change as if from the user; a progress of 20 is stored as the threshold "70".
        shadowOf(limit).getOnSeekBarChangeListener().onProgressChanged(limit, 20, true);
        assertEquals("70", T6Ui.getString(a, "touch_sprint_threshold", ""));
        click(a, s(R.string.v2_aim_fire));
        // One click on aim-fire turns on both the aim-fire preference and its smart variant.
        assertTrue(T6Ui.getBool(a, "touch_ads_fire", false) && T6Ui.getBool(a, "touch_ads_fire_smart", false));
        click(a, s(R.string.v2_gyro_enable));
        assertTrue(T6Ui.getBool(a, "gyro_enabled", false));
        click(a, s(R.string.v2_gyro_sens));
        // The item at index 7 of the sensitivity list stores 20.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(7);
        assertEquals(20, T6Ui.getInt(a, "gyro_sens", 0));
        click(a, s(R.string.v2_gyro_mode));
        // The item at index 1 of the mode list stores "aim".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("aim", T6Ui.getString(a, "gyro_mode", ""));
    }

    /** The layout page picks a profile, opens the editor and sets the touch mode. */
    @Test
    public void layoutPagePicksProfileEditorAndTouchMode() {
        click(a, s(R.string.v2_sec_controls));
        click(a, s(R.string.v2_layout_title));
        click(a, s(R.string.touch_profile_x360));
        assertEquals("x360", T6Ui.touchProfile(a));
        click(a, caps(R.string.v2_layout_editor));
        assertEquals(TouchControlsActivity.class.getName(), started().getComponent().getClassName());
        click(a, s(R.string.touch_mode_on));
        assertEquals("on", T6Ui.getString(a, "touch_mode", ""));
        click(a, s(R.string.settings_touch_toggle_lean));
        // The lean toggle starts on, so this click turns it off.
        assertFalse(T6Ui.getBool(a, "touch_toggle_lean", true));
    }

    /** A language row stores the language and recreates the launcher in it. */
    @Test
    public void languageRowSwitchesTheLanguage() {
        click(a, s(R.string.v2_sec_language));
        click(a, s(R.string.language_pt_br));
        assertEquals("pt-BR", T6Ui.getString(a, "language", ""));
        // Choosing a language recreates the activity, so the controller now holds a new instance.
        LauncherV2Activity again = launcher.get();
        assertTrue(again != a);
        // The new instance's resources use the chosen locale.
        assertEquals("pt-BR", again.getResources().getConfiguration().getLocales().get(0).toLanguageTag());
    }

    /** The About links open in the browser. */
    @Test
    public void aboutLinksOpenTheirPages() {
        click(a, s(R.string.v2_sec_about));
        String[][] links = {{s(R.string.v2_discord), "https://chat-invite.example/"},
                {s(R.string.v2_youtube), "https://video-channel.example/"},
                {s(R.string.v2_gh_android), "https://android-port.example/releases"},
                {s(R.string.v2_gh_switch), "https://switch-port.example/"}};
        for (String[] link : links) {
            click(a, link[0]);
            // Each link click starts one VIEW intent, which the test takes off the queue before
            // clicking the next link.
            Intent view = started();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link[1], view.getDataString());
        }
    }
}

/*
 * Exercises the settings screen row by row and checks where each choice lands: files in the app's
 * files dir or the game folder, t6_config.ini, or keys read back through T6Ui. Each test opens its
 * own activity. pick answers the captured open-document-tree request with an external-storage tree
 * URI, so the screen resolves the folder as it would after the system picker. The look-and-control
 * test keeps its controller, because theme and language changes recreate the page and the activity
 * has to be fetched again.
 */
package org.rendabex.bo2android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.rendabex.bo2android.LauncherV2Host.s;
import static org.rendabex.bo2android.LauncherV2Host.read;
import static org.rendabex.bo2android.OldScreens.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.android.externalstorage.ExternalStorageProvider;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * setup takes the activity through create, start, resume and visible, so rows are laid out and
     * clickable.
     */
    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * The id must name a TextView or a subclass, because the view is cast before its text is read.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The system folder picker answering with a folder of the storage provider stand-in. */
    private static void pick(SettingsActivity a, String documentId) {
        a.findViewById(R.id.button_pick_folder).performClick();
        // The folder button must have started an activity for result. Reading it here takes it
        // from the shadow's queue.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        // A document id such as primary:T6 becomes a tree URI with the colon encoded as %3A, which
        // is the form the config stores.
        Uri tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, documentId);
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    }

    /** Folder pick through the provider, player name into playername.txt, carried to a new folder. */
    @Test
    public void picksTheFolderAndSavesThePlayerName() throws Exception {
        // Registering the provider lets the screen resolve the picked tree URI to a file path.
        // gameFolder clears the provider's root, which an earlier test may have left set.
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        File folder = gameFolder();
        SettingsActivity a = open();
        assertEquals(s(R.string.folder_none), text(a, R.id.text_folder_value));
        pick(a, "primary:T6");
        String config = read(new File(a.getFilesDir(), "t6_config.ini"));
        assertTrue(config, config.contains("game_dir_path=" + folder + "\n"));
        assertTrue(config, config.contains("game_dir_uri=content://com.android.externalstorage.documents/tree/primary%3AT6\n"));
        // The folder is saved as WARN, and its detail counts 1 fastfile, matching the single
        // mp_test.ff that gameFolder writes.
        assertTrue(config, config.contains("game_dir_state=WARN\ngame_dir_detail=Dados reconhecidos e 1 fastfiles"));
        // The folder row shows the folder name on one line and the full path on the next.
        assertEquals("T6\n" + folder, text(a, R.id.text_folder_value));

        a.findViewById(R.id.row_player_name).performClick();
        // The name dialog's view is a FrameLayout, and the EditText is its first child.
        EditText name = (EditText) ((FrameLayout) shadowOf(dialog()).getView()).getChildAt(0);
        name.setText("Rendabex");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(s(R.string.player_name_saved), ShadowToast.getTextOfLatestToast());
        // The name goes into the game folder itself, not the app's files dir, and ends with a
        // newline.
        assertEquals("Rendabex\n", read(new File(folder, "playername.txt")));
        assertEquals("Rendabex", text(a, R.id.text_player_name_value));

        // The second folder gets only main/ and no playername.txt. The file that then appears
        // there shows that changing folders carries the saved name over.
        new File(folder.getParentFile(), "T6b/main").mkdirs();
        pick(a, "primary:T6b");
        assertEquals("Rendabex\n", read(new File(folder.getParentFile(), "T6b/playername.txt")));
    }

    /** Renderer, DXVK dialog over a staged imported set, TU_DEBUG flags and resolution. */
    @Test
    public void graphicsRowsWriteTheirFiles() throws Exception {
        // The activity reads the same application files dir, so everything staged here is already
        // in place when the screen opens.
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        String set = "dxvk-2.3.1-7f1cf98c";
        write(new File(files, "dxvk_versions/" + set + "/libdxvk_dxgi.so"), "dxgi");
        write(new File(files, "dxvk_versions/" + set + "/libdxvk_d3d11.so"), "d3d11");
        // import.json gives the version 2.3.1 that the DXVK label shows in front of the set id.
        write(new File(files, "dxvk_versions/" + set + "/import.json"), "{\"id\": \"" + set + "\", \"version\": \"2.3.1\"}");
        write(new File(files, "dxvk_version.cfg"), set + "\n");
        // The loaded, stage and reason fields come back in the dialog title as "set (device) — no
        // swapchain".
        write(new File(files, "dxvk_status.txt"), "loaded=" + set + "\nstage=device\nreason=no swapchain\n");
        SettingsActivity a = open();
        assertEquals("DXVK 2.3.1 (" + set + ")", text(a, R.id.text_dxvk_value));

        a.findViewById(R.id.row_renderer).performClick();
        choose(s(R.string.settings_renderer_vulkan));
        assertEquals("vulkan\n", read(new File(files, "renderer.cfg")));
        assertEquals(s(R.string.settings_renderer_restart), ShadowToast.getTextOfLatestToast());
        assertEquals(s(R.string.settings_renderer_vulkan), text(a, R.id.text_renderer_value));
        // With Vulkan chosen, the DXVK row is dimmed to alpha 0.55, within 0.001. It stays
        // clickable, as the next click shows.
        assertEquals(0.55f, a.findViewById(R.id.row_dxvk).getAlpha(), 0.001f);

        a.findViewById(R.id.row_dxvk).performClick();
        String title = shadowOf(dialog()).getTitle().toString();
        assertTrue(title, title.contains(s(R.string.settings_dxvk_last, set + " (device) \u2014 no swapchain")));
        assertTrue(title, title.endsWith(s(R.string.settings_renderer_dxvk_note)));
        // The neutral button deletes the imported set's folder, writes builtin as the selection,
        // and the label falls back to builtin 2.6.0.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(new File(files, "dxvk_versions/" + set).exists());
        assertEquals("builtin\n", read(new File(files, "dxvk_version.cfg")));
        assertEquals(s(R.string.settings_dxvk_restart), ShadowToast.getTextOfLatestToast());
        assertEquals(s(R.string.settings_dxvk_builtin, "2.6.0"), text(a, R.id.text_dxvk_value));

        a.findViewById(R.id.row_tu_debug).performClick();
        // clickOnItem toggles items 1 and 3 of the multi-choice list. The saved value joins them
        // in list order with commas, giving sysmem,nolrz.
        shadowOf(dialog()).clickOnItem(1);
        shadowOf(dialog()).clickOnItem(3);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("TU_DEBUG=sysmem,nolrz\n", read(new File(files, "vulkan_driver_options.cfg")));
        assertEquals("sysmem,nolrz", text(a, R.id.text_tu_debug_value));
        a.findViewById(R.id.row_tu_debug).performClick();
        // Clearing through the neutral button deletes the options file rather than leaving it
        // empty, and the row reads auto again.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(new File(files, "vulkan_driver_options.cfg").exists());
        assertEquals(s(R.string.settings_tu_debug_auto), text(a, R.id.text_tu_debug_value));

        a.findViewById(R.id.row_resolution).performClick();
        // The label uses the multiplication sign, but the stored value uses a plain x, as in
        // 1920x1080.
        choose("1920 \u00d7 1080");
        assertEquals("1920x1080", T6Ui.getString(a, "resolution", null));
        assertEquals("1920 \u00d7 1080", text(a, R.id.text_resolution_value));
    }

    /** Theme and language (the page comes back in them), switches, sprint slider, gyro rows. */
    @Test
    public void lookAndControlRowsWriteTheirSettings() {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity a = c.get();
        // Each switch at index i is paired with the key at index i, so both arrays must keep the
        // same length and order.
        int[] switches = {R.id.switch_show_fps, R.id.switch_wifi_low_latency, R.id.switch_touch_aim_drag,
                R.id.switch_touch_stick_sprint, R.id.switch_touch_ads_fire, R.id.switch_touch_ads_fire_smart,
                R.id.switch_touch_toggle_lean, R.id.switch_gyro, R.id.switch_vibration};
        String[] keys = {"show_fps", "wifi_low_latency", "touch_aim_drag", "touch_stick_sprint", "touch_ads_fire",
                "touch_ads_fire_smart", "touch_toggle_lean", "gyro_enabled", "vibration"};
        for (int i = 0; i < switches.length; i++) {
            Switch sw = a.findViewById(switches[i]);
            boolean was = sw.isChecked();
            sw.performClick();
            // Passing the old state as the default makes a key that was never written fail the
            // check. Only a stored flip passes.
            assertEquals(keys[i], !was, T6Ui.getBool(a, keys[i], was));
        }

        SeekBar seek = a.findViewById(R.id.seek_touch_sprint_threshold);
        assertEquals(35, seek.getProgress());
        seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // The stored percent is the progress plus 50. For example, the starting progress 35 would
        // show as 85%, and each key step raises both values together.
        String percent = Integer.toString(seek.getProgress() + 50);
        assertTrue(seek.getProgress() > 35);
        assertEquals(percent, T6Ui.getString(a, "touch_sprint_threshold", null));
        assertEquals(percent + "%", text(a, R.id.text_touch_sprint_threshold));

        a.findViewById(R.id.row_gyro_mode).performClick();
        choose(s(R.string.v2_gyro_aim));
        assertEquals("aim", T6Ui.getString(a, "gyro_mode", null));
        assertEquals(s(R.string.v2_gyro_aim), text(a, R.id.text_gyro_mode));
        a.findViewById(R.id.row_gyro_sens).performClick();
        choose("2.0x");
        a.findViewById(R.id.row_gyro_sens_ads).performClick();
        choose("0.4x");
        // Multipliers are stored in tenths: 2.0x is saved as 20 and 0.4x as 4.
        assertEquals(20, T6Ui.getInt(a, "gyro_sens", 0));
        assertEquals(4, T6Ui.getInt(a, "gyro_sens_ads", 0));
        assertEquals("2.0x", text(a, R.id.text_gyro_sens));
        assertEquals("0.4x", text(a, R.id.text_gyro_sens_ads));

        a.findViewById(R.id.row_theme).performClick();
        choose(s(R.string.theme_blue));
        assertEquals("blue", T6Ui.theme(a));
        // Choosing a theme recreates the page, so the activity is fetched again before its rows
        // are read.
        a = c.get();
        assertEquals(s(R.string.theme_blue), text(a, R.id.text_theme_value));
        a.findViewById(R.id.row_language).performClick();
        choose(s(R.string.language_fr));
        assertEquals("fr", T6Ui.getString(a, "language", null));
        a = c.get();
        // The recreated activity's configuration carries French as its first locale.
        assertEquals("fr", a.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    /** Device info rows (CPU, host GPU, RAM, Vulkan) and the controller row following a pad as it attaches. */
    @Test
    public void showsDeviceInfoAndTheController() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 8L << 30 bytes is 8 GiB, which the RAM row shows as "8.0 GB".
        memory.totalMem = 8L << 30;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        FeatureInfo vulkan = new FeatureInfo();
        vulkan.name = PackageManager.FEATURE_VULKAN_HARDWARE_VERSION;
        // The Vulkan feature version packs major << 22 and minor << 12, so this value reads back
        // as 1.3.0.
        vulkan.version = (1 << 22) | (3 << 12);
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(vulkan);
        SettingsActivity a = open();
        // Only the tail of the CPU row is checked: the core count comes from the JVM running the
        // test.
        assertTrue(text(a, R.id.text_info_cpu), text(a, R.id.text_info_cpu)
                .endsWith(Runtime.getRuntime().availableProcessors() + " cores)"));
        assertEquals("Stand-in GPU (no rendering)", text(a, R.id.text_info_gpu));
        assertEquals("8.0 GB", text(a, R.id.text_info_ram));
        assertEquals("1.3.0", text(a, R.id.text_info_vulkan));

        assertEquals(s(R.string.settings_controller_none), text(a, R.id.text_controller_value));
        // A pad with id 7 and both gamepad and joystick sources, marked external, is what the
        // controller row should pick up.
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(InputDeviceBuilder.newBuilder()
                .setId(7).setName("Test Pad").setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                .setExternal(true).build());
        // What the input service's device-added callback does: tell the registered listeners.
        ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(), "sendMessageToInputDeviceListenersLocked",
                ClassParameter.from(int.class, 1), ClassParameter.from(int.class, 7));
        // idle delivers the queued device-added message to the screen's listener before the row is
        // checked.
        idle();
        assertEquals(s(R.string.settings_controller_connected, "Test Pad"), text(a, R.id.text_controller_value));
    }
}

/*
 * Drives the whole update path through the app's screens against the local update server.
 * offerSource publishes a source package and version.json. gameWithKennelOnServer writes a config
 * pointing at a temporary game dir and publishes a kennel zip with its manifest. Each test then
 * opens the V2 launcher, SettingsActivity or MenuActivity, clicks what it offers, and uses await
 * until dialogs, toasts or row texts show the result. Files on disk and preferences are checked
 * afterwards.
 */
package org.rendabex.bo2android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.rendabex.bo2android.UpdateServerHelper.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Source update and kennel install (V2 launcher, SettingsActivity, MenuActivity) against the server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    private static File srv;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @BeforeClass public static void up() throws Exception { srv = start(); }
    @AfterClass public static void down() throws Exception { stop(); }

    /**
     * Removes the manifests before each test, so an offer or kennel published earlier does not
     * reach the next launcher.
     */
    @Before public void clean() {
        new File(srv, "version.json").delete();
        new File(srv, "kennel/kennel.json").delete();
    }

    static LauncherV2Activity launcher() {
        // Passed as the saved state to setup, so the activity starts with v2_intro_done already
        // set.
        Bundle b = new Bundle();
        b.putBoolean("v2_intro_done", true);
        return Robolectric.buildActivity(LauncherV2Activity.class).setup(b).get();
    }

    private void offerSource(String sha) throws Exception {
        String elf = "guest";
        // "t6mp_guest.elf=5" is the length of "guest". A null sha pins the real hash, and any
        // other value pins that value instead.
        byte[] zip = zip("guest_images.properties", "t6mp_guest.elf=5," + sha(elf) + "\n", "t6mp_guest.elf", elf);
        put(srv, "asset/v2.5/source.zip", zip);
        put(srv, "version.json", ("{\"source\":{\"version\":\"2.5\",\"code\":9,\"tag\":\"v2.5\","
                + "\"asset\":\"source.zip\",\"sha256\":\"" + (sha == null ? sha(zip) : sha) + "\"}}")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static AlertDialog offered() throws Exception {
        // The launcher's update check runs in the background, so the dialog appears only after the
        // main looper is run.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        return d;
    }

    @Test public void launcherOffersDownloadsAndRecordsNewerSource() throws Exception {
        offerSource(null);
        LauncherV2Activity a = launcher();
        AlertDialog d = offered();
        assertEquals("New game files are available.\nCurrent: bundled\nNew: 2.5",
                shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "Updated to 2.5".equals(ShadowToast.getTextOfLatestToast()));
        File guest = new File(ctx.getFilesDir(), "guest");
        assertEquals("guest", new String(Files.readAllBytes(new File(guest, "t6mp_guest.elf").toPath())));
        assertTrue(new File(guest, "guest_images.update.list").isFile());
        // A new T6Updater reads the recorded code from the files dir, which shows the install was
        // written to disk and not only held in memory.
        assertEquals(9, new T6Updater(ctx.getFilesDir(), ctx.getCacheDir(), 29).installedSourceCode());
        assertFalse(a.launch.updating);

        // the same code again is not offered
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        LauncherV2Activity b = launcher();
        // The second launcher's check must end with no new dialog: the latest dialog stays the
        // same object.
        await(() -> !b.launch.updating);
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void wrongShaIsRefusedAndNothingInstalled() throws Exception {
        offerSource(sha("other"));
        LauncherV2Activity a = launcher();
        offered().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !a.launch.updating);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast()
                .startsWith("Update failed: source: sha256 não confere"));
        assertFalse(new File(ctx.getFilesDir(), "guest/t6mp_guest.elf").exists());
        // A refused download leaves no partial behind in the cache dir.
        assertEquals(0, ctx.getCacheDir().list().length);
    }

    private File gameWithKennelOnServer() throws Exception {
        File game = Files.createTempDirectory("t6game").toFile();
        Files.write(new File(ctx.getFilesDir(), "t6_config.ini").toPath(),
                ("version=1\nmode=mp\ngame_dir_path=" + game + "\n").getBytes(StandardCharsets.UTF_8));
        byte[] zip = zip("mods/kennel/a.txt", "hello");
        put(srv, "kennel/asset/kennel.zip", zip);
        // Manifest version 3 is the number the rows must show and the kennel_version preference
        // must store.
        put(srv, "kennel/kennel.json", kennelJson(3, zip, "mods/kennel/a.txt", "hello")
                .getBytes(StandardCharsets.UTF_8));
        return game;
    }

    /** The value line under the V2 Settings row titled "Game content". */
    static TextView kennelRow(View v) {
        // Searches depth-first for the title text and returns the second child of the title's
        // parent, the value line. It returns null if no such row is shown.
        if (v instanceof TextView && "Game content".contentEquals(((TextView) v).getText())) {
            ViewGroup col = (ViewGroup) v.getParent();
            return (TextView) col.getChildAt(1);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = kennelRow(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        return null;
    }

    @Test public void v2SettingsInstallsKennelAndItReadsInstalled() throws Exception {
        File game = gameWithKennelOnServer();
        LauncherV2Activity a = launcher();
        a.openMenu(V2Options.SEC_SETTINGS);
        // the section renders again once the device info arrives: look the row up each time
        await(() -> kennelRow(a.getWindow().getDecorView()).getText().toString().startsWith("Not installed"));
        ((View) kennelRow(a.getWindow().getDecorView()).getParent().getParent()).performClick();
        await(() -> "Installed (version 3)".contentEquals(kennelRow(a.getWindow().getDecorView()).getText()));
        assertEquals("hello", new String(Files.readAllBytes(new File(game, "mods/kennel/a.txt").toPath())));
        assertEquals(3, ctx.getSharedPreferences("t6_ui", 0).getInt("kennel_version", -1));

        // A new launcher must read the installed state from disk and preferences, not from the
        // first activity.
        LauncherV2Activity b = launcher();
        b.openMenu(V2Options.SEC_SETTINGS);
        await(() -> "Installed (version 3)".contentEquals(kennelRow(b.getWindow().getDecorView()).getText()));
    }

    @Test public void settingsRowInstallsKennelAndMenuReadsInstalled() throws Exception {
        File game = gameWithKennelOnServer();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        s.findViewById(R.id.row_kennel).performClick();
        TextView value = s.findViewById(R.id.text_kennel_value);
        await(() -> "Installed (version 3)".contentEquals(value.getText()));
        assertTrue(new File(game, "mods/kennel/a.txt").isFile());

        // MenuActivity reads the same installed kennel and shows its own status text.
        MenuActivity m = Robolectric.buildActivity(MenuActivity.class).setup().get();
        TextView home = m.findViewById(R.id.text_kennel_status);
        await(() -> "Game content installed".contentEquals(home.getText()));
    }
}

/*
 * Runs every update job with no server started in this class, so each connection is refused. Each
 * screen must then show its failure text and leave nothing recorded. One test walks the V2
 * launcher, SettingsActivity and MenuActivity in turn, counting failed update checks through the
 * log.
 */
package org.rendabex.bo2android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.rendabex.bo2android.UpdateServerHelper.await;
import static org.rendabex.bo2android.UpdateFlowTest.kennelRow;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** With no update server up, each update job fails the way the code reports it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateOfflineTest {
    private static long checksFailed() {
        // Counts only exact matches of the refused-check message under the t6android tag, so each
        // launcher check that fails adds one.
        return ShadowLog.getLogsForTag("t6android").stream()
                .filter(l -> l.msg.equals("update: verificação falhou: Connection refused")).count();
    }

    @Test public void everyUpdateJobFailsAndTheLaunchersStayUsable() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // A config with a game dir lets the kennel rows try an install instead of stopping
        // earlier.
        Files.write(new File(ctx.getFilesDir(), "t6_config.ini").toPath(), ("version=1\nmode=mp\ngame_dir_path="
                + Files.createTempDirectory("t6game") + "\n").getBytes(StandardCharsets.UTF_8));
        String failed = "Install failed: Connection refused";

        LauncherV2Activity a = UpdateFlowTest.launcher();
        // The first failed check comes from the launcher, and no offer dialog may appear.
        await(() -> !a.launch.updating && checksFailed() == 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        a.openMenu(V2Options.SEC_SETTINGS);
        await(() -> "Game content not installed".contentEquals(kennelRow(a.getWindow().getDecorView()).getText()));
        ((View) kennelRow(a.getWindow().getDecorView()).getParent().getParent()).performClick();
        await(() -> failed.contentEquals(kennelRow(a.getWindow().getDecorView()).getText()));

        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        s.findViewById(R.id.row_kennel).performClick();
        await(() -> failed.contentEquals(((TextView) s.findViewById(R.id.text_kennel_value)).getText()));

        MenuActivity m = Robolectric.buildActivity(MenuActivity.class).setup().get();
        TextView home = m.findViewById(R.id.text_kennel_status);
        // MenuActivity runs its own check, which brings the failure count to 2.
        await(() -> "Game content not installed".contentEquals(home.getText()) && checksFailed() == 2);
        m.findViewById(R.id.card_mode_mp).performClick();
        // The failed update must not leave the launcher blocking the mode card with the wait
        // message.
        assertNotEquals("Wait for the update to finish", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(ctx.getFilesDir(), "kennel.json").exists());
        assertEquals(-1, ctx.getSharedPreferences("t6_ui", 0).getInt("kennel_version", -1));
    }
}

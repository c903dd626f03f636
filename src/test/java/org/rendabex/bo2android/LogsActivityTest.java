/*
 * Logs four tagged lines that all contain one search word, then drives the logs screen through
 * search, category tabs, export, level filter, copy and clear, checking the line count after each
 * step. The count label is loaded asynchronously, so the test waits for it with the polling await
 * borrowed from LogsV2ActivityTest. Export is answered with a document in a temporary folder
 * served by ExternalStorageProvider, and the written file is read back to check what the export
 * kept.
 */
package org.rendabex.bo2android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.rendabex.bo2android.LogsV2ActivityTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.provider.DocumentsContract;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import com.android.externalstorage.ExternalStorageProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LogsActivityTest {
    @Test
    public void tabsLevelSearchExportCopyAndClearWorkOnTheAppsLines() throws Exception {
        // Four lines that all contain "lamark", spread over tags and levels, so that each tab and
        // each level step keeps a different subset of them.
        Log.d("t6android", "engine: lamark loaded");
        Log.w("t6android", "vulkan: lamark slow");
        Log.i("AudioTrack", "lamark buffer");
        Log.e("t6android", "lamark host failure");
        File dir = Files.createTempDirectory("logs").toFile();
        // The provider serves documents from this folder, so an export to "primary:out.txt" ends
        // up as dir/out.txt.
        ExternalStorageProvider.root = dir;
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);

        LogsActivity a = Robolectric.buildActivity(LogsActivity.class).setup().get();
        TextView count = a.findViewById(R.id.text_logs_count);
        // The first load runs asynchronously; until it finishes the label is empty or reads "0
        // lines".
        await(() -> !count.getText().toString().equals("0 lines") && count.length() > 0);
        ((EditText) a.findViewById(R.id.edit_logs_search)).setText("LAMARK");
        // All four lines match, although the search text is upper case and the logged text is
        // lower case.
        assertEquals("4 lines", count.getText().toString());
        a.findViewById(R.id.button_logs_cat_audio).performClick();
        // Only the AudioTrack line is in the audio tab.
        assertEquals("1 lines", count.getText().toString());
        a.findViewById(R.id.button_logs_cat_graphics).performClick();
        // Only the "vulkan:" line is in the graphics tab.
        assertEquals("1 lines", count.getText().toString());

        // Export of the current tab only.
        a.findViewById(R.id.button_logs_export).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Current view (Graphics)", d.getListView().getAdapter().getItem(0));
        // Item 0 exports only the current Graphics tab, not all the lines.
        shadowOf(d).clickOnItem(0);
        Intent create = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("text/plain", create.getType());
        // The file is created before the picker is answered, so the document URI names a file that
        // already exists.
        assertTrue(new File(dir, "out.txt").createNewFile());
        shadowOf(a).receiveResult(create, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:out.txt")));
        // Writing finishes asynchronously, so the test polls for the toast instead of reading the
        // file at once.
        await(() -> "Logs exported".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        String out = new String(Files.readAllBytes(new File(dir, "out.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(out, out.startsWith("T6Requiem logs; graphics; exported "));
        assertTrue(out, out.contains(" [graphics/t6android] W: vulkan: lamark slow\n"));
        // The error line belongs to another tab, so an export of the current view must leave it
        // out.
        assertTrue(out, !out.contains("lamark host failure"));

        // All tabs from level W (V, D, I, W), then E only.
        a.findViewById(R.id.button_logs_cat_all).performClick();
        for (int i = 0; i < 3; i++) a.findViewById(R.id.button_logs_level).performClick();
        assertEquals("2 lines", count.getText().toString());
        a.findViewById(R.id.button_logs_level).performClick();
        assertEquals("Level: E", ((TextView) a.findViewById(R.id.button_logs_level)).getText().toString());
        assertEquals("1 lines", count.getText().toString());

        a.findViewById(R.id.button_logs_copy).performClick();
        String copied = a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text ends with the one line that is still shown, followed by a newline.
        assertTrue(copied, copied.endsWith(" [host/t6android] E: lamark host failure\n"));
        assertEquals("Copied 1 lines", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.button_logs_clear).performClick();
        assertEquals("Logs cleared", ShadowToast.getTextOfLatestToast());
        assertEquals("0 lines", count.getText().toString());
        // Cleared lines stay away on the next poll; new ones show.
        Log.e("t6android", "lamark after clear");
        // The refresh is a fresh poll of the log: the four lines that were cleared must stay out,
        // and only the line logged after the clear is counted.
        a.findViewById(R.id.button_logs_refresh).performClick();
        await(() -> !count.getText().toString().equals("0 lines"));
        assertEquals("1 lines", count.getText().toString());
    }
}

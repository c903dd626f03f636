/*
 * Runs the graphics driver screen through one driver's whole life: import from a zip chosen in the
 * document picker, select it, switch back to the system default, then remove it. The zip is
 * written under emulated external storage and reached through the registered
 * ExternalStorageProvider. A status file in the app's files dir supplies the GPU name shown on
 * screen. After each step the test checks both the files the screen writes (the driver store,
 * import.json, vulkan_driver.cfg) and the row views in the list.
 */
package org.rendabex.bo2android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.rendabex.bo2android.LauncherV2Host.s;
import static org.rendabex.bo2android.LauncherV2Host.until;
import static org.rendabex.bo2android.LauncherV2Host.logged;
import static org.rendabex.bo2android.LauncherV2Host.read;
import static org.rendabex.bo2android.OldScreens.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.externalstorage.ExternalStorageProvider;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GraphicsDriverActivityTest {
    /**
     * Returns the text of the TextView found by id under v.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Import a driver zip picked through the storage provider, select it, back to default, remove it. */
    @Test
    public void importsSelectsDefaultsAndRemoves() throws Exception {
        // Registering the provider lets the document URI handed back to the picker resolve to the
        // zip on disk.
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        // The zip holds meta.json, whose name, driverVersion and author appear in the row, and the
        // library file that meta.json names.
        zip(new File(Environment.getExternalStorageDirectory(), "Download/turnip-v25.zip"),
                "meta.json", "{\"schemaVersion\": 1, \"name\": \"Turnip v25\", \"driverVersion\": \"25.0\","
                        + " \"author\": \"Mesa\", \"libraryName\": \"vulkan.ad07xx.so\"}",
                "vulkan.ad07xx.so", arm64());
        // Only the device line is checked below, where it becomes the GPU line.
        write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "vulkan_driver_status.txt"),
                "loaded=system\ndevice=Adreno 740\n");
        GraphicsDriverActivity a = Robolectric.buildActivity(GraphicsDriverActivity.class).setup().get();
        LinearLayout list = a.findViewById(R.id.list_drivers);
        // Before import the list has a single row, the built-in default, and the last assertion
        // shows that this row's remove button is hidden.
        assertEquals(1, list.getChildCount());

        a.findViewById(R.id.button_driver_import).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Answers the picker with a document URI under the primary root, as a user's pick would.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(DocumentsContract
                .buildDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Download/turnip-v25.zip")));
        // The test waits for the import's log line before reading the toast and the store.
        until(() -> logged("driver: imported"), "no import");
        assertEquals(s(R.string.driver_imported, "Turnip v25"), ShadowToast.getTextOfLatestToast());
        T6DriverStore store = new T6DriverStore(a.getFilesDir());
        String id = store.list().get(0).id;
        // The id starts with the zip's base name and a dash; nothing after the dash is fixed here.
        assertTrue(id, id.startsWith("turnip-v25-"));
        assertTrue(read(new File(store.driversDir(), id + "/import.json")).contains("\"zipName\": \"turnip-v25.zip\""));
        View row = list.getChildAt(1);
        assertEquals("Turnip v25", text(row, R.id.text_driver_row_title));
        // The detail line joins version and author with a middle dot, then puts SHA-256 and the
        // hash on a second line.
        assertTrue(text(row, R.id.text_driver_row_detail).startsWith("25.0 · Mesa\nSHA-256 "));
        assertEquals(s(R.string.driver_gpu_line, "Adreno 740"), text(a.getWindow().getDecorView(), R.id.text_driver_gpu));

        row.findViewById(R.id.button_driver_row_select).performClick();
        // Selecting writes the driver id plus a newline to vulkan_driver.cfg, and the default
        // button later writes system in the same form.
        assertEquals(id + "\n", read(new File(a.getFilesDir(), "vulkan_driver.cfg")));
        assertEquals(s(R.string.driver_restart_needed), ShadowToast.getTextOfLatestToast());
        assertEquals(s(R.string.driver_selected_line, "Turnip v25"),
                text(a.getWindow().getDecorView(), R.id.text_driver_selected));
        assertTrue(text(a.getWindow().getDecorView(), R.id.text_driver_last).endsWith(s(R.string.driver_restart_needed)));
        // The row is looked up from the list again rather than reusing row, so the check still
        // holds if the list rebuilt its rows after the selection.
        Button selected = list.getChildAt(1).findViewById(R.id.button_driver_row_select);
        assertFalse(selected.isEnabled());

        a.findViewById(R.id.button_driver_default).performClick();
        assertEquals("system\n", read(new File(a.getFilesDir(), "vulkan_driver.cfg")));
        list.getChildAt(1).findViewById(R.id.button_driver_row_remove).performClick();
        // Removal deletes the driver's folder and its row, leaving only the default row.
        assertFalse(new File(store.driversDir(), id).exists());
        assertEquals(1, list.getChildCount());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.button_driver_row_remove).getVisibility());
    }
}

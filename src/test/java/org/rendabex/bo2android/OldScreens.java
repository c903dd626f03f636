package org.rendabex.bo2android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.shadows.ShadowAlertDialog;

/** Shared steps for the older launcher's screens: dialogs and files (waiting: LauncherV2Host). */
final class OldScreens {
    private OldScreens() {}

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the list item with this text in the dialog that shows. */
    static void choose(String label) {
        AlertDialog d = dialog();
        ListView list = d.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                shadowOf(d).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    /** A game folder on external storage that validates for multiplayer. */
    static File gameFolder() throws IOException {
        com.android.externalstorage.ExternalStorageProvider.root = null; // a folder an earlier test set
        File dir = new File(Environment.getExternalStorageDirectory(), "T6");
        new File(dir, "main").mkdirs();
        write(new File(dir, "zone/all/mp_test.ff"), "ff");
        return dir;
    }

    static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The first 20 bytes of an ELF file: class, byte order, e_type and e_machine as given. */
    static byte[] elf(int elfClass, int order, int type, int machine) {
        byte[] h = {0x7f, 'E', 'L', 'F', (byte) elfClass, (byte) order, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                (byte) type, 0, (byte) machine, 0};
        return h;
    }

    /** An AArch64 shared library header. */
    static byte[] arm64() {
        return elf(2, 1, 3, 183);
    }

    /** A zip file of (name, bytes) pairs in order. */
    static File zip(File out, Object... entries) throws IOException {
        out.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(out))) {
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry((String) entries[i]));
                Object data = entries[i + 1];
                z.write(data instanceof String ? ((String) data).getBytes(StandardCharsets.UTF_8) : (byte[]) data);
                z.closeEntry();
            }
        }
        return out;
    }
}

/*
 * Checks T6PlayerName's text rules and how it stores playername.txt through a documents-provider
 * tree. The first test covers sanitize, the client-side rejection outcomes and saving with no
 * store. The second points the test provider at a temp folder and takes read and write permission
 * on its T6 tree. It then saves and reloads the name through T6SafStore, and tearDown clears the
 * static provider root.
 */
package org.rendabex.bo2android;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import org.robolectric.RuntimeEnvironment;
import com.android.externalstorage.ExternalStorageProvider;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The player-name rules and playername.txt in the game folder, written through SAF. */
@RunWith(RobolectricTestRunner.class)
public class T6PlayerNameTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        ExternalStorageProvider.root = null;
    }

    @Test
    public void sanitizeAndRejections() {
        // The tab becomes a space, while the quote, semicolon and backslash are dropped, and the
        // outer spaces are trimmed.
        assertEquals("Ab Cd", T6PlayerName.sanitize(" A\"b\tC;d\\ "));
        // é is two UTF-8 bytes, so eight of them make 16 bytes. The cut keeps seven (14 bytes)
        // rather than splitting the eighth.
        assertEquals("cut to 15 UTF-8 bytes on whole code points",
                "ééééééé", T6PlayerName.sanitize("éééééééé"));
        // Three letters is too short, PLAYER is reserved, and a numbered Unknown Soldier counts as
        // a placeholder. An acceptable name gets an empty rejection string.
        assertEquals(T6PlayerName.Outcome.TOO_SHORT, T6PlayerName.clientRejectionOutcome("abc"));
        assertEquals(T6PlayerName.Outcome.RESERVED, T6PlayerName.clientRejectionOutcome("PLAYER"));
        assertEquals(T6PlayerName.Outcome.PLACEHOLDER, T6PlayerName.clientRejectionOutcome("Unknown Soldier 2"));
        assertEquals("", T6PlayerName.clientRejection("Rendabex"));
        // A null store stands for having no game folder.
        assertEquals(T6PlayerName.Outcome.NO_FOLDER, T6PlayerName.save(null, "Rendabex").outcome);
    }

    @Test
    public void savesAndLoadsThroughTheTree() throws Exception {
        File game = tmp.newFolder("T6");
        ExternalStorageProvider.root = tmp.getRoot();
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        Uri tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:T6");
        context.getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        T6SafStore store = T6SafStore.forTree(context, tree.toString(), "T6");

        // Whitespace only is EMPTY, and two letters is TOO_SHORT.
        assertEquals(T6PlayerName.Outcome.EMPTY, T6PlayerName.save(store, " \n").outcome);
        assertEquals(T6PlayerName.Outcome.TOO_SHORT, T6PlayerName.save(store, "ab").outcome);
        // The file holds the sanitized name plus a newline. load returns it without the newline
        // through a fresh store, and the "x" passed to load is not what comes back.
        assertEquals(T6PlayerName.Outcome.SAVED, T6PlayerName.save(store, " Rende;bex ").outcome);
        assertEquals("Rendebex\n", new String(Files.readAllBytes(new File(game, "playername.txt").toPath()), "UTF-8"));
        assertEquals("Rendebex", T6PlayerName.load(T6SafStore.forTree(context, tree.toString(), "T6"), "x"));
    }
}

/*
 * Tests the game-folder check in two layers. levels() gives T6GameData.evaluate hand-made root and
 * zone listings and checks the FAIL, WARN or OK level. readsRawPathAndSafTree builds a real folder
 * and reads it through T6FolderReader.inspect, first by raw path, then as a documents-provider
 * tree, before and after read permission is taken. ExternalStorageProvider.root is static, so
 * tearDown clears it to stop it leaking into other tests.
 */
package org.rendabex.bo2android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import org.robolectric.RuntimeEnvironment;
import com.android.externalstorage.ExternalStorageProvider;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The game-folder check: T6GameData's levels, and T6FolderReader over a raw path and a SAF tree. */
@RunWith(RobolectricTestRunner.class)
public class T6GameFolderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        ExternalStorageProvider.root = null;
    }

    /**
     * root holds the folder's top-level names and zone the names inside zone. The leading true is
     * the flag whose false value alone gives FAIL in levels().
     */
    private static T6GameData.Level level(String mode, String[] root, String... zone) {
        return T6GameData.evaluate(true, Arrays.asList(root), Arrays.asList(zone), mode).level;
    }

    @Test
    public void levels() {
        assertEquals(T6GameData.Level.FAIL,
                T6GameData.evaluate(false, Collections.emptyList(), Collections.emptyList(), "mp").level);
        // A folder with no game entries is FAIL. A lone executable, or a zone folder without a
        // matching file, is only WARN.
        assertEquals(T6GameData.Level.FAIL, level("mp", new String[]{"docs", "music"}));
        assertEquals(T6GameData.Level.WARN, level("mp", new String[]{"T6MP.EXE"}));
        assertEquals(T6GameData.Level.WARN, level("mp", new String[]{"zone"}, "all"));
        // A zone file for another mode, or an empty mode, is WARN. The OK case shows that names
        // match regardless of case.
        assertEquals(T6GameData.Level.WARN, level("", new String[]{"zone"}, "mp_a.ff"));
        assertEquals(T6GameData.Level.WARN, level("zm", new String[]{"zone"}, "mp_a.ff"));
        assertEquals(T6GameData.Level.OK, level("zm", new String[]{"Zone", "main"}, "ZM_Transit.FF"));
    }

    @Test
    public void readsRawPathAndSafTree() throws Exception {
        File game = tmp.newFolder("T6");
        new File(game, "main").mkdirs();
        new File(game, "zone/all").mkdirs();
        // The zone file sits in zone/all, yet the result is OK. inspect therefore looks below
        // zone's subfolders, whereas the flat listing "all" given to evaluate stays WARN.
        new File(game, "zone/all/zm_transit.ff").createNewFile();
        Context context = RuntimeEnvironment.getApplication();

        T6Config config = new T6Config();
        config.mode = "zm";
        config.gameDirPath = game.getPath();
        T6FolderReader.Snapshot raw = T6FolderReader.inspect(context, config);
        assertEquals(T6GameData.Level.OK, raw.result.level);
        assertTrue(raw.rawReadable);

        // The same folder picked through the documents provider, outside the raw storage path.
        ExternalStorageProvider.root = tmp.getRoot();
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        // primary:T6 is the document id of the T6 folder under the provider root, which is the
        // temp folder.
        Uri tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:T6");
        // The path is cleared so that inspect has only the tree URI to go on.
        config.gameDirPath = "";
        config.gameDirUri = tree.toString();
        // No permission has been persisted yet, so inspect flags it and its result must block a
        // start.
        T6FolderReader.Snapshot revoked = T6FolderReader.inspect(context, config);
        assertTrue(revoked.permissionMissing);
        assertFalse(revoked.result.allowsStart());

        context.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        T6FolderReader.Snapshot saf = T6FolderReader.inspect(context, config);
        assertEquals(saf.result.detail, T6GameData.Level.OK, saf.result.level);
        // rawReadable is false because the content came through the provider, not through the file
        // path.
        assertFalse(saf.rawReadable);
    }
}

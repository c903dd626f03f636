/*
 * Exercises T6KennelPackage with manifests built by kennelJson for a one-file zip holding
 * mods/kennel/a.txt. The first test walks state() through missing, incomplete, installed and
 * outdated as files appear and the recorded version changes. It also shows that state() compares
 * sizes while verify() catches changed content. The second test gives parse unsafe paths and
 * malformed JSON, and gives install zips that don't match the manifest. Each must throw
 * IOException and leave neither the file nor its .kennel.tmp behind.
 */
package org.rendabex.bo2android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.rendabex.bo2android.UpdateServerHelper.kennelJson;
import static org.rendabex.bo2android.UpdateServerHelper.zip;

import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** T6KennelPackage: the quick state, the hash check, and what parse and install refuse. */
@RunWith(RobolectricTestRunner.class)
public class T6KennelPackageTest {
    private static final String PATH = "mods/kennel/a.txt";

    private static T6KennelPackage.Manifest manifest(byte[] zip) throws Exception {
        // The manifest version is 3, the number that the recorded versions in the state checks are
        // compared against.
        return T6KennelPackage.parse(kennelJson(3, zip, PATH, "hello"));
    }

    private static File file(byte[] data) throws IOException {
        File f = File.createTempFile("kennel", ".zip");
        Files.write(f.toPath(), data);
        return f;
    }

    @Test public void stateFollowsTheFilesAndTheRecordedVersion() throws Exception {
        File game = Files.createTempDirectory("t6game").toFile();
        byte[] zip = zip(PATH, "hello");
        T6KennelPackage.Manifest m = manifest(zip);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("t6_ui", 0);
        // With no files, a recorded -1 is MISSING, while a recorded 3 is INCOMPLETE.
        assertEquals(T6KennelPackage.State.MISSING, T6KennelPackage.state(game, -1, m));
        assertEquals(T6KennelPackage.State.INCOMPLETE, T6KennelPackage.state(game, 3, m));
        T6KennelPackage.install(file(zip), game, m);
        // After install, a recorded 2 against manifest 3 is OUTDATED, and a recorded 3 is
        // INSTALLED.
        assertEquals(T6KennelPackage.State.OUTDATED, T6KennelPackage.state(game, 2, m));
        assertEquals(T6KennelPackage.State.INSTALLED, T6KennelPackage.state(game, 3, m));
        assertTrue(T6KennelPackage.verify(game, m, prefs));
        File a = new File(game, PATH);
        // HELLO has the same five bytes' length as hello, and its modification time moves two
        // seconds on. state still says INSTALLED, but verify now fails.
        Files.write(a.toPath(), "HELLO".getBytes());
        a.setLastModified(a.lastModified() + 2000);
        assertEquals(T6KennelPackage.State.INSTALLED, T6KennelPackage.state(game, 3, m)); // sizes only
        assertFalse(T6KennelPackage.verify(game, m, prefs));
        // hell is one byte short, so the size comparison alone turns the state to INCOMPLETE.
        Files.write(a.toPath(), "hell".getBytes());
        assertEquals(T6KennelPackage.State.INCOMPLETE, T6KennelPackage.state(game, 3, m));
    }

    @Test public void unsafeManifestsAndMismatchedPackagesAreRefused() throws Exception {
        // parse must reject each of these: a parent step, absolute and drive paths, backslashes,
        // an empty segment, a trailing slash, a leading dot segment and the empty string.
        for (String p : new String[] {"../x", "/etc/x", "a\\\\b", "c:x", "a//b", "a/", "./a", ""}) {
            try {
                T6KennelPackage.parse(kennelJson(1, new byte[1], p, "x"));
                fail(p);
            } catch (IOException expected) {
            }
        }
        // Refused as well: an empty files list, and a manifest without its size field.
        for (String json : new String[] {"{\"version\":1,\"asset\":\"k\",\"size\":1,\"sha256\":\"s\",\"files\":[]}",
                "{\"version\":1,\"asset\":\"k\",\"sha256\":\"s\",\"files\":[{\"path\":\"a\",\"size\":1,\"sha256\":\"s\"}]}"}) {
            try {
                T6KennelPackage.parse(json);
                fail(json);
            } catch (IOException expected) {
            }
        }

        File game = Files.createTempDirectory("t6game").toFile();
        T6KennelPackage.Manifest m = manifest(zip(PATH, "hello"));
        // Refused zips, in order: an extra entry, a renamed entry, wrong content of the same size,
        // one byte longer, and one byte shorter.
        for (byte[] bad : new byte[][] {zip(PATH, "hello", "mods/extra.txt", "x"), zip("mods/other.txt", "hello"),
                zip(PATH, "HELLO"), zip(PATH, "hello!"), zip(PATH, "hell")}) {
            try {
                T6KennelPackage.install(file(bad), game, m);
                fail();
            } catch (IOException expected) {
            }
        }
        // None of the failed installs may leave the target or its temporary sibling in place.
        assertFalse(new File(game, PATH).exists());
        assertFalse(new File(game, PATH + ".kennel.tmp").exists());
    }
}

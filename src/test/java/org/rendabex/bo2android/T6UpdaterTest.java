/*
 * Tests T6Updater against a real local update server process that UpdateServerHelper starts once
 * for the class. Each test publishes packages into the server folder with put, wraps them in a
 * Component, and calls installSource or check. It then reads the installed guest image back from
 * the files dir. Partial downloads are planted in the cache dir under the name the updater resumes
 * from, and the server's request log shows which byte range was asked for. The srv folder is
 * shared by every test, so packages published by one test stay on disk for the rest.
 */
package org.rendabex.bo2android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.rendabex.bo2android.UpdateServerHelper.*;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** T6Updater's download, package and source-state rules against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class T6UpdaterTest {
    private static File srv;
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * 29 is the launcher code that a source's minApkCode is checked against: minApkCode 29 is
     * offered, and 30 is refused in the source-state test.
     */
    private final T6Updater updater = new T6Updater(ctx.getFilesDir(), ctx.getCacheDir(), 29);

    /**
     * Files written under srv are served below /v1/public/, as the GET line awaited in the resume
     * test shows.
     */
    @BeforeClass public static void up() throws Exception { srv = start(); }
    @AfterClass public static void down() throws Exception { stop(); }

    /** Publishes asset/t/<name> and returns its source block (code 9 unless pinned otherwise). */
    private static T6Updater.Component source(String name, byte[] zip, String pin) throws Exception {
        put(srv, "asset/t/" + name, zip);
        // The version is set to the asset name, so installedSourceVersion later reads back names
        // such as "good.zip". The pin defaults to the package's real hash.
        return new T6Updater.Component(new JSONObject().put("version", name).put("code", 9)
                .put("tag", "t").put("asset", name).put("sha256", pin == null ? sha(zip) : pin));
    }

    private static byte[] pkg(String image) throws Exception {
        // The manifest line is "t6zm_guest.elf=<length>,<sha>". For "image one" that is
        // "t6zm_guest.elf=9,…". String length equals the byte count only because the images are
        // ASCII.
        return zip("guest_images.properties", "t6zm_guest.elf=" + image.length() + "," + sha(image) + "\n",
                "t6zm_guest.elf", image);
    }

    private File partial(byte[] zip, byte[] bytes) throws Exception {
        // The updater looks for a partial named after the first 12 hex digits of the package hash.
        // Any other tag, such as the "x" file below, belongs to another package.
        File p = new File(ctx.getCacheDir(), "update-source.zip." + sha(zip).substring(0, 12) + ".partial");
        Files.write(p.toPath(), bytes);
        return p;
    }

    private String image() throws IOException {
        return new String(Files.readAllBytes(new File(ctx.getFilesDir(), "guest/t6zm_guest.elf").toPath()));
    }

    /**
     * First pass: a valid 100-byte prefix makes the updater ask for bytes=100- and finish the
     * file, and the partial with a foreign tag is deleted. Second pass: a partial 5 bytes longer
     * than the package makes it ask past the end. The install still succeeds and leaves the cache
     * dir empty.
     */
    @Test public void downloadResumesFromThePartialAndRestartsWhenItOutrunsTheFile() throws Exception {
        byte[] zip = pkg("image one");
        T6Updater.Component c = source("one.zip", zip, null);
        partial(zip, Arrays.copyOf(zip, 100));
        File stale = new File(ctx.getCacheDir(), "update-source.zip.x.partial");
        Files.write(stale.toPath(), new byte[7]);
        updater.installSource(c, null);
        await(() -> log.toString().contains("GET /v1/public/asset/t/one.zip bytes=100-"));
        assertFalse(stale.exists());
        assertEquals("image one", image());

        partial(zip, Arrays.copyOf(zip, zip.length + 5));
        updater.installSource(c, null);
        await(() -> log.toString().contains("bytes=" + (zip.length + 5) + "-"));
        assertEquals("image one", image());
        assertEquals(0, ctx.getCacheDir().list().length);
    }

    @Test public void aSteadilySlowLinkStallsEachPassYetFinishes() throws Exception {
        byte[] noise = new byte[3_750_000];
        new java.util.Random(1).nextBytes(noise);
        String big = java.util.Base64.getEncoder().encodeToString(noise); // ~3.7 MB zipped
        // Each read reports 4 s later, far below 256 KiB/s: every pass stalls while > 1 MiB is left.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // The third argument is the progress listener, and the updater calls it during the
        // download. Here it moves the Robolectric clock, not real time.
        updater.installSource(source("slow.zip", pkg(big), null),
                (asset, done, total) -> ShadowSystemClock.advanceBy(Duration.ofSeconds(4)));
        assertEquals(big, image());
    }

    /**
     * After "good" is installed, every refused package must throw with its own message and leave
     * the installed image, code and version untouched.
     */
    @Test public void wrongHashOrPackageIsRefusedAndTheInstalledSourceStays() throws Exception {
        updater.installSource(source("good.zip", pkg("good"), null), null);

        byte[] next = pkg("next");
        T6Updater.Component c = source("next.zip", next, null);
        byte[] wrong = Arrays.copyOf(next, 60);
        wrong[40] ^= 1;
        // The byte flipped at 40 lies inside the resumed prefix, so the error only shows when the
        // whole file's hash is checked. The partial must then be deleted.
        File p = partial(next, wrong); // resumed onto wrong bytes: the whole file fails its pin
        refused(c, "sha256 não confere");
        assertFalse(p.exists());
        refused(source("pinned.zip", next, sha("other")), "sha256 não confere");
        refused(source("bare.zip", zip("t6zm_guest.elf", "next"), null), "não contém guest_images.properties");
        refused(source("bad.zip", zip("guest_images.properties", "t6zm_guest.elf=4," + sha("nope") + "\n",
                "t6zm_guest.elf", "next"), null), "não confere com o manifesto");
        assertEquals("good", image());
        assertEquals(9, updater.installedSourceCode());
        assertEquals("good.zip", updater.installedSourceVersion());

        updater.installSource(c, null); // the dropped partial restarts from byte 0
        assertEquals("next", image());
    }

    /**
     * Passes only if installSource throws an IOException whose message contains why. A successful
     * install fails the test.
     */
    private void refused(T6Updater.Component c, String why) {
        try {
            updater.installSource(c, null);
            fail("installed " + c.asset);
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(why));
        }
    }

    private T6Updater.Check check(String source) throws Exception {
        // version.json is rewritten on each call, so each check sees only the source block passed
        // in.
        put(srv, "version.json", ("{\"source\":" + source + "}").getBytes(StandardCharsets.UTF_8));
        return updater.check();
    }

    @Test public void sourceStateDecidesWhatIsOfferedAndWhatCountsAsInstalled() throws Exception {
        // The cases mirror the check calls below. Code 9 over the installed 8 is offered when 29
        // is required and 29 is present. Code 8 over 8 is not offered, and neither is a source
        // that requires 30.
        assertTrue(T6SourceState.offerRemote(9, 29, 29, 8));
        assertFalse(T6SourceState.offerRemote(8, 0, 29, 8));
        assertFalse(T6SourceState.offerRemote(12, 30, 29, 8));
        // useUpdate holds only when the update's code is above 8 and the flag is true. With the
        // flag false, installedCode falls back to 8.
        assertTrue(T6SourceState.useUpdate(9, true, 8));
        assertFalse(T6SourceState.useUpdate(9, false, 8));
        assertFalse(T6SourceState.useUpdate(8, true, 8));
        assertEquals(8, T6SourceState.installedCode(9, false, 8));

        assertNull(check("{\"version\":\"8\",\"code\":8}").source); // the bundled source is 8
        assertEquals("9", check("{\"version\":\"9\",\"code\":9,\"minApkCode\":29}").source.version);
        try {
            check("{\"version\":\"10\",\"code\":10,\"minApkCode\":30}");
            fail("a source for a newer launcher");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("exige um launcher mais novo"));
        }

        // Once nine.zip is installed, a remote code 9 is no longer newer, and sourceCurrent
        // reports the installed version.
        updater.installSource(source("nine.zip", pkg("nine"), null), null);
        assertNull(check("{\"version\":\"9\",\"code\":9}").source);
        assertEquals("nine.zip", updater.check().sourceCurrent);
        // an installed file that no longer matches its list: back to the bundled source
        Files.write(new File(ctx.getFilesDir(), "guest/t6zm_guest.elf").toPath(), "NINE".getBytes());
        // Overwriting the image breaks its recorded list, so the code drops to 8, code 9 is
        // offered again, and sourceCurrent becomes empty.
        assertEquals(8, updater.installedSourceCode());
        assertEquals("9", check("{\"version\":\"9\",\"code\":9}").source.version);
        assertEquals("", updater.check().sourceCurrent);
    }
}

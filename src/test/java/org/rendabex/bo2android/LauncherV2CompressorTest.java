/*
 * Drives the launcher's Compressor section end to end on a nine-file game folder in a temporary
 * directory, with the test standing in for the packer web page. setUp builds the folder and points
 * the saved config at it, open() starts the activity and waits out the scan, and start() confirms
 * a run. The page side goes through the WebView's T6Pack interface: job() sends ready and parses
 * the next window.t6pack call, and play() answers that job with a stored container, then calls
 * done. lastJs carries over between calls so each job() waits for a job it has not yet seen.
 */
package org.rendabex.bo2android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/** The launcher's Compressor section on a made game folder; the test plays the packer page. */
@RunWith(RobolectricTestRunner.class)
public class LauncherV2CompressorTest {
    /**
     * Holds the game folder, its sibling output folders such as T6-lossless, and the free-space
     * stats root; each test gets a fresh one.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File game;
    private LauncherV2Activity act;
    /**
     * The last window.t6pack script that job() consumed; a newly evaluated script must differ from
     * it to count as the next job.
     */
    private String lastJs;

    @Before
    public void setUp() throws Exception {
        // Every game file holds its own relative path as bytes (see put), so packed and untouched
        // outputs can be checked against that text.
        game = new File(tmp.getRoot(), "T6");
        String[] files = {"zone/all/common_mp.ff", "zone/all/common_zm.ff", "zone/all/frontend.ff",
                "zone/all/mp_raid.ipak", "sound/mpl_common.sabl", "sound/zmb_common.sabs",
                "video/mp_intro.webm", "main/config.cfg", "localization_mp.txt"};
        for (String f : files) put(game, f);
        // Gives the section fixed block counts for the temp root, so its free-space figures do not
        // depend on the machine running the test.
        ShadowStatFs.registerStats(tmp.getRoot(), 1 << 20, 1 << 20, 1 << 20);
        // Stores the folder as the configured game path, which is what the section scans when it
        // opens.
        new T6ConfigStore(new File(RuntimeEnvironment.getApplication().getFilesDir(),
                T6Config.FILE_NAME)).update(c -> c.gameDirPath = game.getPath());
    }

    @Test
    public void scanFindsFolderModesSizesAndEstimatesEachLevel() throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(new File(game, "zone/all/mp_raid.ipak"), "rw")) {
            // Only this file becomes large, so the total is about 1.00 GB; the other eight files
            // are a few bytes each.
            f.setLength(1_000_000_000L); // sparse
        }
        open();
        assertEquals(game.getPath(), text(game.getPath()));
        assertNotNull(find("9 files, 1.00 GB"));
        for (String m : new String[]{"Zombies", "Multiplayer", "Campaign"}) assertNotNull(m, find(m));
        assertEquals("Lossless\n835 MB", text("Lossless"));
        assertEquals("Medium\n526 MB", text("Medium"));
        assertEquals("Maximum\n186 MB", text("Maximum"));
        click("Multiplayer"); // the estimates follow the chosen modes
        // The drop from 835 MB to 1 MB shows that the ipak is no longer counted once the
        // Multiplayer choice is toggled.
        assertEquals("Lossless\n1 MB", text("Lossless"));
    }

    @Test
    public void runToNewFolderCopiesPacksAndReports() throws Exception {
        open();
        start();
        // The first job is the sabl file; index 1 of the returned pair is the job object, and
        // index 0 is the id.
        JSONArray j1 = play();
        assertEquals("mpl_common.sabl", j1.getJSONObject(1).getString("name"));
        assertEquals("[\"pack\",\"$IN\",\"$OUT\",\"--level\",\"15\",\"--threads\",\"1\"]",
                j1.getJSONObject(1).getJSONArray("args").toString());
        // The second job is the ipak, whose output is checked below as a 16-byte header followed
        // by the input.
        play();
        finish();
        File dest = new File(tmp.getRoot(), "T6-lossless");
        assertArrayEquals(bytes(game, "zone/all/common_mp.ff"), bytes(dest, "zone/all/common_mp.ff"));
        assertFalse("campaign is not chosen", new File(dest, "zone/all/frontend.ff").exists());
        byte[] packed = bytes(dest, "zone/all/mp_raid.ipak");
        assertEquals("T6ZB", new String(packed, 0, 4, StandardCharsets.US_ASCII));
        // The bytes after the 16-byte header equal the input, which put made its own path, so the
        // stored container kept the input unchanged.
        assertEquals("zone/all/mp_raid.ipak", new String(packed, 16, packed.length - 16, StandardCharsets.UTF_8));
        JSONObject files = manifest(dest);
        // Eight entries: all nine files except frontend.ff; copied files get a manifest entry too,
        // with keys that start with "copy||".
        assertEquals(8, files.length());
        assertTrue(files.getJSONObject("zone/all/mp_raid.ipak").getString("key").startsWith("lossless|ipak $IN $OUT --cap 0|"));
        assertTrue(files.getJSONObject("main/config.cfg").getString("key").startsWith("copy||"));
        // The work folder inside the destination is gone once the run ends.
        assertFalse(new File(dest, ".t6pack-tmp").exists());
        assertNotNull(find("sound/mpl_common.sabl: 0.0 → 0.0 MB (t6zb-store)"));
        assertNotNull(find("Saved to " + dest.getPath()));
        // The bar is full; 1000 is its value at the end of a run.
        assertEquals(1000, bar().getProgress());
    }

    @Test
    public void runInPlacePacksOnlyWhatThePlanPacks() throws Exception {
        open();
        click("In place");
        start();
        play();
        play();
        finish();
        assertEquals("T6ZB", new String(bytes(game, "sound/mpl_common.sabl"), 0, 4, StandardCharsets.US_ASCII));
        // The Zombies sound file is not packed in place; its content is still its own path, while
        // the sabl above now starts with the container magic.
        assertEquals("sound/zmb_common.sabs", new String(bytes(game, "sound/zmb_common.sabs"), StandardCharsets.UTF_8));
        JSONObject files = manifest(game);
        // In place, only the two files the packer wrote get entries, and nothing is written to a
        // sibling folder.
        assertEquals(2, files.length());
        assertTrue(files.has("zone/all/mp_raid.ipak") && files.has("sound/mpl_common.sabl"));
        assertNull(find("Saved to"));
        assertFalse(new File(tmp.getRoot(), "T6-lossless").exists());
    }

    @Test
    public void secondRunSkipsWhatTheManifestSaysIsDone() throws Exception {
        open();
        start();
        play();
        play();
        finish();
        File dest = new File(tmp.getRoot(), "T6-lossless");
        String before = new String(bytes(dest, ".t6installer.json"), StandardCharsets.UTF_8);
        // Waits for the rescan that follows a run, so the second START works on fresh state.
        waitFor(() -> find("Scanning…") == null);
        start();
        finish();
        // lastJs still holds the previous run's last job; an unchanged script means no job was
        // sent to the page.
        assertEquals("no packer job", lastJs, web().getLastEvaluatedJavascript());
        assertNull(find("sound/mpl_common.sabl: "));
        // The manifest is byte-for-byte unchanged, so skipped files are not written again.
        assertEquals(before, new String(bytes(dest, ".t6installer.json"), StandardCharsets.UTF_8));
    }

    @Test
    public void cancelStopsTheRunAndSaysSo() throws Exception {
        open();
        start();
        // Takes the first job without answering it, so the run is in the middle of a pack when
        // CANCEL is pressed.
        JSONArray job = job();
        click("CANCEL");
        assertNotNull(find("Cancelling…"));
        Object b = bridge();
        // After the cancel the bridge still opens the output, but its write throws
        // IllegalStateException("cancelled"), which call() unwraps from the reflection wrapper.
        int s = (int) call(b, "open", "/opfs/out", 1);
        try {
            call(b, "write", s, "AAAA", 0.0);
            throw new AssertionError("write after cancel");
        } catch (IllegalStateException e) {
            assertEquals("cancelled", e.getMessage());
        }
        // The page then reports the failure for this job id, which lets the run end and show its
        // cancelled message.
        call(b, "fail", job.getInt(0), "cancelled");
        waitFor(() -> find("Cancelled. Run again to resume.") != null);
        File dest = new File(tmp.getRoot(), "T6-lossless");
        JSONObject files = manifest(dest);
        // The two plain copies that finished before the first pack job stay in the manifest, so a
        // later run can resume from them.
        assertEquals("files before the cancel are kept", 2, files.length());
        assertTrue(files.has("main/config.cfg") && files.has("localization_mp.txt"));
        assertFalse(new File(dest, "zone/all/mp_raid.ipak").exists());
    }

    @Test
    public void destroyDuringAJobEndsTheRunAndTheNextRunWaitsForTheNewPage() throws Exception {
        open();
        start();
        job();
        // The compressor sits in a private field of V2Options, so it is reached by reflection to
        // end its page directly.
        java.lang.reflect.Field f = V2Options.class.getDeclaredField("compressor");
        f.setAccessible(true);
        ((T6Compressor) f.get(act.options)).destroy(); // the page goes without done() or fail()
        waitFor(() -> find("Cancelled. Run again to resume.") != null);
        start();
        // Gives a wrongly early job time to be posted; after this idle, the WebView should still
        // have evaluated no script.
        Thread.sleep(300);
        idle();
        assertNull("no job before the new page is ready", web().getLastEvaluatedJavascript());
        // job() inside play() sends ready, and only then does the new page receive a job; both
        // packs then finish the run.
        play();
        play();
        finish();
    }

    @Test
    public void refusesDestinationInsideSourceAndFolderThatIsNoGame() throws Exception {
        open();
        // A trailing "/." makes the default destination "<game>/.-lossless", a folder inside the
        // game folder itself.
        otherFolder(game.getPath() + "/."); // its new folder is <game>/.-lossless
        start();
        waitFor(() -> find("Error: the destination is inside the game folder") != null);
        // The refusal comes before anything is written, so no manifest exists in that folder.
        assertFalse(new File(game, ".-lossless/.t6installer.json").exists());

        File plain = new File(tmp.getRoot(), "plain");
        // A folder holding only main/config.cfg counts as no game, and START stays disabled.
        put(plain, "main/config.cfg");
        otherFolder(plain.getPath());
        assertNotNull(find("No game files found in this folder"));
        assertFalse(find("START").isEnabled());
    }

    // ---- helpers: the game folder, the section's views, the packer page ----

    private static void put(File root, String rel) throws Exception {
        // Creates any missing parent folders, then writes the relative path as the file's UTF-8
        // content.
        File f = new File(root, rel);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), rel.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] bytes(File root, String rel) throws Exception {
        return Files.readAllBytes(new File(root, rel).toPath());
    }

    private static JSONObject manifest(File root) throws Exception {
        // Returns only the "files" object of the manifest, keyed by relative path.
        return new JSONObject(new String(bytes(root, ".t6installer.json"), StandardCharsets.UTF_8))
                .getJSONObject("files");
    }

    private void open() {
        Bundle state = new Bundle();
        // Marks the intro as done so the activity starts on the main screen without it.
        state.putBoolean("v2_intro_done", true);
        act = Robolectric.buildActivity(LauncherV2Activity.class).create(state).start().resume().visible().get();
        click("MENU");
        click("Compressor");
        // The section scans in the background; tests start only after the "Scanning…" text is
        // gone.
        waitFor(() -> find("Scanning…") == null);
    }

    private void start() {
        click("START");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // START asks for confirmation first; the positive button starts the run.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void finish() {
        waitFor(() -> find("Done: ") != null);
    }

    private void otherFolder(String path) {
        click("Other folder");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(path);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> find("Scanning…") == null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier ok) {
        long end = System.currentTimeMillis() + 10_000;
        // Idles the main looper before every check so that results posted by background threads
        // get delivered; it checks every 10 ms and gives up after ten seconds.
        for (idle(); !ok.getAsBoolean(); idle()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private <T extends View> T first(View v, Class<T> type, String prefix) {
        // Hidden subtrees are skipped, so only views the user can see match; the search is
        // depth-first in child order.
        if (!v.isShown()) return null;
        // The TextView cast runs only when a prefix is given; bar() passes null for ProgressBar.
        if (type.isInstance(v) && (prefix == null
                || ((TextView) v).getText().toString().startsWith(prefix))) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = first(((ViewGroup) v).getChildAt(i), type, prefix);
                if (t != null) return t;
            }
        }
        return null;
    }

    private TextView find(String prefix) {
        return first(act.getWindow().getDecorView(), TextView.class, prefix);
    }

    private String text(String prefix) {
        return find(prefix).getText().toString();
    }

    private ProgressBar bar() {
        return first(act.getWindow().getDecorView(), ProgressBar.class, null);
    }

    private void click(String prefix) {
        View v = find(prefix);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    private org.robolectric.shadows.ShadowWebView web() {
        ViewGroup content = act.findViewById(android.R.id.content);
        // The packer WebView is looked for only among the direct children of the content view.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof WebView) return shadowOf((WebView) content.getChildAt(i));
        }
        throw new AssertionError("no packer WebView");
    }

    private Object bridge() {
        return web().getJavascriptInterface("T6Pack");
    }

    private static Object call(Object bridge, String name, Object... args) throws Exception {
        // Picks the first declared method with the name, whatever its parameters; offsets are
        // passed as doubles to match the bridge's parameter types.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(name)) continue;
            m.setAccessible(true);
            try {
                return m.invoke(bridge, args);
            } catch (InvocationTargetException e) {
                // Rethrows the bridge's own exception, so tests can catch it by its real type.
                throw (Exception) e.getCause();
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Waits for the next window.t6pack(id, "job") and gives [id, job]. */
    private JSONArray job() throws Exception {
        assertEquals("https://t6pack.local/host.html", web().getLastLoadedUrl());
        // The page announces it is ready; only after that does the host send it a job.
        call(bridge(), "ready");
        waitFor(() -> {
            String js = web().getLastEvaluatedJavascript();
            return js != null && !js.equals(lastJs);
        });
        lastJs = web().getLastEvaluatedJavascript();
        // Strips "window.t6pack(" and the closing ")", then parses the rest as a JSON array; for
        // example 'window.t6pack(3, "{...}")' gives [3, "{...}"], and the string is parsed again
        // as the job object.
        String inner = lastJs.substring("window.t6pack(".length(), lastJs.length() - 1);
        JSONArray a = new JSONArray("[" + inner + "]");
        return new JSONArray().put(a.getInt(0)).put(new JSONObject(a.getString(1)));
    }

    /** Plays the page for one job as host.html does: a stored T6ZB container of the input. */
    private JSONArray play() throws Exception {
        JSONArray job = job();
        Object b = bridge();
        // Opens the output with mode 1 and gets back a handle that the later write and close calls
        // use.
        int s = (int) call(b, "open", "/opfs/out", 1);
        long size = job.getJSONObject(1).getLong("size");
        // The header is 16 little-endian bytes: the magic that the run test reads back as T6ZB, a
        // zero int, and the input size as a long.
        byte[] head = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0x425A3654).putInt(0).putLong(size).array();
        call(b, "write", s, Base64.encodeToString(head, Base64.NO_WRAP), 0.0);
        long pos = 0;
        // Reads the input in chunks of up to 1 MiB, which come back as Base64 text and go straight
        // to write; an empty string ends the loop, and write returns the number of bytes it wrote.
        for (String c; !(c = (String) call(b, "inRead", (double) pos, 1 << 20)).isEmpty(); ) {
            pos += (int) call(b, "write", s, c, 16.0 + pos);
        }
        call(b, "close", s);
        // Reports the output size as header plus input; for the 21-byte ipak input this is 37.
        call(b, "done", job.getInt(0), "{\"after\":" + (16 + pos) + ",\"method\":\"t6zb-store\"}");
        return job;
    }
}

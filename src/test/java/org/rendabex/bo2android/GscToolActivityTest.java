package org.rendabex.bo2android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.TextView;

import com.android.externalstorage.ExternalStorageProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class GscToolActivityTest {
    /**
     * Root folder of the storage provider for the current test; put writes under it, and picker
     * URIs of the form primary:path point into it.
     */
    private File dir;
    /**
     * Activity built anew in start for each test.
     */
    private GscToolActivity a;

    @Before
    public void start() throws Exception {
        // Shutdown runs before anything else so that jobs an earlier test left on the compiler
        // returned by T6GscCompiler.get are ended before this test submits its own, as the
        // shutdown test shows it does.
        T6GscCompiler.shutdown();
        dir = Files.createTempDirectory("gsc").toFile();
        // The root is set before the provider is registered, so the provider serves this test's
        // folder.
        ExternalStorageProvider.root = dir;
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        a = Robolectric.buildActivity(GscToolActivity.class).setup().get();
    }

    /**
     * Writes the text as UTF-8 under the root, creating parent folders, and returns the file.
     */
    private File put(String path, String text) throws Exception {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private String log() {
        return ((TextView) a.findViewById(R.id.text_gsc_log)).getText().toString();
    }

    /**
     * Polls for up to ten seconds, idling the main looper on each pass so that work posted from
     * the worker reaches the log. The pattern is wrapped as (?s).*regex.* so it may match
     * anywhere, across line breaks. On timeout the assertion fails with the whole log as its
     * message.
     */
    private void awaitLog(String regex) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (log().matches("(?s).*" + regex + ".*")) return;
            assertTrue(log(), System.currentTimeMillis() < end);
        }
    }

    /** Clicks the button and answers the picker it opens with the document at path. */
    private Intent pick(int button, String path) {
        a.findViewById(button).performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri uri = DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:" + path);
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        return picker;
    }

    @Test
    public void compilesAFolderWithItsHeadersIntoCompiled() throws Exception {
        String main = "#include common\\util;\nmain()\n{\n    x = 1;\n}\n";
        put("mod/maps/mp/a.gsc", main);
        put("mod/common/util.gsh", "init() {}\n");
        // bad.gsc leaves its brace open, so one of the scripts must fail.
        put("mod/bad.gsc", "main()\n{\n");
        // A file already inside compiled/ is not counted: only bad.gsc and maps/mp/a.gsc make up
        // the 2 scripts.
        put("mod/compiled/old.gsc", "");
        a.findViewById(R.id.button_gsc_compile_folder).performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // A tree URI rather than a document URI is given back, because the folder button opens
        // ACTION_OPEN_DOCUMENT_TREE.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:mod")));

        awaitLog("1 of 2 scripts compiled into compiled/\n");
        // Scripts are numbered in a fixed order with paths relative to the folder, and bad.gsc
        // comes before maps/mp/a.gsc.
        assertTrue(log(), log().startsWith("compiling the folder mod ...\n"
                + "[1/2] bad.gsc: bad.gsc:2:1: error: '{' is never closed\n"
                + "[2/2] maps/mp/a.gsc: ok, "));
        // The output keeps the script's relative path under mod/compiled.
        byte[] out = Files.readAllBytes(new File(dir, "mod/compiled/maps/mp/a.gsc").toPath());
        // Together these two checks require an 8-byte header starting with T6GS, followed by the
        // source bytes unchanged.
        assertEquals("T6GS", new String(out, 0, 4, StandardCharsets.US_ASCII));
        assertEquals(main, new String(out, 8, out.length - 8, StandardCharsets.UTF_8));
        assertFalse(new File(dir, "mod/compiled/bad.gsc").exists());
    }

    @Test
    public void compilesAFileAndDecompilesItBack() throws Exception {
        String source = "main()\n{\n    level.x = 1;\n}\n";
        put("one.gsc", source);
        pick(R.id.button_gsc_compile_file, "one.gsc");
        // Once the log shows ok, compiling a single file opens a save picker for the result.
        awaitLog("one.gsc: ok, \\d+ ms\n");
        Intent save = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        assertEquals("application/octet-stream", save.getType());
        // The target file is created empty first so that the document URI handed back resolves to
        // an existing file.
        put("one.gso", "");
        shadowOf(a).receiveResult(save, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:one.gso")));
        // The expected size is 8 header bytes plus the source. The source is ASCII, so its 28
        // characters are 28 bytes, giving 36.
        awaitLog("saved one.gso \\(" + (8 + source.length()) + " bytes\\)\n");

        pick(R.id.button_gsc_decompile, "one.gso");
        awaitLog("decompiling one.gso \\(server\\) ...\none.gso: ok, \\d+ ms\n");
        save = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("text/plain", save.getType());
        put("back.gsc", "");
        shadowOf(a).receiveResult(save, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:back.gsc")));
        awaitLog("saved back.gsc");
        // The round trip restores the exact source text.
        assertEquals(source, new String(Files.readAllBytes(new File(dir, "back.gsc").toPath()), StandardCharsets.UTF_8));
    }

    /** Holds the compiler's one worker until hold opens, so the next job waits in the queue. */
    private T6GscCompiler holdWorker(CountDownLatch hold) {
        T6GscCompiler compiler = T6GscCompiler.get(a);
        compiler.decompile(0, new byte[0], r -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        return compiler;
    }

    @Test
    public void cancelStopsTheSubmittedJob() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        T6GscCompiler compiler = holdWorker(hold);
        put("one.gsc", "main()\n{\n}\n");
        // The compile job is submitted while the worker is held, so it is still queued when cancel
        // is clicked.
        pick(R.id.button_gsc_compile_file, "one.gsc");
        a.findViewById(R.id.button_gsc_cancel).performClick();
        hold.countDown();
        // A job submitted after the compile runs after it on the single worker. Waiting on that
        // job's result therefore means the compile job has already been handled or skipped.
        compiler.decompile(0, new byte[0], null).get();
        awaitLog("cancel requested\n");
        // With no result line and no save picker started, the cancelled job never completed.
        assertFalse(log(), log().contains("one.gsc: "));
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void shutdownEndsTheJobsStillQueued() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        T6GscCompiler compiler = holdWorker(hold);
        // This job is queued behind the held worker; its latch is never released in this test.
        T6GscCompiler.Job<T6GscResult> queued = compiler.compile(0, "q.gsc",
                "main()\n{\n}\n".getBytes(StandardCharsets.UTF_8), null, null);
        T6GscCompiler.shutdown();
        assertTrue("a dropped job is done", queued.isDone());
        // A job ended by shutdown counts as done and yields a null result.
        assertNull(queued.get());
    }

    @Test
    public void selfTestReportsEveryCaseAndClearCacheEmptiesTheCache() throws Exception {
        a.findViewById(R.id.button_gsc_selftest).performClick();
        awaitLog("self-test decompile: ok, \\d+ ms, has the variable: true\n");
        String log = log();
        // Each self-test case must appear with its status code and message. Lines that carry
        // timings vary, so they are matched by pattern below instead.
        for (String line : new String[] {"self-test: t6gsc stand-in 1 ",
                "\nself-test repeated compile: ok (cached)\n",
                "\nself-test syntax error: status 2 line 3 column 9: bad.gsc:3:9: error: expected an expression before ';'\n",
                "\nself-test missing header: status 2: hdr.gsc:1:9: error: header 'nothere/x' not found\n",
                "\nself-test junk bytecode: status 3: error: not compiled script bytecode (no header)\n",
                "\nself-test empty source: status 1: empty.gsc:1:1: error: empty source\n",
                "\nself-test done (cancelled job skipped: true)\n"}) {
            assertTrue(line + " in " + log, log.contains(line));
        }
        assertTrue(log, log.matches("(?s).*\nself-test gsc compile: ok, \\d+ ms, \\d+ bytes\n.*"));
        assertTrue(log, log.matches("(?s).*\nself-test csc compile: ok, \\d+ ms\n.*"));
        assertFalse(log, log.contains("should not"));

        // The self-test's compiles leave entries in the cache folder. Clear cache must empty the
        // folder but keep it, because an empty array is expected from list() rather than null.
        File cache = T6GscCompiler.get(a).cacheDir();
        assertTrue(cache.list().length > 0);
        a.findViewById(R.id.button_gsc_clear_cache).performClick();
        awaitLog("cache cleared\n");
        assertArrayEquals(new String[0], cache.list());
    }
}

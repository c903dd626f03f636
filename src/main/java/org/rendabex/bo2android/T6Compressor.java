package org.rendabex.bo2android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Packs the game's files with t6pack, a wasm packer hosted in a hidden
 * WebView that does its file I/O through the native {@link Bridge}. The
 * per-file decisions live in {@link T6CompressorPlan}.
 *
 * Every result reaches the destination through a .t6part file and a rename,
 * and .t6installer.json records a key and the output size per file, so a rerun
 * skips what is already done.
 */
final class T6Compressor {
    private static final String TAG = "t6android";
    private static final String HOST = "https://t6pack.local/";
    /** Extra free space required on top of the file size for a packing step. */
    private static final long SPACE_MARGIN = 64L * 1024 * 1024;
    /** "T6ZB" read as a little-endian u32. */
    private static final int T6ZB_MAGIC = 0x425A3654;

    /** One scanned file. packed is filled per run: the level already applied
        to the file, "unknown" for a T6ZB container of unproven level, or null
        for a file that is only copied. */
    static final class Entry {
        final String rel;
        final File file;
        final long size;
        final long modified;
        final String mode;       // mode of the file, or null when it belongs to every mode
        String packed;

        Entry(String rel, File file) {
            this.rel = rel;
            this.file = file;
            this.size = file.length();
            this.modified = file.lastModified();
            this.mode = T6CompressorPlan.modeOf(rel);
        }
    }

    static final class Options {
        File source;
        File destination;
        String level = "lossless";
        Set<String> modes = new LinkedHashSet<>(); // modes to process; files of other modes are skipped
    }

    interface Listener {
        void onNote(String line);
        void onProgress(double fraction, String rel, String label);
        /** error is null on success; read/written are package bytes handled. */
        void onFinished(String error, long read, long written, double seconds);
    }

    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean running;
    private volatile boolean cancelled;

    private WebView web;
    /**
     * Counted down once by the page's ready(); a run waits on it before its first job. destroy()
     * renews it for the next page.
     */
    private volatile CountDownLatch webReady = new CountDownLatch(1);

    private final Object jobLock = new Object();
    /**
     * slots maps a slot number to its open handle; byPath maps an opfs path to its slot.
     */
    private final Map<Integer, RandomAccessFile> slots = new HashMap<>();
    private final Map<String, Integer> byPath = new HashMap<>();
    private int nextSlot;
    private int jobId;
    private RandomAccessFile jobIn;
    /** Scratch directory that the packer's opfs paths map into. */
    private File jobTmp;
    /**
     * Written by the Bridge on the WebView's JS thread and read by the run thread.
     */
    private volatile double jobProgress;
    private String jobResult;
    private String jobError;
    private CountDownLatch jobDone;

    T6Compressor(Activity activity) {
        this.activity = activity;
    }

    boolean isRunning() {
        return running;
    }

    void cancel() {
        cancelled = true;
    }

    /** Recursively list the files a run will consider, sorted by relative
        path. */
    static List<Entry> scan(File source) {
        List<Entry> out = new ArrayList<>();
        File[] top = source.listFiles();
        if (top == null) {
            return out;
        }
        for (File f : top) {
            walk(f, f.getName(), out);
        }
        // Sorting by relative path gives every run the same file order.
        Collections.sort(out, (a, b) -> a.rel.compareTo(b.rel));
        return out;
    }

    private static void walk(File f, String rel, List<Entry> out) {
        String[] parts = rel.split("/");
        if (f.isDirectory()) {
            // At the top level, descend only into zone/, sound/, video/ and main/.
            String p0 = parts[0].toLowerCase(Locale.ROOT);
            // Below the top level every directory is entered. At the top only the four named
            // folders are.
            if (parts.length > 1 || p0.equals("zone") || p0.equals("sound")
                    || p0.equals("video") || p0.equals("main")) {
                File[] kids = f.listFiles();
                if (kids == null) {
                    return;
                }
                for (File k : kids) {
                    walk(k, rel + "/" + k.getName(), out);
                }
            }
            return;
        }
        // Files the plan does not want are left out of the listing and so are neither packed nor
        // copied.
        if (T6CompressorPlan.wanted(parts)) {
            out.add(new Entry(rel, f));
        }
    }

    /** A folder counts as a game only with files under zone/all/ and sound/. */
    static boolean looksLikeGame(List<Entry> entries) {
        boolean zone = false;
        boolean sound = false;
        for (Entry e : entries) {
            String l = e.rel.toLowerCase(Locale.ROOT);
            if (l.startsWith("zone/all/")) {
                zone = true;
            }
            if (l.startsWith("sound/")) {
                sound = true;
            }
        }
        return zone && sound;
    }

    /** Which modes a scanned listing contains, recognised by their common
        zone files. */
    static Set<String> modesPresent(List<Entry> entries) {
        Set<String> out = new LinkedHashSet<>();
        for (Entry e : entries) {
            String l = e.rel.toLowerCase(Locale.ROOT);
            // Each mode is recognised by its common zone file; frontend.ff marks sp.
            if (l.equals("zone/all/common_zm.ff")) { out.add("zm"); }
            if (l.equals("zone/all/common_mp.ff")) { out.add("mp"); }
            if (l.equals("zone/all/frontend.ff")) { out.add("sp"); }
        }
        return out;
    }

    /** Start a run on a background thread. Progress and finish callbacks are
        delivered on the main thread. Only one run at a time. */
    void start(Options options, Listener listener) {
        if (running) {
            return;
        }
        running = true;
        cancelled = false;
        ensureWebView();
        // The run happens off the main thread because pack() blocks waiting for the WebView, which
        // works on the main thread.
        Thread t = new Thread(() -> runAll(options, listener), "t6-compressor");
        t.start();
    }

    // ---- The run ----------------------------------------------------------

    private void runAll(Options opt, Listener listener) {
        long t0 = System.nanoTime();
        long read = 0;
        long written = 0;
        String error = null;
        JSONObject manifest = null;
        File manifestFile = new File(opt.destination, ".t6installer.json");
        File tmpDir = new File(opt.destination, ".t6pack-tmp");
        // Destination == source: t6pack works in place and nothing is copied.
        // Otherwise files that are not packed are copied from the source.
        boolean inPlace = sameFile(opt.source, opt.destination);
        try {
            if (!opt.destination.isDirectory() && !opt.destination.mkdirs()) {
                throw new IOException("cannot create " + opt.destination);
            }
            // Equal paths also count as inside, which is why inPlace is tested first.
            if (!inPlace && isInside(opt.destination, opt.source)) {
                throw new IOException("the destination is inside the game folder");
            }
            // Start clean: scratch left by an earlier run is discarded.
            deleteTree(tmpDir);
            if (!tmpDir.mkdirs()) {
                throw new IOException("cannot create " + tmpDir);
            }
            manifest = readManifest(manifestFile);
            JSONObject files = manifest.getJSONObject("files");
            // When copying elsewhere, the levels come from the source's own manifest. Files there
            // may already have been packed by an earlier in-place run.
            JSONObject srcFiles = inPlace ? files
                    : readManifest(new File(opt.source, ".t6installer.json")).getJSONObject("files");

            List<Entry> entries = scan(opt.source);
            if (!looksLikeGame(entries)) {
                throw new IOException("not a Black Ops II folder (zone/all and sound/ are missing)");
            }
            // Work list: files of no mode, or of a requested mode.
            List<Entry> work = new ArrayList<>();
            for (Entry e : entries) {
                if (e.mode == null || opt.modes.contains(e.mode)) {
                    work.add(e);
                }
            }

            // Levels already applied, as the source's manifest records them.
            for (Entry e : work) {
                e.packed = packedLevel(e, srcFiles.optJSONObject(e.rel));
            }

            long total = 0;
            for (Entry e : work) {
                total += e.size;
            }
            post(listener, 0, "", "");

            long done = 0;
            int filesDone = 0;
            for (Entry e : work) {
                if (cancelled) {
                    throw new InterruptedException();
                }
                String[] argv = T6CompressorPlan.argsFor(e.rel, e.packed, opt.level);
                String action = T6CompressorPlan.key(e.packed, argv, opt.level, e.size, e.modified);
                File out = new File(opt.destination, e.rel);
                JSONObject prev = files.optJSONObject(e.rel);
                // Skip only when the key matches and the output still exists with the recorded
                // length. A file that is missing or was resized is redone. Skipped files still
                // count toward read/written.
                if (prev != null && action.equals(prev.optString("key"))
                        && out.isFile() && out.length() == prev.optLong("out", -1)) {
                    done += e.size;
                    read += e.size;
                    written += out.length();
                    continue;
                }
                // In place, a file that is only copied would be copied onto itself, so it is
                // counted as done and gets no record.
                if (argv == null && inPlace) {
                    // A copy with nothing to copy: it is its own source.
                    done += e.size;
                    continue;
                }

                // Require room for the whole file, plus the margin when packing.
                needSpace(opt.destination, e.size + (argv == null ? 0 : SPACE_MARGIN));
                // Copied into final locals so the progress lambda can capture them.
                long base = done;
                long tot = total;
                long wrote;
                String how;
                if (argv == null) {
                    wrote = copy(e.file, out, listener, base, total);
                    how = "copy";
                } else {
                    // Progress for this file scales its fraction f into the whole run. For
                    // example, base 100 MB, size 50 MB, f 0.5 and total 400 MB give (100 + 25) /
                    // 400 = 0.3125.
                    String[] r = pack(e, argv, tmpDir,
                            f -> post(listener, (base + e.size * f) / Math.max(1, tot), e.rel, null));
                    if (r[0] == null) {
                        // Not packable: keep the file as it is.
                        note(listener, e.rel + ": " + r[1]);
                        // In place, an unpackable file is left untouched and gets no manifest
                        // record. The next run therefore tries it again.
                        if (inPlace) {
                            done += e.size;
                            continue;
                        }
                        wrote = copy(e.file, out, listener, base, total);
                        how = "copy";
                        // The record keeps the key of a copy rather than of the packing that
                        // failed.
                        action = T6CompressorPlan.key(e.packed, null, opt.level, e.size, e.modified);
                    } else {
                        place(new File(r[0]), out);
                        wrote = out.length();
                        how = r[1];
                    }
                }

                done += e.size;
                read += e.size;
                written += wrote;
                JSONObject rec = new JSONObject();
                rec.put("key", action);
                rec.put("out", wrote);
                files.put(e.rel, rec);
                if (argv != null || e.size > 64 * 1000 * 1000) {
                    double mb = 1e6;
                    note(listener, String.format(Locale.ROOT, "%s: %.1f → %.1f MB (%s)",
                            e.rel, e.size / mb, wrote / mb, how));
                }
                // Flushed every 25 files, so a crash loses at most 24 records. Those files are
                // simply redone on the next run.
                if (++filesDone % 25 == 0) {
                    writeManifest(manifestFile, manifest);
                }
                post(listener, done / (double) Math.max(1, total), "", null);
            }
            writeManifest(manifestFile, manifest);
        } catch (InterruptedException e) {
            error = "cancelled";
        } catch (Throwable t) {
            // Some exceptions have no message, so the exception's own text is used instead.
            error = t.getMessage() == null ? t.toString() : t.getMessage();
            Log.w(TAG, "compressor: " + error, t);
        } finally {
            // The manifest is saved even after an error or a cancel, so finished files are kept
            // for the next run. It is skipped when it was never read.
            if (manifest != null) {
                try {
                    writeManifest(manifestFile, manifest);
                } catch (Exception ignored) {
                }
            }
            // All packer handles are closed before the scratch directory is deleted.
            closeJob();
            deleteTree(tmpDir);
            // running is cleared before onFinished is posted, so a listener may call start() again
            // from onFinished.
            running = false;
            String finalError = error;
            double seconds = (System.nanoTime() - t0) / 1e9;
            Log.i(TAG, "compressor: " + (finalError == null ? "done" : finalError)
                    + String.format(Locale.ROOT, ", read %d, written %d, %.0f s", read, written, seconds));
            long fRead = read;
            long fWritten = written;
            main.post(() -> listener.onFinished(finalError, fRead, fWritten, seconds));
        }
    }

    /** The level already applied to a file: the one in its manifest entry
        when the recorded size still matches, "unknown" for any other T6ZB
        container, and null for files that are only copied or not packed. */
    private static String packedLevel(Entry e, JSONObject prev) {
        if ("copy".equals(T6CompressorPlan.kindOf(e.rel))) {
            return null;
        }
        // A recorded output size equal to the current size means the file on disk is the recorded
        // output, so its key names the level already applied.
        if (prev != null && prev.optLong("out", -1) == e.size) {
            String lvl = T6CompressorPlan.levelOfKey(prev.optString("key"));
            if (lvl != null) {
                return lvl;
            }
        }
        // A T6ZB file with no usable record is marked "unknown". A non-T6ZB file is treated as not
        // packed.
        return magic(e.file) == T6ZB_MAGIC ? "unknown" : null;
    }

    /** First four bytes of a file as a little-endian u32, 0 on error — enough
        to recognise T6ZB containers. */
    static int magic(File f) {
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] m = new byte[4];
            // Files shorter than four bytes yield 0 and never match the magic.
            if (in.read(m) != 4) {
                return 0;
            }
            // Example: the bytes 'T' 0x54, '6' 0x36, 'Z' 0x5A, 'B' 0x42 give 0x425A3654.
            return (m[0] & 0xff) | ((m[1] & 0xff) << 8) | ((m[2] & 0xff) << 16)
                    | ((m[3] & 0xff) << 24);
        } catch (IOException e) {
            return 0;
        }
    }

    // ---- File ops ----------------------------------------------------------

    /** Copy into a .t6part next to the target and rename once complete, so an
        interrupted copy never leaves truncated bytes where a finished file
        belongs. */
    private long copy(File from, File to, Listener listener, long base, long total)
            throws IOException, InterruptedException {
        File parent = to.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        File part = new File(to.getPath() + ".t6part");
        long n = 0;
        long last = 0;
        byte[] buf = new byte[1 << 20];
        try (InputStream in = new FileInputStream(from);
             OutputStream out = new FileOutputStream(part)) {
            int r;
            while ((r = in.read(buf)) > 0) {
                if (cancelled) {
                    throw new InterruptedException();
                }
                out.write(buf, 0, r);
                n += r;
                // Progress is posted about every 32 MiB, not for every 1 MiB buffer.
                if (n - last > (32 << 20)) {
                    last = n;
                    post(listener, (base + n) / (double) Math.max(1, total), to.getName(), null);
                }
            }
        } catch (IOException | InterruptedException e) {
            part.delete();
            throw e;
        }
        // A source that shrank or grew during the copy leaves no result and fails the run.
        if (n != from.length()) {
            part.delete();
            throw new IOException("short copy of " + from);
        }
        place(part, to);
        return n;
    }

    /** rename(), falling back to a copy through a .t6part next to the target
        when the rename fails. */
    private static void place(File from, File to) throws IOException {
        File parent = to.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        if (from.renameTo(to)) {
            return;
        }
        File part = new File(to.getPath() + ".t6part");
        // copy() passes its own .t6part as from. Then there is nothing to copy and only the final
        // rename is retried.
        if (!from.getPath().equals(part.getPath())) {
            try (InputStream in = new FileInputStream(from);
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[1 << 20];
                int r;
                while ((r = in.read(buf)) > 0) {
                    out.write(buf, 0, r);
                }
            }
            // After the fallback copy the original is removed, as a successful rename would have
            // done.
            from.delete();
        }
        if (!part.renameTo(to)) {
            throw new IOException("cannot replace " + to);
        }
    }

    private static void needSpace(File dir, long need) throws IOException {
        StatFs st = new StatFs(dir.getPath());
        long free = st.getAvailableBytes();
        if (free < need) {
            throw new IOException(String.format(Locale.ROOT,
                    "not enough free space: %.1f GB free, %.1f GB needed",
                    free / 1e9, need / 1e9));
        }
    }

    // ---- The packer (wasm inside a hidden WebView) ---------------------------

    /** Pack one file. The packer reads the source through inRead and writes
        its result to /opfs/out in the scratch directory. Returns {outPath,
        method} on success, or {null, reason} when the packer failed or its
        output is missing or unusable. */
    private String[] pack(Entry e, String[] argv, File tmpDir, Progress progress) throws InterruptedException, IOException {
        // The latch stays open once the page has called ready(), so only the first job waits. A
        // page that never loads fails the run after 30 s.
        if (!webReady.await(30, TimeUnit.SECONDS)) {
            throw new IOException("the packer did not start (WebView)");
        }
        int id;
        CountDownLatch done;
        synchronized (jobLock) {
            // Each job gets a new id. A progress(), done() or fail() call that still carries an
            // earlier job's id is ignored by the Bridge, so a late callback cannot finish or steer
            // the current job.
            id = ++jobId;
            // RandomAccessFile: the packer reads the source at arbitrary offsets.
            jobIn = new RandomAccessFile(e.file, "r");
            jobTmp = tmpDir;
            slots.clear();
            byPath.clear();
            nextSlot = 0;
            jobProgress = 0;
            jobResult = null;
            jobError = null;
            jobDone = done = new CountDownLatch(1);
        }
        JSONObject job = new JSONObject();
        try {
            job.put("name", e.file.getName());
            job.put("size", e.size);
            job.put("modified", e.modified);
            job.put("args", new JSONArray(T6CompressorPlan.commandLine(argv)));
        } catch (org.json.JSONException ex) {
            throw new IOException(ex);
        }
        // The job is passed as a quoted JSON string literal, so the page receives text it must
        // parse.
        String js = "window.t6pack(" + id + "," + JSONObject.quote(job.toString()) + ")";
        // evaluateJavascript is posted to the main thread because WebView calls must run there.
        main.post(() -> web.evaluateJavascript(js, null));

        // Report the page's progress while waiting for done() or fail(), or for destroy().
        while (!done.await(250, TimeUnit.MILLISECONDS)) {
            progress.on(jobProgress);
        }

        String result;
        String err;
        File output = null;
        // The output path is looked up before closeJob closes the handles.
        synchronized (jobLock) {
            result = jobResult;
            err = jobError;
            Integer out = byPath.get("/opfs/out");
            if (out != null) {
                output = opfsFile("/opfs/out");
            }
            closeJob();
        }
        // Once cancelled is set, the Bridge throws "cancelled" into the page on inRead and write.
        // The page's resulting failure is therefore reported as a cancel, not as a t6pack error.
        if (cancelled) {
            throw new InterruptedException();
        }
        if (err != null) {
            return new String[]{null, "t6pack: " + err};
        }
        try {
            JSONObject r = new JSONObject(result);
            long after = r.getLong("after");
            String method = r.optString("method", "packed");
            if (output == null || !output.isFile()) {
                return new String[]{null, "t6pack wrote no output"};
            }
            // The output must have exactly the size the packer reported.
            if (output.length() != after || after <= 0) {
                return new String[]{null, "output size " + output.length()
                        + " is not t6pack's " + after};
            }
            // A method named t6zb... must really produce a T6ZB container. Otherwise the next
            // run's packedLevel would not recognise the file.
            if (method.startsWith("t6zb") && magic(output) != T6ZB_MAGIC) {
                return new String[]{null, "the output is not a T6ZB container"};
            }
            return new String[]{output.getPath(), method};
        } catch (org.json.JSONException ex) {
            return new String[]{null, "t6pack result: " + ex.getMessage()};
        }
    }

    interface Progress {
        void on(double fraction);
    }

    private File opfsFile(String path) {
        // Map an opfs path onto a flat file name in the scratch directory.
        String name = path.replaceFirst("^/opfs/", "").replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(jobTmp, name);
    }

    private void closeJob() {
        synchronized (jobLock) {
            for (RandomAccessFile f : slots.values()) {
                try {
                    f.close();
                } catch (IOException ignored) {
                }
            }
            slots.clear();
            if (jobIn != null) {
                try {
                    jobIn.close();
                } catch (IOException ignored) {
                }
                jobIn = null;
            }
        }
    }

    private void ensureWebView() {
        main.post(() -> {
            if (web != null) {
                return;
            }
            web = new WebView(activity);
            web.getSettings().setJavaScriptEnabled(true);
            web.getSettings().setAllowFileAccess(false);
            web.getSettings().setAllowContentAccess(false);
            web.addJavascriptInterface(new Bridge(), "T6Pack");
            web.setWebViewClient(new WebViewClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    // Requests outside the host get an empty response; the
                    // host's own files are served from the app's assets.
                    String url = request.getUrl().toString();
                    // Any URL outside HOST gets an empty text response, so the page can fetch
                    // nothing from the network.
                    if (!url.startsWith(HOST)) {
                        return new WebResourceResponse("text/plain", "utf-8", null);
                    }
                    String name = url.substring(HOST.length());
                    String mime = name.endsWith(".wasm") ? "application/wasm"
                            : name.endsWith(".mjs") ? "text/javascript"
                            : name.endsWith(".html") ? "text/html" : null;
                    // Only flat .wasm, .mjs and .html names are served from assets/compressor/.
                    // Names with a slash or ".." are never served from assets.
                    if (mime == null || name.contains("/") || name.contains("..")) {
                        return null;
                    }
                    try {
                        return new WebResourceResponse(mime, "utf-8",
                                activity.getAssets().open("compressor/" + name));
                    } catch (IOException e) {
                        return null;
                    }
                }
            });
            web.setVisibility(View.INVISIBLE);
            ViewGroup root = activity.findViewById(android.R.id.content);
            // A 1×1 invisible view is attached to the content root so the page loads and runs.
            root.addView(web, new ViewGroup.LayoutParams(1, 1));
            web.loadUrl(HOST + "host.html");
        });
    }

    /** Cancel any run, then detach and destroy the page. The next start()
        builds a new one. */
    void destroy() {
        cancelled = true;
        // The page goes without calling done() or fail(), so a job in flight is released here
        // and ends as a cancel.
        synchronized (jobLock) {
            if (jobDone != null) {
                jobDone.countDown();
            }
        }
        webReady = new CountDownLatch(1);
        main.post(() -> {
            if (web == null) {
                return;
            }
            ViewGroup parent = (ViewGroup) web.getParent();
            if (parent != null) {
                parent.removeView(web);
            }
            web.destroy();
            web = null;
        });
    }

    private final class Bridge {
        @JavascriptInterface
        public void ready() {
            webReady.countDown();
        }

        @JavascriptInterface
        public String inRead(double pos, int len) {
            synchronized (jobLock) {
                // Once cancelled, every source read throws into the page so the packer stops.
                if (cancelled || jobIn == null) {
                    throw new IllegalStateException("cancelled");
                }
                // Positions arrive as JS numbers (doubles), which hold integers exactly up to
                // 2^53.
                long at = (long) pos;
                try {
                    long n = Math.max(0, jobIn.length() - at);
                    // Reads are clipped at end of file. A read at or past the end returns an empty
                    // string.
                    byte[] b = new byte[(int) Math.min(len, n)];
                    jobIn.seek(at);
                    jobIn.readFully(b);
                    return Base64.encodeToString(b, Base64.NO_WRAP);
                } catch (IOException e) {
                    throw new IllegalStateException(e.getMessage());
                }
            }
        }

        /** Open a scratch file and return its slot, or -1. write != 0 opens
            for writing and truncates; write == 0 returns the slot already open
            for the path, or opens the file only if it exists. */
        @JavascriptInterface
        public int open(String path, int write) {
            synchronized (jobLock) {
                try {
                    Integer existing = byPath.get(path);
                    File f = opfsFile(path);
                    if (write == 0) {
                        if (existing != null) {
                            return existing;
                        }
                        if (!f.isFile()) {
                            return -1;
                        }
                    }
                    // Reopening a path closes its old handle and keeps its slot.
                    if (existing != null) {
                        // The old handle is closed and its slot number reused, so the page's slot
                        // stays valid.
                        slots.remove(existing).close();
                    }
                    int slot = existing != null ? existing : nextSlot++;
                    RandomAccessFile raf = new RandomAccessFile(f, "rw");
                    if (write != 0) {
                        // Opening for writing truncates, so leftovers from a previous open never
                        // trail the new data.
                        raf.setLength(0);
                    }
                    slots.put(slot, raf);
                    byPath.put(path, slot);
                    return slot;
                } catch (IOException e) {
                    return -1;
                }
            }
        }

        @JavascriptInterface
        public String read(int slot, int len, double at) {
            synchronized (jobLock) {
                try {
                    RandomAccessFile f = slots.get(slot);
                    long n = Math.max(0, f.length() - (long) at);
                    byte[] b = new byte[(int) Math.min(len, n)];
                    f.seek((long) at);
                    f.readFully(b);
                    return Base64.encodeToString(b, Base64.NO_WRAP);
                } catch (IOException | NullPointerException e) {
                    throw new IllegalStateException("read: " + e.getMessage());
                }
            }
        }

        @JavascriptInterface
        public int write(int slot, String base64, double at) {
            synchronized (jobLock) {
                if (cancelled) {
                    throw new IllegalStateException("cancelled");
                }
                try {
                    byte[] b = Base64.decode(base64, Base64.DEFAULT);
                    RandomAccessFile f = slots.get(slot);
                    f.seek((long) at);
                    f.write(b);
                    return b.length;
                } catch (IOException | NullPointerException e) {
                    throw new IllegalStateException("write: " + e.getMessage());
                }
            }
        }

        /** Returned as a double: file sizes can exceed the int range. */
        @JavascriptInterface
        public double size(int slot) {
            synchronized (jobLock) {
                try {
                    return slots.get(slot).length();
                } catch (IOException | NullPointerException e) {
                    // An unknown slot or an I/O error reports size 0.
                    return 0;
                }
            }
        }

        @JavascriptInterface
        public void close(int slot) {
            synchronized (jobLock) {
                try {
                    RandomAccessFile f = slots.get(slot);
                    if (f != null) {
                        // close() only syncs to disk. The handle stays in slots until remove(),
                        // rename() over it, reopen or closeJob.
                        f.getFD().sync();
                    }
                } catch (IOException ignored) {
                }
            }
        }

        @JavascriptInterface
        public int rename(String from, String to) {
            synchronized (jobLock) {
                Integer fromSlot = byPath.get(from);
                if (fromSlot == null) {
                    return 0;
                }
                Integer toSlot = byPath.remove(to);
                // A handle already open on the target is closed. The source keeps its slot under
                // the new path.
                if (toSlot != null && !toSlot.equals(fromSlot)) {
                    try {
                        slots.remove(toSlot).close();
                    } catch (IOException ignored) {
                    }
                }
                File src = opfsFile(from);
                File dst = opfsFile(to);
                // A failed rename returns 0 and leaves both mappings as they were, apart from the
                // closed target handle.
                if (!src.renameTo(dst)) {
                    return 0;
                }
                byPath.remove(from);
                byPath.put(to, fromSlot);
                return 1;
            }
        }

        @JavascriptInterface
        public void remove(String path) {
            synchronized (jobLock) {
                Integer slot = byPath.remove(path);
                if (slot != null) {
                    try {
                        slots.remove(slot).close();
                    } catch (IOException ignored) {
                    }
                }
                opfsFile(path).delete();
            }
        }

        @JavascriptInterface
        public double stat(String path) {
            synchronized (jobLock) {
                File f = opfsFile(path);
                return f.isFile() ? f.length() : -1;
            }
        }

        @JavascriptInterface
        public void progress(int id, double fraction) {
            if (id == jobId) {
                jobProgress = fraction;
            }
        }

        @JavascriptInterface
        public void done(int id, String json) {
            synchronized (jobLock) {
                if (id == jobId && jobDone != null) {
                    jobResult = json;
                    jobDone.countDown();
                }
            }
        }

        @JavascriptInterface
        public void fail(int id, String message) {
            synchronized (jobLock) {
                if (id == jobId && jobDone != null) {
                    jobError = message;
                    jobDone.countDown();
                }
            }
        }
    }

    // ---- Manifest io --------------------------------------------------------

    static JSONObject readManifest(File f) {
        try {
            if (f.isFile()) {
                // A missing, unreadable or malformed manifest, or one without a "files" object, is
                // replaced by an empty version 1 manifest.
                byte[] b = new byte[(int) f.length()];
                try (FileInputStream in = new FileInputStream(f)) {
                    int n = 0;
                    while (n < b.length) {
                        int r = in.read(b, n, b.length - n);
                        if (r < 0) {
                            break;
                        }
                        n += r;
                    }
                }
                JSONObject m = new JSONObject(new String(b, StandardCharsets.UTF_8));
                if (m.optJSONObject("files") != null) {
                    return m;
                }
            }
        } catch (Exception ignored) {
        }
        try {
            JSONObject m = new JSONObject();
            m.put("version", 1);
            m.put("files", new JSONObject());
            return m;
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void writeManifest(File f, JSONObject m) throws IOException {
        // Written to a .t6part and renamed, so the manifest on disk is always either the old or
        // the new version.
        File part = new File(f.getPath() + ".t6part");
        try (OutputStream out = new FileOutputStream(part)) {
            out.write(m.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!part.renameTo(f)) {
            throw new IOException("cannot write " + f);
        }
    }

    // ---- Helpers --------------------------------------------------------------

    private void post(Listener listener, double fraction, String rel, String label) {
        main.post(() -> listener.onProgress(fraction, rel, label));
    }

    private void note(Listener listener, String line) {
        Log.i(TAG, "compressor: " + line);
        main.post(() -> listener.onNote(line));
    }

    private static boolean sameFile(File a, File b) {
        try {
            return a.getCanonicalFile().equals(b.getCanonicalFile());
        } catch (IOException e) {
            return a.getAbsoluteFile().equals(b.getAbsoluteFile());
        }
    }

    static boolean isInside(File child, File parent) {
        try {
            // The trailing separator keeps "/a/bc" from counting as inside "/a/b".
            String c = child.getCanonicalPath() + File.separator;
            String p = parent.getCanonicalPath() + File.separator;
            return c.startsWith(p);
        } catch (IOException e) {
            return false;
        }
    }

    private static void deleteTree(File f) {
        if (f == null || !f.exists()) {
            return;
        }
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) {
                deleteTree(k);
            }
        }
        f.delete();
    }
}

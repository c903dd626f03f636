package org.rendabex.bo2android;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Background driver around {@link T6Gsc}: every compile/decompile runs on one
 * worker thread with a large stack.
 */
public final class T6GscCompiler {

    /** Size the compile cache is trimmed to after each job. */
    static final long CACHE_MAX_BYTES = 64L * 1024 * 1024;

    /** Where the bulk folder compile stores results. */
    static final String OUTPUT_FOLDER = "compiled";

    /** Stack size of the worker thread. */
    private static final long STACK_BYTES = 64L * 1024 * 1024;

    /**
     * Callback for a finished job. It runs only when the work returns normally. It does not run if
     * the work throws, or if the job was retired before it started.
     */
    public interface Listener<T> {

        /** Called on the worker thread once the job has stopped. */
        void onDone(T value);
    }

    /** Reports bulk-compile progress; called on the worker thread. */
    public interface Progress {

        /**
         * Called once per compiled script, counting from 1. For example, three scripts give (1,3),
         * (2,3), (3,3). A cancelled script stops the run without a call.
         */
        void onScript(int done, int total, Entry entry);
    }

    /** Handle to one submitted job; {@link #cancel()} is best effort. */
    public static final class Job<T> {

        /**
         * finished[0] means the work has stopped or was retired, and the token has been freed.
         * finished[1] means the worker has claimed the job. Both are guarded by lock, which is
         * shared with the wrapper built in submit.
         */
        private final Future<T> future;
        private final long token;
        private final Object lock;
        private final boolean[] finished;

        private Job(Future<T> future, long token, Object lock, boolean[] finished) {
            this.future = future;
            this.token = token;
            this.lock = lock;
            this.finished = finished;
        }

        /** Atomically raises the token and retires it if still queued. */
        public void cancel() {
            // The native token is raised only while it is still live. Once finished[0] is set,
            // freeCancel has already run for it.
            synchronized (lock) {
                if (!finished[0]) {
                    T6Gsc.cancel(token);
                }
                // cancel(false) never interrupts and succeeds only for a job still queued.
                // Checking finished[1] under the lock ensures that exactly one side, this one or
                // the wrapper, frees the token.
                if (!finished[0] && !finished[1] && future.cancel(false)) {
                    finished[0] = true;
                    T6Gsc.freeCancel(token);
                }
            }
        }

        public boolean isDone() {
            return future.isDone();
        }

        public T get() throws Exception {
            return future.get();
        }
    }

    private static T6GscCompiler instance;

    private final Context app;
    private final ExecutorService worker;

    /**
     * Process-wide singleton. It keeps only the application context, so holding it does not pin an
     * activity.
     */
    public static synchronized T6GscCompiler get(Context context) {
        if (instance == null) {
            instance = new T6GscCompiler(context);
        }
        return instance;
    }

    private T6GscCompiler(Context context) {
        app = context.getApplicationContext();
        // A single thread runs jobs one at a time in submission order, from an unbounded queue.
        // The idle thread exits after 30 s because of allowCoreThreadTimeOut.
        worker = new ThreadPoolExecutor(
            1, 1, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(),
            r -> {
                // The stack size is a request that the VM may ignore. Daemon, so the worker never
                // keeps the process alive on its own.
                Thread t = new Thread(null, r, "t6gsc", STACK_BYTES);
                t.setDaemon(true);
                return t;
            });
        ((ThreadPoolExecutor) worker).allowCoreThreadTimeOut(true);
    }

    public File cacheDir() {
        return new File(app.getCacheDir(), "t6gsc");
    }

    /**
     * A limit of 0 trims the cache to empty.
     */
    public void clearCache() {
        T6Gsc.trimCache(cacheDir().getAbsolutePath(), 0);
    }

    /**
     * The token belongs to the returned job. It is freed exactly once: either in the wrapper's
     * finally, or by Job.cancel when the work never started, or by the wrapper when shutdown
     * dropped the job.
     */
    private <T> Job<T> submit(Callable<T> work, Listener<T> listener, long token) {
        Object lock = new Object();
        boolean[] finished = new boolean[] {false, false};
        Future<T> future = worker.submit(() -> {
            synchronized (lock) {
                // Retired by cancel while queued, so the work must not run and the token is
                // already freed.
                if (finished[0]) {
                    return null;
                }
                // Dropped by shutdown while queued: retired without running the work.
                if (worker.isShutdown()) {
                    finished[0] = true;
                    T6Gsc.freeCancel(token);
                    return null;
                }
                finished[1] = true;
            }
            T value;
            // The finally frees the token even when the work throws. In that case the listener is
            // skipped and the exception surfaces through Job.get().
            try {
                value = work.call();
            } finally {
                synchronized (lock) {
                    finished[0] = true;
                    // The work has stopped, so the token can be retired.
                    T6Gsc.freeCancel(token);
                }
            }
            // Runs after the token is retired, so calling cancel from the listener no longer
            // reaches the native side.
            if (listener != null) {
                listener.onDone(value);
            }
            return value;
        });
        return new Job<>(future, token, lock, finished);
    }

    // -- single text ------------------------------------------------------

    public Job<T6GscResult> compile(int instanceType, String name, byte[] source,
            String[] includeRoots, Listener<T6GscResult> listener) {
        // The token is created on the caller's thread so the returned Job can cancel before the
        // work starts.
        long token = T6Gsc.newCancel();
        return submit(() -> {
            T6GscResult r = T6Gsc.compile(instanceType, name, source, includeRoots,
                cacheDir().getAbsolutePath(), token);
            // Trimmed after every single compile to keep the cache at CACHE_MAX_BYTES.
            T6Gsc.trimCache(cacheDir().getAbsolutePath(), CACHE_MAX_BYTES);
            return r;
        }, listener, token);
    }

    public Job<T6GscResult> decompile(int instanceType, byte[] bytecode, Listener<T6GscResult> listener) {
        long token = T6Gsc.newCancel();
        return submit(() -> T6Gsc.decompile(instanceType, bytecode, token), listener, token);
    }

    // -- SAF helpers ------------------------------------------------------

    public static byte[] read(ContentResolver resolver, Uri file) throws IOException {
        // read blocks until at least one byte or end of stream, so the loop ends only at end of
        // stream. The whole content is held in memory.
        try (InputStream in = resolver.openInputStream(file)) {
            if (in == null) {
                throw new IOException("cannot open " + file);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    public static void write(ContentResolver resolver, Uri file, byte[] bytes) throws IOException {
        // Mode "wt" truncates, so overwriting a longer earlier output leaves no stale tail.
        try (OutputStream out = resolver.openOutputStream(file, "wt")) {
            if (out == null) {
                throw new IOException("cannot write " + file);
            }
            out.write(bytes);
        }
    }

    /**
     * path is relative to the tree root and joined with "/".
     */
    private static final class Doc {

        final String id;
        final String name;
        final String path;
        final boolean dir;

        Doc(String id, String name, String path, boolean dir) {
            this.id = id;
            this.name = name;
            this.path = path;
            this.dir = dir;
        }
    }

    /**
     * Depth-first listing, with each folder added before its contents. A null cursor is treated as
     * an empty folder.
     */
    private static void list(ContentResolver resolver, Uri tree, String parentId,
            String prefix, List<Doc> out) {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId);
        String[] cols = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE
        };
        try (Cursor c = resolver.query(children, cols, null, null, null)) {
            if (c == null) {
                return;
            }
            while (c.moveToNext()) {
                String id = c.getString(0);
                String name = c.getString(1);
                boolean dir = DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2));
                // For example, prefix "maps/mp" and name "x.gsc" give "maps/mp/x.gsc".
                String path = prefix.isEmpty() ? name : prefix + "/" + name;
                // A previous run's results must not be compiled back in.
                if (dir && prefix.isEmpty() && OUTPUT_FOLDER.equals(name)) {
                    continue;
                }
                out.add(new Doc(id, name, path, dir));
                if (dir) {
                    list(resolver, tree, id, path, out);
                }
            }
        }
    }

    private static String lower(String s) {
        // ROOT keeps case folding independent of the device language, so extension checks behave
        // the same everywhere.
        return s.toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the first child whose display name matches exactly, including case. Otherwise it
     * creates a folder with that name under parent.
     */
    private static Uri childFolder(ContentResolver resolver, Uri tree, Uri parent,
            String name) throws IOException {
        String parentId = DocumentsContract.getDocumentId(parent);
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId);
        String[] cols = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME
        };
        try (Cursor c = resolver.query(children, cols, null, null, null)) {
            while (c != null && c.moveToNext()) {
                if (name.equals(c.getString(1))) {
                    return DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0));
                }
            }
        }
        Uri made = DocumentsContract.createDocument(resolver, parent,
            DocumentsContract.Document.MIME_TYPE_DIR, name);
        if (made == null) {
            throw new IOException("cannot create the folder " + name);
        }
        return made;
    }

    /** Creates (or reuses) the output file at compiled/relPath. */
    private static Uri outputFile(ContentResolver resolver, Uri tree, String relPath)
            throws IOException {
        // For relPath "maps/mp/x.gsc" this resolves compiled/maps/mp/x.gsc, creating compiled,
        // maps and mp as needed.
        String rootId = DocumentsContract.getTreeDocumentId(tree);
        Uri dir = DocumentsContract.buildDocumentUriUsingTree(tree, rootId);
        dir = childFolder(resolver, tree, dir, OUTPUT_FOLDER);
        String[] parts = relPath.split("/");
        for (int i = 0; i < parts.length - 1; i++) {
            dir = childFolder(resolver, tree, dir, parts[i]);
        }
        String file = parts[parts.length - 1];
        String dirId = DocumentsContract.getDocumentId(dir);
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, dirId);
        String[] cols = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME
        };
        try (Cursor c = resolver.query(children, cols, null, null, null)) {
            while (c != null && c.moveToNext()) {
                if (file.equals(c.getString(1))) {
                    return DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0));
                }
            }
        }
        Uri made = DocumentsContract.createDocument(resolver, dir, "application/octet-stream", file);
        if (made == null) {
            throw new IOException("cannot create " + relPath);
        }
        return made;
    }

    // -- bulk folder compile ----------------------------------------------

    public static final class Entry {

        public final String name;     // relative path inside the source folder
        public final T6GscResult result;
        public final String written;  // output relative path, "" if not written

        Entry(String name, T6GscResult result, String written) {
            this.name = name;
            this.result = result;
            this.written = written;
        }
    }

    /**
     * Compiles every .gsc/.csc found anywhere under {@code tree}, writing the
     * results to a {@code compiled/} subfolder that mirrors the layout.
     * Existing output files are reused and overwritten.  Every .gsh header is
     * visible to every script, however deep it sits.
     */
    public Job<List<Entry>> compileFolder(Uri tree,
            Progress progress, Listener<List<Entry>> listener) {
        // Order: list the tree, stage every header, then compile scripts one by one. The staging
        // folder is removed and the cache trimmed once the job ends, also when staging fails.
        long token = T6Gsc.newCancel();
        return submit(() -> {
            ContentResolver resolver = app.getContentResolver();
            List<Doc> docs = new ArrayList<>();
            list(resolver, tree, DocumentsContract.getTreeDocumentId(tree), "", docs);

            // Stage the headers recursively under one include root, so every
            // header is visible to every script.
            File stage = new File(app.getCacheDir(), "t6gsc_stage/"
                + Long.toHexString(System.nanoTime()));
            List<Entry> entries = new ArrayList<>();
            try {
                List<Doc> scripts = new ArrayList<>();
                // Headers are all staged before any script compiles, because any script may include
                // any header. Files that are not .gsh, .gsc or .csc are ignored.
                for (Doc d : docs) {
                    if (d.dir) {
                        continue;
                    }
                    String n = lower(d.name);
                    if (n.endsWith(".gsh")) {
                        File f = new File(stage, d.path);
                        // isDirectory is checked first because mkdirs returns false when the folder
                        // already exists.
                        if (!f.getParentFile().isDirectory() && !f.getParentFile().mkdirs()) {
                            throw new IOException("cannot stage " + d.path);
                        }
                        try (FileOutputStream out = new FileOutputStream(f)) {
                            out.write(read(resolver, DocumentsContract.buildDocumentUriUsingTree(
                                tree, d.id)));
                        }
                    } else if (n.endsWith(".gsc") || n.endsWith(".csc")) {
                        scripts.add(d);
                    }
                }

                String[] roots = new String[] {stage.getAbsolutePath()};
                for (int i = 0; i < scripts.size(); i++) {
                    Doc d = scripts.get(i);
                    byte[] src = read(resolver, DocumentsContract.buildDocumentUriUsingTree(
                        tree, d.id));
                    // d.path is passed as the name, so reported errors name the script's path
                    // within the tree.
                    T6GscResult r = T6Gsc.compile(T6Gsc.instanceFor(d.name), d.path,
                        src, roots, cacheDir().getAbsolutePath(), token);
                    // A cancelled script is recorded without output and ends the run. Scripts
                    // after it get no entry.
                    if (r.status == T6GscResult.CANCELLED) {
                        entries.add(new Entry(d.path, r, ""));
                        break;
                    }
                    String written = "";
                    // A failed script is recorded with written = "" and writes nothing. Any output
                    // from an earlier run stays in place.
                    if (r.ok()) {
                        write(resolver, outputFile(resolver, tree, d.path), r.output);
                        written = OUTPUT_FOLDER + "/" + d.path;
                    }
                    Entry e = new Entry(d.path, r, written);
                    entries.add(e);
                    if (progress != null) {
                        progress.onScript(i + 1, scripts.size(), e);
                    }
                }
                return entries;
            } finally {
                deleteTree(stage);
                T6Gsc.trimCache(cacheDir().getAbsolutePath(), CACHE_MAX_BYTES);
            }
        }, listener, token);
    }

    /**
     * Children are deleted before their parent, because File.delete fails on a non-empty folder.
     * Results are ignored.
     */
    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    /** Stops the worker; pending jobs are dropped. */
    public static synchronized void shutdown() {
        // shutdownNow interrupts the worker and drops queued jobs without calling their listeners.
        // Each dropped job is run here only to retire it: its token is freed and its get()
        // returns null. The next get() builds a fresh instance.
        if (instance != null) {
            for (Runnable dropped : instance.worker.shutdownNow()) {
                dropped.run();
            }
            instance = null;
        }
    }
}

/*
 * Checks a remote version manifest for a source package, downloads assets over HTTP with
 * resumable, hash-checked transfers, and installs the source package into <filesDir>/guest.
 * check() parses version.json into Component blocks and asks T6SourceState whether the published
 * source beats the installed one. installedSourceCode() derives the installed one from the
 * properties file that installSource() writes last. installSource() and downloadKennel() both go
 * through downloadTo(), which streams into a sha-named .partial file, resumes with Range requests,
 * and renames onto the target only after the sha256 matches. The three constructor fields are the
 * only instance state, and nothing caches results between calls.
 */
package org.rendabex.bo2android;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The update client of the Android launcher: it talks to the update Worker, downloads the assets
 * the player chose to accept and installs them.
 *
 * <p>Two kinds of updates exist:
 *
 * <ul>
 *   <li><b>source</b> — ships as a zip and is installed in {@code <filesDir>/guest}, side by side
 *       with the guest files.
 *   <li><b>The APK</b> — <em>metadata only</em>. {@link #check()} reads the {@code apk} block of
 *       the release manifest, and {@link #downloadApk(Component, Progress)} returns {@code null}
 *       without touching the network.
 * </ul>
 *
 * <p>A sha256 mismatch is a hard error (the download is dropped). Everything here runs off the
 * main thread.
 */
final class T6Updater {
    /**
     * Name of the properties file in <filesDir>/guest that records the installed source's
     * sourceVersion, sourceCode and apkCode; installSource() writes it last and sourceManifest()
     * reads it back.
     */
    static final String SOURCE_MANIFEST = "guest_images.update.properties";

    /** Base URL of the update Worker's public routes. */
    private static final String GATEWAY = "https://updates.example/v1/public";

    /** What one release offers, as the version manifest serves it. Either block may be absent. */
    static final class Check {
        /**
         * Stays null after check(), since the only assignment check() makes to it stores null.
         */
        Component apk;
        Component source;
        /** Version string of the installed local source update, "" when none. */
        String sourceCurrent = "";

        /**
         * True when check() kept either block; with apk left null by check(), this reduces to
         * whether a source update is offered.
         */
        boolean any() {
            return apk != null || source != null;
        }
    }

    /** One updatable component of the release manifest. */
    static final class Component {
        final String version;
        final int code;
        final String tag; // release tag that carries the asset
        final String asset;
        final String sha256;
        final int minApkCode; // source only; 0 when absent

        /**
         * Missing keys fall back to "" or 0, so a partial block still builds; sha256 is lowercased
         * so it compares equal to the lowercase hex that sha256(File) produces.
         */
        Component(JSONObject o) {
            version = o.optString("version", "");
            code = o.optInt("code", 0);
            tag = o.optString("tag", "");
            asset = o.optString("asset", "");
            sha256 = o.optString("sha256", "").toLowerCase();
            minApkCode = o.optInt("minApkCode", 0);
        }
    }

    /** Byte-progress callback; called from the download thread. */
    interface Progress {
        void onProgress(String asset, long done, long total);
    }

    private final File filesDir; // installed source lives in <filesDir>/guest
    private final File cacheDir; // downloads land here before being accepted
    private final int installedApkCode; // drives the source minApkCode gate

    T6Updater(File filesDir, File cacheDir, int installedApkCode) {
        this.filesDir = filesDir;
        this.cacheDir = cacheDir;
        this.installedApkCode = installedApkCode;
    }

    /** True when the gateway is configured. */
    static boolean configured() {
        // The update boundary is the gateway. A channel key, when configured, is only an
        // optional deployment gate and must never silence updates when it is absent.
        return !GATEWAY.isEmpty();
    }

    /**
     * The "latest" tag short-circuits to the manifest route and ignores asset; other tags map to
     * /asset/<tag>/<asset> with both parts URI-encoded, so a tag like "v1 beta" becomes
     * "v1%20beta".
     */
    private static String assetUrl(String tag, String asset) {
        if ("latest".equals(tag)) return GATEWAY + "/version.json";
        return GATEWAY + "/asset/" + Uri.encode(tag) + "/" + Uri.encode(asset);
    }

    /** Downloads the kennel manifest and returns it as text. */
    String kennelManifestText() throws IOException {
        // Passing no sink and no callback makes download() buffer the whole body in memory and
        // return it.
        byte[] b = download(GATEWAY + "/kennel/kennel.json", null, null);
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Download one kennel zip into the cache unless a copy with the expected size and sha256 is
     * already there, then check its size.
     */
    File downloadKennel(T6KennelPackage.Manifest m, Progress progress) throws IOException {
        File out = new File(cacheDir, m.asset);
        // Reuses a cached zip only when both size and full-file hash match, so a truncated or
        // altered copy is fetched again; hashing reads the whole file on every call.
        if (out.isFile() && out.length() == m.size && m.sha256.equals(sha256(out))) return out;
        downloadTo(
                GATEWAY + "/kennel/asset/" + Uri.encode(m.asset),
                out,
                m.sha256,
                progress,
                m.asset);
        // downloadTo() has already matched the hash when a pin was given, so this check catches a
        // manifest size that disagrees with the file, or any size mismatch when the pin is empty
        // and hashing was skipped.
        if (out.length() != m.size) {
            out.delete();
            throw new IOException(m.asset + ": tamanho não confere");
        }
        return out;
    }

    /** What the release offers right now. Throws IOException when the Worker is unreachable. */
    Check check() throws IOException {
        String text =
                new String(
                        download(assetUrl("latest", "version.json"), null, null),
                        StandardCharsets.UTF_8);
        JSONObject root = json(text);
        Check c = new Check();
        // Read before parsing so the installed version is reported even when the remote manifest
        // has no source block.
        c.sourceCurrent = installedSourceVersion();
        try {
            if (root.has("apk")) {
                Component apk = new Component(root.getJSONObject("apk"));
                // The APK block is reporting-only: this client has no in-app APK installer, so
                // no APK is surfaced here.
                if (apk.code > installedApkCode) c.apk = null;
            }
            if (root.has("source")) {
                Component source = new Component(root.getJSONObject("source"));
                // minApkCode defaults to 0 when absent, so a source without the key always counts
                // as compatible.
                boolean apkCompatible = source.minApkCode <= installedApkCode;
                // T6SourceState decides whether the published source is offered; a source the
                // installed APK cannot run fails the check unless an APK is offered.
                if (T6SourceState.offerRemote(
                        source.code, source.minApkCode, installedApkCode, installedSourceCode())) {
                    c.source = source;
                }
                // c.apk is null here on every path, so a source with, say, minApkCode 40 on
                // installed code 35 always makes check() throw, whatever offerRemote answered.
                if (!apkCompatible && c.apk == null) {
                    throw new IOException("a source " + source.version + " exige um launcher mais novo");
                }
            }
        } catch (JSONException e) {
            // Raised when an "apk" or "source" key holds something other than an object; callers
            // then see one IOException type for every failure.
            throw new IOException("version.json inválido: " + e.getMessage());
        }
        return c;
    }

    /** Build code of the installed source; a manifest whose files do not verify counts as none. */
    int installedSourceCode() {
        Properties installed = sourceManifest(filesDir);
        // A missing or unreadable manifest, or a missing, blank or non-numeric sourceCode, all
        // give 0.
        int publishedCode = installed == null ? 0 : parseInt(installed.getProperty("sourceCode"));
        // The verification flag short-circuits, so T6GuestImage.updateVerifies is consulted only
        // when the manifest names a positive code; the final argument is passed through as given.
        return T6SourceState.installedCode(
                publishedCode,
                publishedCode > 0 && T6GuestImage.updateVerifies(filesDir),
                BuildConfig.T6_SOURCE_CODE);
    }

    /** Version string of the installed source under the same rules as
     *  {@link #installedSourceCode()}: {@code sourceVersion} when the manifest is there and its
     *  code is the installed one, "" otherwise. */
    String installedSourceVersion() {
        Properties installed = sourceManifest(filesDir);
        // The manifest is read twice, once here and once inside installedSourceCode(). The version
        // is returned only when the two codes agree: published 12 with installed 12 yields
        // sourceVersion, and any other installed code yields "".
        return installed != null && installedSourceCode() == parseInt(installed.getProperty("sourceCode"))
                ? installed.getProperty("sourceVersion", "")
                : "";
    }

    /** Reads the installed source manifest, or returns null when it is missing or unreadable. */
    static Properties sourceManifest(File filesDir) {
        File manifest = new File(new File(filesDir, "guest"), SOURCE_MANIFEST);
        // Returning null instead of throwing lets callers treat a source that was never installed
        // and one that is unreadable alike, as code 0.
        if (!manifest.isFile()) return null;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(manifest)) {
            p.load(in);
            return p;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Download the source zip, verify it, and install it into {@code <filesDir>/guest}. The
     * downloaded zip is removed once extracted, the staging directory after the move. Throws
     * IOException on any download / hash / install failure.
     */
    void installSource(Component source, Progress progress) throws IOException {
        File zip = new File(cacheDir, "update-source.zip");
        // Any download or hash failure throws here, before the stage or the live guest directory
        // is touched.
        downloadTo(assetUrl(source.tag, source.asset), zip, source.sha256, progress, "source");

        File guest = new File(filesDir, "guest");
        File stage = new File(filesDir, "guest.update");
        // Leftovers from an earlier interrupted install are wiped so stale files cannot be mixed
        // into this package.
        deleteTree(stage);
        if (!stage.mkdirs()) throw new IOException("não foi possível criar " + stage);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            byte[] buf = new byte[64 * 1024];
            while ((entry = in.getNextEntry()) != null) {
                // Directory entries are skipped; the files inside them still arrive as separate
                // entries and land flat in the stage.
                if (entry.isDirectory()) continue;
                // flatten: only the bare file name of each entry is used
                File out = new File(stage, new File(entry.getName()).getName());
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                }
            }
        } finally {
            // The zip is removed whether extraction succeeded or not, so a failed install
            // downloads it again next time.
            zip.delete();
        }

        // verify against the manifest that came inside the zip before touching the live guest dir
        File newManifest = new File(stage, "guest_images.properties");
        // A package without its own file list cannot be verified, so the install stops here with
        // the stage left for the next call's deleteTree.
        if (!newManifest.isFile()) throw new IOException("o pacote não contém guest_images.properties");
        Map<String, T6GuestImage.Entry> list;
        try (InputStream in = new FileInputStream(newManifest)) {
            list = T6GuestImage.parseManifest(new String(readAll(in), StandardCharsets.UTF_8));
        }
        // Every listed file must match its entry; stage files the list does not name are not
        // checked here but are still moved below.
        for (Map.Entry<String, T6GuestImage.Entry> e : list.entrySet()) {
            if (!T6GuestImage.matches(new File(stage, e.getKey()), e.getValue())) {
                throw new IOException(e.getKey() + " não confere com o manifesto do pacote");
            }
        }

        // Reached only after every listed file verified, so a package that fails verification
        // leaves the live directory untouched.
        if (!guest.isDirectory() && !guest.mkdirs()) throw new IOException("não foi possível criar " + guest);
        // drop the old source manifest first; the new one is written only after all files moved
        File oldManifest = new File(guest, SOURCE_MANIFEST);
        // Removing the old manifest before the move means an install that fails midway leaves no
        // manifest, so installedSourceCode() reports 0 rather than a code whose files may be half
        // replaced.
        if (oldManifest.exists() && !oldManifest.delete()) {
            throw new IOException("não foi possível remover " + oldManifest);
        }
        for (File f : stage.listFiles()) {
            // The package's guest_images.properties is stored under the name
            // guest_images.update.list, so it never lands on a guest_images.properties already in
            // guest.
            String name = f.getName().equals("guest_images.properties") ? "guest_images.update.list" : f.getName();
            File dest = new File(guest, name);
            if (!f.renameTo(dest)) throw new IOException("não foi possível mover " + f.getName());
        }
        deleteTree(stage);

        // Written only after every file moved; apkCode records the launcher code this source was
        // installed under.
        Properties p = new Properties();
        p.setProperty("sourceVersion", source.version);
        p.setProperty("sourceCode", Integer.toString(source.code));
        p.setProperty("apkCode", Integer.toString(installedApkCode));
        try (OutputStream out = new FileOutputStream(new File(guest, SOURCE_MANIFEST))) {
            p.store(out, "T6Requiem source update");
        }
    }

    /**
     * The in-app APK download is not implemented in this client: this returns {@code null}
     * immediately and performs no network request.
     */
    File downloadApk(Component apk, Progress progress) throws IOException {
        // Both parameters are ignored.
        return null;
    }

    // ---- internals ----

    /** Callback for streamed bodies. */
    private interface Bytes {
        /**
         * done counts the bytes received so far; total is what the server reported, -1 when it
         * sent no length.
         */
        void on(long done, long total);
    }

    /** Downloads a small response into memory, or into {@code sink} when one is given. */
    private static byte[] download(String url, OutputStream sink, Bytes bytes) throws IOException {
        // plain GET following at most 5 redirects by hand; the channel key is only sent to the
        // gateway, never to a redirect destination
        ByteArrayOutputStream buffer = sink == null ? new ByteArrayOutputStream() : null;
        // When a sink is given it receives the body and the method returns null; otherwise the
        // in-memory buffer is returned as a byte array.
        OutputStream out = sink != null ? sink : buffer;
        // Each hop opens a fresh connection, and a 3xx replaces url with its Location header; five
        // redirects in a row end in "redirecionamentos demais".
        for (int hop = 0; hop < 5; hop++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestProperty("Accept-Encoding", "identity");
            // no channel key is configured
            if (url.startsWith(GATEWAY) && !BuildConfig.T6_UPDATE_CHANNEL_KEY.isEmpty()) {
                c.setRequestProperty("X-T6-Channel-Key", BuildConfig.T6_UPDATE_CHANNEL_KEY);
            }
            // Only exactly 200 is accepted; 204, 206 and every other status that is not a redirect
            // become an IOException, with a hint added for 404.
            int code = c.getResponseCode();
            if (code >= 300 && code < 400) {
                url = c.getHeaderField("Location");
                c.disconnect();
                if (url == null) throw new IOException("redirecionamento sem destino");
                continue;
            }
            if (code != 200) {
                c.disconnect();
                throw new IOException("HTTP " + code + (code == 404 ? " (canal, release ou chave inválida)" : ""));
            }
            long total = c.getContentLengthLong();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[256 * 1024];
                long done = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    if (bytes != null) bytes.on(done, total);
                }
            } finally {
                c.disconnect();
            }
            // Returning inside the loop means only a 200 leaves it early.
            return buffer != null ? buffer.toByteArray() : null;
        }
        throw new IOException("redirecionamentos demais");
    }

    /** What one pass over an asset achieved (see {@link #fetchInto}). */
    private enum Result {
        /** The body is complete on disk; only the caller's sha256 verdict remains. */
        DONE,
        /** The transport turned too slow; re-request from where the partial ends. */
        STALLED
    }

    // A connection that keeps trickling bytes is abandoned and resumed from the partial instead
    // of being left to run out the whole transfer.
    private static final long STALL_WINDOW_MS = 4_000;
    /**
     * At 256 KiB/s over the 4 s window, a window must carry at least 1 MiB; 600 KiB in 4000 ms
     * averages 153,600 B/s and counts as slow.
     */
    private static final long STALL_BYTES_PER_SECOND = 256 * 1024; // window average
    private static final long STALL_GRACE_MS = 3_000; // per connection: setup time is not
    // charged to the transport
    private static final int DOWNLOAD_ATTEMPTS = 8; // every abandoned connection re-requests from
    // wherever the partial ended

    /**
     * Stream one asset onto {@code file}, retrying until verification.
     *
     * <p>Connection trouble — errors, and the stall detector above — re-requests with a
     * Range starting at the partial's current length, so only the missing tail is
     * transferred again. A sha256 mismatch discards the partial.
     */
    private void downloadTo(String url, File file, String sha256, Progress progress, String asset) throws IOException {
        // the partial keeps the target's sha prefix in its name: a new pin never resumes a
        // partial of the old content, and stale partials of other pins are cleaned up here
        File partial = new File(file.getPath() + "." + (sha256.isEmpty() ? "x" : sha256.substring(0, 12)) + ".partial");
        // For target update-source.zip pinned to a hash starting abcdef012345, the partial is
        // update-source.zip.abcdef012345.partial; this scan deletes every other
        // update-source.zip.*.partial, including the unpinned "x" one.
        File dir = file.getParentFile();
        if (dir != null) {
            File[] stale =
                    dir.listFiles((d, n) -> n.startsWith(file.getName() + ".")
                            && n.endsWith(".partial")
                            && !n.equals(partial.getName()));
            if (stale != null) for (File f : stale) f.delete();
        }
        // Timing covers every attempt, failed ones included, for the summary log line.
        long started = SystemClock.elapsedRealtime();
        int attemptsMade = 0;
        int stalledAttempts = 0;
        // Stalled passes that still moved the partial forward: a steadily slow link is not a
        // failing one, so they are not charged to DOWNLOAD_ATTEMPTS.
        int progressedStalls = 0;
        // A single-element array lets the progress lambda update the last-report time; it persists
        // across attempts, so a resumed pass keeps the same throttle.
        final long[] lr = {0};
        // Every failed pass, and every stalled pass that wrote nothing, counts against
        // DOWNLOAD_ATTEMPTS (8); the eighth such pass throws, and if that pass failed with an
        // error, the error itself is rethrown.
        for (int attempt = 0; ; attempt++) {
            attemptsMade = attempt + 1;
            // The resume offset is the partial's current length, so bytes written by a stalled or
            // failed pass are never requested again.
            long have = partial.isFile() ? partial.length() : 0;
            try {
                Result pass = fetchInto(
                        url,
                        partial,
                        have,
                        (done, total) -> {
                            long now = SystemClock.elapsedRealtime();
                            // ~250ms throttle on progress posts; completion always reports through
                            if (progress != null && (now - lr[0] >= 250 || done == total)) {
                                lr[0] = now;
                                progress.onProgress(asset, done, total);
                            }
                        });
                // Only DONE ends the loop; the hash is checked after the loop, so a complete but
                // wrong body is not retried.
                if (pass == Result.DONE) break;
                stalledAttempts++;
                if (partial.length() > have) progressedStalls++;
                Log.i(
                        "t6android",
                        "update: " + asset + ": slow connection, resuming in " + partial.length()
                                + " bytes (tentativa " + (attempt + 2) + ")");
            } catch (IOException e) {
                Log.w("t6android", "update: " + asset + ": " + e.getMessage()
                        + "; retomando em " + (partial.isFile() ? partial.length() : 0) + " bytes");
                // Before the final attempt, errors are logged and swallowed so the loop
                // re-requests; a 416 has already deleted the partial, so the next pass starts at
                // 0.
                if (attempt + 1 - progressedStalls >= DOWNLOAD_ATTEMPTS) throw e;
            }
            if (attempt + 1 - progressedStalls >= DOWNLOAD_ATTEMPTS) {
                throw new IOException(asset + ": download não concluído");
            }
        }
        // Clamped to 1 ms so the MB/s figure never divides by zero.
        long elapsedMs = Math.max(1, SystemClock.elapsedRealtime() - started);
        // This counts the whole file, bytes resumed from earlier passes or runs included, not only
        // this call's traffic.
        long downloadedBytes = partial.length();
        // one line per completed asset in the device logcat
        Log.i(
                "t6android",
                String.format(
                        Locale.ROOT,
                        "update: %s baixado: %d bytes em %.1f s (%.2f MB/s, %d conexão(ões), %d lenta(s) retomada(s))",
                        asset,
                        downloadedBytes,
                        elapsedMs / 1000.0,
                        downloadedBytes / (1024.0 * 1024.0) / (elapsedMs / 1000.0),
                        attemptsMade,
                        stalledAttempts));
        String got = sha256(partial);
        // An empty pin skips the comparison and accepts whatever arrived; a mismatch deletes the
        // partial so the next call starts from byte 0.
        if (!sha256.isEmpty() && !sha256.equals(got)) {
            partial.delete();
            throw new IOException(asset + ": sha256 não confere (" + got + ")");
        }
        // The target is removed first so the rename can take its place; if the rename fails, the
        // verified partial stays on disk.
        file.delete();
        if (!partial.renameTo(file)) throw new IOException("não foi possível mover " + partial);
    }

    /**
     * One pass over one connection: append from {@code have} into {@code partial}.
     *
     * <ul>
     *   <li>a 206 response must start at the offset the partial is actually at;
     *   <li>a 200 response rewrites the partial from byte 0, a 416 drops it;
     *   <li>when the average over a {@link #STALL_WINDOW_MS} window falls below
     *       {@link #STALL_BYTES_PER_SECOND}, the connection is past its
     *       {@link #STALL_GRACE_MS} grace period and more than 1 MiB is left, the pass ends
     *       as {@link Result#STALLED} and the caller resumes from the partial.
     * </ul>
     */
    private Result fetchInto(String url, File partial, long have, Bytes bytes) throws IOException {
            // The read timeout is 20 s, shorter than download()'s 30 s, and redirects here follow
            // the connection's default behavior.
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            c.setRequestProperty("Accept-Encoding", "identity");
            // no channel key is configured
            if (url.startsWith(GATEWAY) && !BuildConfig.T6_UPDATE_CHANNEL_KEY.isEmpty()) {
                c.setRequestProperty("X-T6-Channel-Key", BuildConfig.T6_UPDATE_CHANNEL_KEY);
            }
            // With have 0 no Range header is sent and a 200 body is expected.
            if (have > 0) c.setRequestProperty("Range", "bytes=" + have + "-");
            try {
                OutputStream out = null;
                InputStream in = null;
                try {
                    int code = c.getResponseCode();
                    long done;
                    long total;
                    // A 206 is accepted only when a Range was sent, and a 206 without one throws
                    // in the last branch. For have 1000 the header must start "bytes 1000-", and
                    // "bytes 1000-4999/5000" gives a total of 5000.
                    if (have > 0 && code == 206) {
                        String cr = c.getHeaderField("Content-Range");
                        if (cr == null || !cr.startsWith("bytes " + have + "-")) {
                            throw new IOException("Content-Range inesperado: " + cr);
                        }
                        done = have;
                        total = Long.parseLong(cr.substring(cr.lastIndexOf('/') + 1).trim());
                    } else if (code == 200) {
                        // A server that ignores Range answers 200; zeroing have makes the stream
                        // below open without append, truncating the partial.
                        have = 0; // a full body replaces the partial
                        done = 0;
                        total = c.getContentLengthLong();
                    } else if (code == 416) { // the partial outruns the current file: start over
                        partial.delete();
                        throw new IOException("intervalo inválido; recomeçando");
                    } else {
                        throw new IOException("HTTP " + code + (code == 404 ? " (canal, release ou chave inválida)" : ""));
                    }
                    long windowStart, windowBytes, connStart;
                    // Both clocks start after the response headers arrive, so connection setup
                    // counts toward neither the window nor the grace period.
                    windowStart = connStart = SystemClock.elapsedRealtime();
                    windowBytes = 0;
                    in = c.getInputStream();
                    out = new BufferedOutputStream(new FileOutputStream(partial, have > 0), 256 * 1024);
                    byte[] buf = new byte[256 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        done += n;
                        windowBytes += n;
                        // done includes the resumed offset, so progress continues from the
                        // partial's length rather than restarting at 0.
                        if (bytes != null) bytes.on(done, total);
                        long now = SystemClock.elapsedRealtime();
                        if (now - windowStart >= STALL_WINDOW_MS) {
                            // Windows are checked only when a read returns, so a window can run
                            // past 4 s; a read that blocks beyond the 20 s timeout throws instead.
                            boolean slow = 1000 * windowBytes / (now - windowStart) < STALL_BYTES_PER_SECOND;
                            // The 1 << 20 (1 MiB) tail rule lets the last megabyte finish slowly;
                            // with total -1 from a 200 that sent no length, total - done is
                            // negative and the pass never stalls.
                            if (slow && now - connStart >= STALL_GRACE_MS && total - done > 1 << 20) {
                                return Result.STALLED;
                            }
                            // Resetting after every check judges each window on its own bytes, not
                            // a running average.
                            windowStart = now;
                            windowBytes = 0;
                        }
                    }
                    // Closing here flushes the 256 KiB buffer before the length check, and setting
                    // the streams to null keeps the finally block from closing them again.
                    out.close();
                    out = null;
                    if (in != null) in.close();
                    in = null;
                    // A body shorter than the announced total throws, and the flushed bytes stay
                    // in the partial for the next pass to resume from; a total of 0 or -1 skips
                    // the check.
                    if (total > 0 && done != total) {
                        throw new IOException("conexão encerrada em " + done + " de " + total);
                    }
                    return Result.DONE;
                } finally {
                    // On a stall return or an exception, close flushes the buffered bytes, so
                    // everything received stays in the partial.
                    if (out != null) out.close();
                    if (in != null) in.close();
                }
            } finally {
                c.disconnect();
            }
    }

    /**
     * Parse errors become IOException so every failure of check() reaches callers as one type.
     */
    private static JSONObject json(String text) throws IOException {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IOException("JSON inválido: " + e.getMessage());
        }
    }

    /**
     * " 12 " gives 12; null, "" and "12a" give 0, which callers read as no installed source.
     */
    private static int parseInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Produces 64 lowercase hex characters, two per digest byte, matching Component's lowercased
     * pin.
     */
    private static String sha256(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) d.update(buf, 0, n);
            StringBuilder s = new StringBuilder();
            for (byte b : d.digest()) s.append(String.format("%02x", b));
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e); // unreachable: SHA-256 is mandatory in the Android platform
        }
    }

    /**
     * Reads to the end of the stream; the caller's try-with-resources closes it.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /**
     * Children are deleted first so each directory is empty by the time it is deleted; a missing
     * path gives null children and a failed delete, both ignored.
     */
    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }
}

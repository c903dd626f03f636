/*
 * Starts UpdateServer.java as a separate java process, launched as a single source file, over a
 * temp folder and a keystore path. It waits for the server's first output line and then copies
 * every later line into log on a daemon thread. The tests publish files with put, build zips,
 * hashes and kennel manifests with the other helpers, and wait for background results with await.
 */
package org.rendabex.bo2android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Runs stubs/server/UpdateServer.java on 443 over a folder the tests fill; packages and waits. */
final class UpdateServerHelper {
    /**
     * A StringBuffer because the reader thread appends while test threads read it.
     */
    static final StringBuffer log = new StringBuffer(); // the server's request lines
    /**
     * Only one server process is tracked; each start replaces the reference and each stop clears
     * it.
     */
    private static Process server;

    /** Starts the server on a fresh folder and returns it (its /v1/public/ root). */
    static File start() throws Exception {
        File root = Files.createTempDirectory("t6srv").toFile();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/UpdateServer.java", root.getPath(), "target/server/server.p12")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String first = out.readLine();
        // readLine blocks until the process prints its first line. Any other line, or end of
        // stream, fails the start.
        assertTrue("update server: " + first, first != null && first.startsWith("update server:"));
        Thread t = new Thread(() -> out.lines().forEach(l -> log.append(l).append('\n')));
        // Daemon, so the reader never keeps the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        return root;
    }

    static void stop() throws Exception {
        // The null checks make stop harmless when start failed or stop runs twice.
        if (server != null) server.destroy();
        if (server != null) server.waitFor();
        server = null;
    }

    static File put(File root, String path, byte[] data) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    /** A zip of name/content pairs. */
    static byte[] zip(String... nameAndText) throws Exception {
        // Built in memory. Arguments are name/text pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            for (int i = 0; i < nameAndText.length; i += 2) {
                z.putNextEntry(new ZipEntry(nameAndText[i]));
                z.write(nameAndText[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return b.toByteArray();
    }

    static String sha(byte[] data) throws Exception {
        StringBuilder s = new StringBuilder();
        // Two lowercase hex digits per byte, giving 64 characters for the 32-byte SHA-256 digest.
        for (byte x : MessageDigest.getInstance("SHA-256").digest(data)) s.append(String.format("%02x", x));
        return s.toString();
    }

    static String sha(String text) throws Exception {
        return sha(text.getBytes(StandardCharsets.UTF_8));
    }

    /** A kennel manifest for one zip holding path=text. */
    static String kennelJson(int version, byte[] zip, String path, String text) throws Exception {
        // The file size is the text's character count, which equals its byte count only for ASCII
        // text such as "hello" (5).
        return "{\"version\":" + version + ",\"asset\":\"kennel.zip\",\"size\":" + zip.length
                + ",\"sha256\":\"" + sha(zip) + "\",\"files\":[{\"path\":\"" + path + "\",\"size\":"
                + text.length() + ",\"sha256\":\"" + sha(text) + "\"}]}";
    }

    /** Runs the main looper until cond holds (background threads post back to it). */
    static void await(BooleanSupplier cond) throws InterruptedException {
        // Up to 400 rounds of idle plus a 25 ms sleep, about 10 s, stopping as soon as cond holds.
        for (int i = 0; i < 400 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One last idle before the assertion, then an AssertionError "timed out" if cond still
        // fails.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", cond.getAsBoolean());
    }
}

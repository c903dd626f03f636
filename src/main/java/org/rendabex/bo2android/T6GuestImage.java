/*
 * Installs the guest ELF image for the "mp" or "zm" mode into filesDir/guest and verifies it by
 * size and SHA-256. install first lets installedUpdate accept a copy that an applied update lists
 * in guest_images.update.list. Otherwise it reads the manifest bundled in the APK assets and
 * returns early if the installed file already matches. If not, it streams the asset into a
 * ".partial" file while hashing and renames that over the target only when size and hash agree.
 * parseManifest and matches serve both paths, and every outcome comes back as a Result rather than
 * an exception.
 */
package org.rendabex.bo2android;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Verifies and installs the optional guest-image assets bundled into the APK,
 * checked against a SHA-256 manifest.
 */
final class T6GuestImage {

    static final String MANIFEST = "guest/guest_images.properties";

    private T6GuestImage() {
    }

    /**
     * Any other mode, including null, yields null, which install reports as no client selected.
     */
    static String fileName(String mode) {
        if ("mp".equals(mode)) {
            return "t6mp_guest.elf";
        }
        if ("zm".equals(mode)) {
            return "t6zm_guest.elf";
        }
        return null;
    }

    /** Builds manifest path -> expected size and SHA-256. */
    static Map<String, Entry> parseManifest(String source) {
        Map<String, Entry> result = new HashMap<>();
        if (source == null) {
            return result;
        }
        // Each line has the form "path=size,sha256", for example "t6mp_guest.elf=1024,<64 hex
        // digits>", giving the key "t6mp_guest.elf" and size 1024. Trimming each line also strips
        // a trailing carriage return from CRLF input.
        for (String raw : source.split("\n")) {
            String line = raw.trim();
            int equals = line.indexOf('=');
            // The comma is searched only after the '=', so the size is the text between the two
            // separators.
            int comma = line.indexOf(',', equals + 1);
            // Lines that are blank, start with '#', have no key before '=' or have no comma are
            // skipped.
            if (line.isEmpty() || line.startsWith("#") || equals <= 0 || comma < 0) {
                continue;
            }
            String sha256 = line.substring(comma + 1).trim()
                .toLowerCase(java.util.Locale.ROOT);
            try {
                long size = Long.parseLong(line.substring(equals + 1, comma).trim());
                // Sizes of zero or less and hashes that are not exactly 64 hex digits drop the
                // line. Because the map keeps the last put, a duplicate path keeps its last valid
                // line.
                if (size > 0 && sha256.matches("[0-9a-f]{64}")) {
                    result.put(line.substring(0, equals).trim(), new Entry(size, sha256));
                }
            } catch (NumberFormatException ignored) {
                // Lines with a malformed size are skipped.
            }
        }
        return result;
    }

    /** True when a file matches both the size and checksum recorded in the manifest. */
    static boolean matches(File file, Entry expected) throws IOException {
        // Comparing the length first skips hashing a file that cannot match. A missing file
        // returns false instead of throwing.
        if (!file.isFile() || file.length() != expected.size) {
            return false;
        }
        try (InputStream input = new FileInputStream(file)) {
            return expected.sha256.equals(sha256(input, null));
        }
    }

    /**
     * Extracts the selected guest image and atomically installs it only after
     * its manifest checksum has been recomputed.
     */
    static Result install(AssetManager assets, File filesDir, String mode) {
        String name = fileName(mode);
        if (name == null) {
            return new Result(false, "no client selected; no guest image copied");
        }
        // A verified copy from an applied update takes precedence over the APK asset.
        Result updatedSource = installedUpdate(filesDir, name);
        if (updatedSource != null) {
            return updatedSource;
        }
        Map<String, Entry> manifest;
        try (InputStream input = assets.open(MANIFEST)) {
            manifest = parseManifest(new String(readAll(input), StandardCharsets.UTF_8));
        } catch (FileNotFoundException absent) {
            return new Result(false, "this build packages no guest images "
                + "(built without -Pt6GuestLoadcheck)");
        } catch (IOException e) {
            return new Result(false, "cannot read " + MANIFEST + ": " + e.getMessage());
        }
        Entry expected = manifest.get(name);
        if (expected == null) {
            return new Result(false, MANIFEST + " does not describe " + name);
        }

        File directory = new File(filesDir, "guest");
        File target = new File(directory, name);
        File temporary = new File(directory, name + ".partial");
        try {
            // An already matching install is reported as ready without copying.
            if (matches(target, expected)) {
                return new Result(true, target.getAbsolutePath()
                    + " já corresponde ao APK (" + expected.size + " bytes, sha256="
                    + expected.sha256 + ")");
            }
            if (!directory.isDirectory() && !directory.mkdirs()) {
                return new Result(false, "cannot create " + directory.getAbsolutePath());
            }
            String copiedSha256;
            // The asset is hashed while it is copied, so the digest covers exactly the bytes
            // written to the partial file.
            try (InputStream input = assets.open("guest/" + name);
                    FileOutputStream output = new FileOutputStream(temporary)) {
                copiedSha256 = sha256(input, output);
            }
            long copiedSize = temporary.length();
            // The size is taken from the file on disk, so a short write is caught here as well as
            // a hash mismatch.
            if (copiedSize != expected.size || !expected.sha256.equals(copiedSha256)) {
                temporary.delete();
                return new Result(false, "the copy of assets/guest/" + name
                    + " does not match the manifest (" + copiedSize + " bytes, sha256="
                    + copiedSha256 + ")");
            }
            // The rename is the commit step, and the target is not touched before it. On failure
            // only the partial file is removed.
            if (!temporary.renameTo(target)) {
                temporary.delete();
                return new Result(false, "cannot move the image to " + target.getAbsolutePath());
            }
            return new Result(true, target.getAbsolutePath() + " copied from the APK and "
                + "verified (" + expected.size + " bytes, sha256=" + expected.sha256 + ")");
        } catch (IOException e) {
            // Any I/O error during the copy discards the partial file so that it never lingers.
            temporary.delete();
            return new Result(false, "falha ao copiar " + name + ": " + e.getMessage());
        }
    }

    /** Requires every current update file to match its manifest. */
    static boolean updateVerifies(File filesDir) {
        File directory = new File(filesDir, "guest");
        try (InputStream input = new FileInputStream(
                new File(directory, "guest_images.update.list"))) {
            Map<String, Entry> expected = parseManifest(new String(
                readAll(input), StandardCharsets.UTF_8));
            // A list with no valid entries counts as not verified, so an empty or unreadable list
            // is never accepted.
            if (expected.isEmpty()) {
                return false;
            }
            // Every listed file must match. The first mismatch or missing file fails the whole
            // check.
            for (Map.Entry<String, Entry> e : expected.entrySet()) {
                if (!matches(new File(directory, e.getKey()), e.getValue())) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns a result when the installed update provides a verified copy of
     * the image, otherwise null.
     */
    private static Result installedUpdate(File filesDir, String name) {
        Properties source = T6Updater.sourceManifest(filesDir);
        // A missing source manifest, a missing "sourceCode" key or one that does not parse all
        // leave the code at 0.
        int sourceCode = 0;
        if (source != null) {
            try {
                sourceCode = Integer.parseInt(source.getProperty("sourceCode", "0").trim());
            } catch (NumberFormatException ignored) {
                sourceCode = 0;
            }
        }
        // The code, whether it is positive and the build's own source code decide whether the
        // update is used. Otherwise the caller falls back to the APK.
        if (!T6SourceState.useUpdate(sourceCode, sourceCode > 0, BuildConfig.T6_SOURCE_CODE)) {
            return null;
        }
        File directory = new File(filesDir, "guest");
        // A missing update list throws FileNotFoundException, which the IOException catch turns
        // into a null return.
        try (InputStream input = new FileInputStream(
                new File(directory, "guest_images.update.list"))) {
            Entry expected = parseManifest(new String(readAll(input), StandardCharsets.UTF_8))
                .get(name);
            File target = new File(directory, name);
            // Only an image named in the update list and matching it counts; a mismatch also
            // returns null.
            if (expected != null && matches(target, expected)) {
                return new Result(true, target.getAbsolutePath()
                    + " da source " + source.getProperty("sourceVersion")
                    + " verified (sha256=" + expected.sha256 + ")");
            }
        } catch (IOException ignored) {
            // The caller falls back to the APK manifest.
        }
        return null;
    }

    private static String sha256(InputStream input, OutputStream output) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 indisponível", e);
        }
        byte[] buffer = new byte[64 * 1024];
        // The loop stops at the first read that returns no bytes. When output is null the stream
        // is only hashed.
        for (int count; (count = input.read(buffer)) > 0;) {
            digest.update(buffer, 0, count);
            if (output != null) {
                output.write(buffer, 0, count);
            }
        }
        StringBuilder result = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, giving 64 characters that compare
        // directly with the lowercased manifest hash.
        for (byte value : digest.digest()) {
            result.append(String.format(java.util.Locale.ROOT, "%02x", value));
        }
        return result.toString();
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = input.read(buffer)) > 0;) {
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * Expected size and lowercase SHA-256 from one manifest line.
     */
    static final class Entry {

        final long size;
        final String sha256;

        Entry(long size, String sha256) {
            this.size = size;
            this.sha256 = sha256;
        }
    }

    static final class Result {

        /**
         * True when a verified image is in place at the target path.
         */
        final boolean ready;
        final String detail;

        Result(boolean ready, String detail) {
            this.ready = ready;
            this.detail = detail;
        }
    }
}

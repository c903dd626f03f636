package org.rendabex.bo2android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Renderer selection for this install, persisted in {@code renderer.cfg}:
 * "vulkan" or "dx11". An install that already has DXVK or config files keeps
 * DX11 on first read; a fresh one starts on Vulkan.
 */
public final class T6Renderer {
    public static final String VULKAN = "vulkan";
    public static final String DX11 = "dx11";

    private T6Renderer() {}

    private static File cfg(File filesDir) { return new File(filesDir, "renderer.cfg"); }

    /**
     * Selected mode, written out on first read so later reads are stable.
     */
    public static String selected(File filesDir) {
        // A missing or unreadable file reads as "" and falls through to first-read detection.
        String v = read(cfg(filesDir)).trim();
        if (VULKAN.equals(v) || DX11.equals(v)) return v;
        // First read: an existing install keeps DX11, everything else starts on Vulkan.
        boolean dxvkPresent = new File(filesDir, "dxvk_version.cfg").exists()
                || new File(filesDir, "dxvk_status.txt").exists()
                || new File(filesDir, "t6_config.ini").exists();
        String firstChoice = dxvkPresent ? DX11 : VULKAN;
        // Persisted so later reads skip detection. If the write fails, the same choice is
        // recomputed next time.
        select(filesDir, firstChoice);
        return firstChoice;
    }

    /** Persist a choice via temp file and atomic move; false for unknown values or I/O failure. */
    public static boolean select(File filesDir, String mode) {
        if (!VULKAN.equals(mode) && !DX11.equals(mode)) return false;
        // The temp file sits in the same directory as the target, so the atomic move replaces it
        // in one step. Readers see the old or the new content, never a partial file.
        File tmp = new File(filesDir, "renderer.cfg.tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write((mode + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return false;
        }
        try {
            Files.move(tmp.toPath(), cfg(filesDir).toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static String read(File f) {
        if (!f.isFile()) return "";
        // 32 bytes covers both values plus newline. Longer content is cut, fails the match and is
        // redetected and overwritten.
        byte[] buf = new byte[32];
        try (InputStream in = new FileInputStream(f)) {
            int n = in.read(buf);
            return n > 0 ? new String(buf, 0, n, StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return "";
        }
    }
}

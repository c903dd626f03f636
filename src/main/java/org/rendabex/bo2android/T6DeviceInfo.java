package org.rendabex.bo2android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * Device summary for the settings pages: CPU, GPU, RAM and Vulkan version.
 * Every value is best-effort; an unknown one is "" and shows through
 * orUnavailable. Reads files, so V2Options calls it off the UI thread.
 */
final class T6DeviceInfo {
    /** Shown for a value the device did not give. */
    static final String UNAVAILABLE = "\u2014";

    private T6DeviceInfo() {}

    static final class Info {
        final String cpu, gpu, ram, vulkan;

        Info(String cpu, String gpu, String ram, String vulkan) {
            this.cpu = cpu;
            this.gpu = gpu;
            this.ram = ram;
            this.vulkan = vulkan;
        }
    }

    /** Never null; unknown values are "". */
    static Info read(Context context) {
        // The GPU name comes only from the host's renderer; "" when the host is not loaded.
        return new Info(cpu(), T6Native.gpuName(), ram(context), vulkan(context));
    }

    static String orUnavailable(String value) {
        return value == null || value.trim().isEmpty() ? UNAVAILABLE : value;
    }

    /** SoC name (API 31+), else /proc/cpuinfo, else the board; plus the core count. */
    private static String cpu() {
        String name = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && known(Build.SOC_MODEL)) {
            name = (known(Build.SOC_MANUFACTURER) ? Build.SOC_MANUFACTURER + " " : "") + Build.SOC_MODEL;
        }
        if (name.isEmpty()) name = cpuinfo();
        if (name.isEmpty() && known(Build.HARDWARE)) name = Build.HARDWARE;
        int cores = Runtime.getRuntime().availableProcessors();
        return name.isEmpty() ? cores + " cores" : name + " (" + cores + " cores)";
    }

    /** The "Hardware" line of /proc/cpuinfo, else the first "model name". */
    private static String cpuinfo() {
        String model = "";
        try (BufferedReader in = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            for (String line; (line = in.readLine()) != null; ) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String key = line.substring(0, colon).trim(), value = line.substring(colon + 1).trim();
                if (key.equals("Hardware") && !value.isEmpty()) return value;
                if (key.equals("model name") && model.isEmpty()) model = value;
            }
        } catch (IOException ignored) {
        }
        return model;
    }

    private static boolean known(String value) {
        return value != null && !value.isEmpty() && !Build.UNKNOWN.equals(value);
    }

    /** Total memory as "7.6 GB"; "" when the service reports nothing. */
    private static String ram(Context context) {
        ActivityManager am = context.getSystemService(ActivityManager.class);
        if (am == null) return "";
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        if (info.totalMem <= 0) return "";
        return String.format(Locale.ROOT, "%.1f GB", info.totalMem / (1024.0 * 1024 * 1024));
    }

    /** Highest Vulkan API version the device declares, as "1.3.0"; "" when none. */
    private static String vulkan(Context context) {
        FeatureInfo[] features = context.getPackageManager().getSystemAvailableFeatures();
        int version = 0;
        if (features != null) {
            for (FeatureInfo f : features) {
                if (PackageManager.FEATURE_VULKAN_HARDWARE_VERSION.equals(f.name)) {
                    version = Math.max(version, f.version);
                }
            }
        }
        // Packed as major << 22 | minor << 12 | patch.
        return version == 0 ? "" : (version >>> 22) + "." + ((version >> 12) & 0x3FF) + "." + (version & 0xFFF);
    }
}

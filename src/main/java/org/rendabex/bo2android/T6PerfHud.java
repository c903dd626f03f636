/*
 * Builds a one-line, colour-coded performance readout in a TextView and refreshes it through a
 * Runnable that reposts itself on the supplied Handler every INTERVAL_MS. configure decides which
 * metrics appear and starts or stops the ticking. Each tick reads wall time, process CPU ticks,
 * present count, RSS and GPU busy, then turns the difference from the previous tick into rates.
 * GPU source selection lives in static fields that the shown code never resets, so once a source
 * is chosen or ruled out it stays that way for the process.
 */
package org.rendabex.bo2android;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * In-game performance overlay: sampled metrics, each element toggled on its
 * own, on a translucent background so the game stays visible.
 *
 * Only samples on its posted tick while running.
 */
final class T6PerfHud {
    static final long INTERVAL_MS = 1000L;

    private final TextView view;
    private final Handler handler;
    private boolean running;
    private boolean render, gpui, cpu, gpu, ram, fps;

    // deltas across one sampling interval
    private long lastWallMs = -1;
    private long lastCpuTicks = -1;
    private long lastPresents = -1;
    /**
     * Converts the CPU tick delta to seconds of CPU time before dividing by wall time.
     */
    private final long clockTicks = 100;        // clock ticks per second used by /proc/self/stat
    /**
     * CPU percent is scaled to all cores, so a process keeping 2 of 8 cores busy reads 25%.
     * Math.max keeps the divisor at least 1.
     */
    private final int cores = Math.max(1, Runtime.getRuntime().availableProcessors());

    T6PerfHud(Context context, Handler handler) {
        this.handler = handler;
        view = new TextView(context);
        view.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        view.setIncludeFontPadding(false);
        int pad = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics()));
        view.setPadding(pad, pad / 2, pad, pad / 2);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0x99000000);
        view.setBackground(bg);                        // translucent so the scene shows through
        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        view.setClickable(false);
        view.setFocusable(false);
        view.setVisibility(View.GONE);
    }

    TextView view() { return view; }

    void configure(boolean render, boolean gpui, boolean cpu, boolean gpu, boolean ram, boolean fps) {
        this.render = render; this.gpui = gpui;
        this.cpu = cpu; this.gpu = gpu; this.ram = ram; this.fps = fps;
        boolean any = render || gpui || cpu || gpu || ram || fps;
        view.setVisibility(any ? View.VISIBLE : View.GONE);
        if (any) start(); else stop();
    }

    void start() {
        // Returning when already running keeps a second call from starting a parallel tick chain.
        if (running || !(render || gpui || cpu || gpu || ram || fps)) return;
        running = true;
        // Clearing the baselines stops a rate from being computed across the time the HUD was
        // stopped. The first tick after a restart therefore shows "…" for CPU and FPS.
        lastPresents = -1; lastCpuTicks = -1; lastWallMs = -1;
        view.setText("…");
        handler.post(tick);
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // A tick already taken off the queue when stop ran exits here without reposting.
            if (!running) return;
            sample();
            // The next tick is posted only after sampling, so the period is the interval plus the
            // time sample takes.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    private void sample() {
        long now = SystemClock.elapsedRealtime();
        long cpuTicks = cpu ? readCpuTicks() : -1;
        long presents = fps ? T6Native.presentCount() : -1;

        // On the first sample there is no baseline, so dt is 0 and every rate branch below falls
        // back to "…".
        double dt = lastWallMs >= 0 ? (now - lastWallMs) / 1000.0 : 0;
        SpannableStringBuilder line = new SpannableStringBuilder();

        if (render) {
            int r = T6Native.activeRenderer();
            add(line, "Render", r == 2 ? "Vulkan" : (r == 1 ? "DXVK" : "…"), 0xFFC080FF);
        }
        if (gpui) {
            String g = T6Native.gpuName();
            add(line, "GPUi", g.isEmpty() ? "…" : g, 0xFFFF9A2E);
        }
        if (cpu) {
            String v = "…";
            if (cpuTicks >= 0 && lastCpuTicks >= 0 && dt > 0) {
                // Example: 200 ticks over dt 1.0 s with 8 cores gives 2 CPU-seconds / 1 / 8 * 100
                // = 25%. The result is then clamped to 0..100.
                double pct = ((cpuTicks - lastCpuTicks) / (double) clockTicks) / dt / cores * 100.0;
                v = Math.round(Math.max(0, Math.min(100, pct))) + "%";
            } else if (cpuTicks < 0) v = "N/A";
            add(line, "CPU", v, 0xFF7FD4FF);                                        // this process only
        }
        if (gpu) {
            int busy = readGpuBusy();
            add(line, "GPU", busy >= 0 ? busy + "%" : "N/A", 0xFFFF5050);
        }
        if (ram) {
            long rssKb = readRssKb();
            String v = "N/A";
            if (rssKb >= 0) {
                // Example: 1572864 kB is at least 1 GiB and shows "1.50 GB", while 524288 kB shows
                // "512 MB" with integer division.
                v = rssKb >= 1024 * 1024
                        ? String.format(Locale.ROOT, "%.2f GB", rssKb / (1024.0 * 1024.0))
                        : (rssKb / 1024) + " MB";                                   // this process's RSS
            }
            add(line, "RAM", v, 0xFFB0F070);
        }
        if (fps) {
            String v = "…";
            if (presents >= 0 && lastPresents >= 0 && dt > 0) {
                // Example: 61 presents over 1.016 s rounds to 60.
                v = String.valueOf(Math.round((presents - lastPresents) / dt));
            } else if (presents < 0) v = "N/A";
            add(line, "FPS", v, 0xFFFFE040);
        }
        view.setText(line);

        // Baselines are stored even when they are -1 for a disabled metric, so re-enabling that
        // metric shows "…" for one tick.
        lastWallMs = now;
        lastCpuTicks = cpuTicks;
        lastPresents = presents;
    }

    private static void add(SpannableStringBuilder sb, String label, String value, int color) {
        add(sb, label, value, color, 0xFFFFFFFF);
    }

    /**
     * A grey " | " separator goes only between entries. The label and its trailing space take the
     * metric colour, and the value takes valueColor.
     */
    private static void add(SpannableStringBuilder sb, String label, String value, int color, int valueColor) {
        if (sb.length() > 0) {
            int s = sb.length();
            sb.append(" | ");
            sb.setSpan(new ForegroundColorSpan(0xFF808080), s, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        int s = sb.length();
        sb.append(label).append(' ');
        sb.setSpan(new ForegroundColorSpan(color), s, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        s = sb.length();
        sb.append(value);
        sb.setSpan(new ForegroundColorSpan(valueColor), s, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    // /proc/self/stat fields 14 (utime) + 15 (stime) in clock ticks. Parsed after the
    // last ')' because the comm field may itself contain spaces or parentheses.
    static long readCpuTicks() {
        String s = readLine("/proc/self/stat");
        if (s == null) return -1;
        int close = s.lastIndexOf(')');
        if (close < 0) return -1;
        // Skipping ") " makes f[k] field k+3, so f[11] and f[12] are fields 14 and 15. At least 13
        // entries are needed to reach them.
        String[] f = s.substring(close + 2).split(" ");   // f[0] is field 3 (state)
        if (f.length < 13) return -1;
        try {
            return Long.parseLong(f[11]) + Long.parseLong(f[12]);   // fields 14,15
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static long readRssKb() {
        // /proc/self/status is newline separated; readLine() only returns the first line.
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/self/status"))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.startsWith("VmRSS:")) {
                    String[] f = line.substring(6).trim().split("\\s+");   // "123456 kB"
                    return Long.parseLong(f[0]);
                }
            }
        } catch (IOException | NumberFormatException ignored) {
        }
        return -1;
    }

    // Upper bits of the native GPU sample (value >> 8).
    static int gpuMhz = -1;

    /**
     * Starts undecided. It becomes 1 on the first non-negative native reading, or 0 after two
     * undecided misses, and the shown code never changes it back.
     */
    private static int nativeGpu = -1;  // -1 unknown, 0 unavailable here, 1 working
    private static int nativeGpuMisses = 0;
    private static long nativeGpuSamples = 0;

    // Sysfs fallbacks, tried in order; the first readable one is cached for the rest
    // of the session.
    private static final String[] GPU_BUSY_FILES = {
            "/sys/class/kgsl/kgsl-3d0/gpubusy",
            "/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage",
            "/sys/kernel/gpu/gpu_busy"
    };
    private static int gpuSource = -1;   // -1 not probed, -2 none readable, else GPU_BUSY_FILES index

    private static String lastError = "";

    // Prefers the native counter (low byte = busy %); the sysfs files are only
    // probed once the native side has returned nothing for two samples.
    static int readGpuBusy() {
        // When the native counter has been ruled out (0), this block is skipped and only the sysfs
        // files are used.
        if (nativeGpu != 0) {
            int raw = T6Native.gpuUsage();
            if (raw >= 0) {
                if (nativeGpu < 0) {
                    nativeGpu = 1;
                    Log.i("t6android", "perf HUD: GPU source " + T6Native.gpuUsageInfo());
                }
                // Example: raw = (585 << 8) | 50 sets gpuMhz to 585 and returns 50.
                gpuMhz = raw >> 8;
                if (++nativeGpuSamples % 5 == 0) {
                    Log.i("t6android", "perf HUD: GPU " + (raw & 0xff) + "% " + T6Native.gpuUsageInfo());
                }
                return raw & 0xff;
            }
            // Misses are counted only while the state is undecided. On the second miss the state
            // becomes 0, the returns below fall through, and sysfs is probed in this same call.
            if (nativeGpu < 0 && ++nativeGpuMisses >= 2) {
                nativeGpu = 0;
                Log.i("t6android", "perf HUD: GPU counters unavailable: " + T6Native.gpuUsageInfo());
            }
            // Once the native counter has worked, a later failure shows N/A and does not switch to
            // sysfs.
            if (nativeGpu > 0 && raw < 0) return -1;
            if (nativeGpu != 0) return -1;   // not decided yet; ask again next tick
        }
        if (gpuSource == -2) return -1;
        // The cached file is reread on every tick. If it later fails, this returns -1 without
        // probing the other files again.
        if (gpuSource >= 0 && gpuSource < GPU_BUSY_FILES.length) return parseGpu(GPU_BUSY_FILES[gpuSource]);
        StringBuilder why = new StringBuilder();
        for (int i = 0; i < GPU_BUSY_FILES.length; i++) {
            int v = parseGpu(GPU_BUSY_FILES[i]);
            if (v >= 0) {
                gpuSource = i;
                Log.i("t6android", "perf HUD: GPU source " + GPU_BUSY_FILES[i] + " (" + v + "%)");
                return v;
            }
            // Each failing path's lastError is collected so that one log line explains why no
            // source was found.
            why.append(GPU_BUSY_FILES[i]).append(": ").append(lastError).append("; ");
        }
        gpuSource = -2;
        Log.i("t6android", "perf HUD: GPU N/A, no source this app may read (" + why + ")");
        return -1;
    }

    // Understands two layouts: "busy total" counters (gpubusy), giving busy / total * 100,
    // and a single value that is already a percentage.
    private static int parseGpu(String path) {
        String line = readLine(path);
        if (line == null) return -1;
        // Replacing "%" lets "42%" and "42 %" both parse. Splitting on runs of spaces separates
        // the two gpubusy counters.
        String[] f = line.trim().replace("%", " ").trim().split(" +");
        try {
            // Example: "300 1000" gives round(300 * 100.0 / 1000) = 30. A total of 0 gives 0
            // rather than dividing by zero.
            if (f.length >= 2 && path.endsWith("gpubusy")) {
                long busy = Long.parseLong(f[0]);
                long total = Long.parseLong(f[1]);
                if (busy < 0 || total < 0 || busy > total) return lastErr("bad counters " + line);
                return total > 0 ? (int) Math.round(busy * 100.0 / total) : 0;
            }
            int pct = Integer.parseInt(f[0]);
            // A single value is accepted only within 0..100. Anything else records the reason and
            // returns -1.
            return pct >= 0 && pct <= 100 ? pct : lastErr("out of range " + line);
        } catch (NumberFormatException e) {
            return lastErr("unparsable " + line);
        }
    }

    private static int lastErr(String why) {
        lastError = why;
        return -1;
    }

    /**
     * Reads only the first line. On failure it returns null and stores the exception message for
     * the probe log.
     */
    private static String readLine(String path) {
        try (BufferedReader r = new BufferedReader(new FileReader(path))) {
            return r.readLine();
        } catch (IOException | SecurityException e) {
            lastError = e.getMessage();
            return null;
        }
    }
}

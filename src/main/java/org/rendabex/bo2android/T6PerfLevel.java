package org.rendabex.bo2android;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

/**
 * Engine performance level ({@code r_performanceLevel}), chosen on the
 * launcher home, stored in the UI preferences and applied over the JNI
 * command channel.
 */
final class T6PerfLevel {
    static final String GAME_FILE = "players/t6_perf_level.txt";
    static final String KEY_LEVEL = "perf_level";
    static final String KEY_SCHEMA = "perf_level_schema";
    static final String KEY_SET_AT = "perf_level_set_at";

    static final int OFF = 0;
    static final int NORMAL = 1;
    static final int PERFORMANCE = 2;
    static final int ULTRA = 3;

    /** Labels shown in the home selector, indexed by level number. */
    static final String[] LABELS = {"Desligado", "Normal", "Performance", "ULTRA"};

    /**
     * The old schema's level 2 becomes ULTRA (3); OFF (0) and Normal (1) are
     * unchanged.
     */
    static int migrateThreeLevel(int old) {
        // 2 becomes 3; 0 and 1 stay. Any other value passes through and is clamped later in get().
        return old == 2 ? ULTRA : old;
    }

    private T6PerfLevel() {
    }

    /**
     * The chosen level, migrating once from the older schema and from the
     * legacy {@code perf_mode} boolean.
     */
    static int get(Context ctx) {
        int level = T6Ui.getInt(ctx, KEY_LEVEL, -1);
        // Schema 1 stored "2" as Performance. Rewrite those users exactly once to
        // ULTRA; off/normal remain on the same choice.
        if (T6Ui.getInt(ctx, KEY_SCHEMA, 0) < 2) {
            if (level >= 0) {
                level = migrateThreeLevel(level);
                T6Ui.setInt(ctx, KEY_LEVEL, level);
            }
            T6Ui.setInt(ctx, KEY_SCHEMA, 2);
        }
        // No stored level: derive it from the legacy perf_mode boolean, then persist it.
        if (level < 0) {
            boolean legacy = T6Ui.getBool(ctx, "perf_mode", false);
            level = legacy ? ULTRA : OFF;
            T6Ui.setInt(ctx, KEY_LEVEL, level);
        }
        // Clamps stored values outside 0..3.
        level = Math.max(OFF, Math.min(ULTRA, level));
        // A level the game wrote after the last selection here takes over.
        int fromGame = gameLevelNewerThan(ctx, setAt(ctx));
        if (fromGame >= 0 && fromGame != level) {
            level = fromGame;
            T6Ui.setInt(ctx, KEY_LEVEL, level);
            // Keeps the legacy boolean in step with the level taken from the game.
            T6Ui.setBool(ctx, "perf_mode", level == ULTRA);
        }
        return level;
    }

    /** Epoch millis of the last selection; 0 when never chosen here. */
    private static long setAt(Context ctx) {
        try {
            return Long.parseLong(T6Ui.getString(ctx, KEY_SET_AT, "0"));
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    /**
     * Level stored by the game in {@link #GAME_FILE} under the configured game
     * folder, if that file was modified after {@code selectionMs}.
     *
     * @return the level, or -1 to keep the stored selection
     */
    static int gameLevelNewerThan(Context ctx, long selectionMs) {
        try {
            T6ConfigStore store = new T6ConfigStore(new File(ctx.getFilesDir(), "t6_config.ini"));
            String gameDir = store.load().gameDirPath;
            if (gameDir == null || gameDir.isEmpty()) return -1;
            File levelFile = new File(gameDir, GAME_FILE);
            // Must be strictly newer than the selection. set() stamps the current time, so an
            // older game file is ignored afterwards.
            if (levelFile.isFile() && levelFile.lastModified() > selectionMs) {
                return parseGameLevel(new String(Files.readAllBytes(levelFile.toPath()), "UTF-8"));
            }
            return -1;
        } catch (Exception ignored) {
            // Unreadable file: keep the stored choice.
            return -1;
        }
    }

    /** A single digit 0..3 (surrounding whitespace allowed), or -1. */
    static int parseGameLevel(String text) {
        String t = text == null ? "" : text.trim();
        // Exactly one digit after trimming. "10", "" and "4" all give -1.
        if (t.length() == 1 && t.charAt(0) >= '0' && t.charAt(0) <= '3') {
            return t.charAt(0) - '0';
        }
        return -1;
    }

    /**
     * Store level plus the timestamp that keeps an older in-game level from
     * overriding it, and mirror the legacy boolean.
     */
    static void set(Context ctx, int level) {
        level = Math.max(OFF, Math.min(ULTRA, level));
        T6Ui.setInt(ctx, KEY_LEVEL, level);
        T6Ui.setString(ctx, KEY_SET_AT,
                String.valueOf(System.currentTimeMillis()));
        T6Ui.setBool(ctx, "perf_mode", level == ULTRA);
    }

    /**
     * Command lines to apply immediately, in order: {@code r_performanceMode 0}
     * first, then the level.
     */
    static String[] commands(int level) {
        return new String[] {
                "r_performanceMode 0",
                "r_performanceLevel " + level
        };
    }

    /**
     * Apply immediately: both commands, in order, over the command channel.
     * Returns false when any of them was not sent.
     */
    static boolean apply(int level) {
        boolean sent = true;
        for (String command : commands(level)) {
            // &= does not short-circuit, so the level is still sent when the first command fails.
            sent &= T6Native.sendCommand(command);
        }
        return sent;
    }
}

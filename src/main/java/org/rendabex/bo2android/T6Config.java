package org.rendabex.bo2android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The contract between the menu activity (this APK, the writer) and the
 * native host (libt6host.so). One small key=value file in the app's private
 * files dir describing the validated game folder.
 *
 * The file carries a format version, so a file written with a different
 * version is detected instead of silently misread.
 *
 * This class never touches the SAF tree or the native side; apart from
 * {@link #save} and {@link #load} it only formats and parses text.
 */
public final class T6Config
{
    /** Format version written to and expected in the file. */
    public static final int FORMAT_VERSION = 1;

    /**
     * The native host reads this same file name from the app's private files dir, so renaming it
     * breaks the contract.
     */
    public static final String FILE_NAME = "t6_config.ini";

    public static final String MODE_MP = "mp";
    public static final String MODE_ZM = "zm";
    /** No mode chosen yet. */
    public static final String MODE_NONE = "";

    /** The folder passed validation. */
    public static final String DIR_OK = "OK";
    /** Accepted, but with a warning. */
    public static final String DIR_WARN = "WARN";
    /**
     * Only the writer sets the state, and nothing in this class checks it against these three
     * values.
     */
    public static final String DIR_FAIL = "FAIL";

    /**
     * Raw text of the "version" key as read. It stays "" when the key is absent, and that does not
     * count as a mismatch.
     */
    public String version = "";

    /** "mp" or "zm"; anything else is treated as unset. */
    public String mode = MODE_NONE;

    /** Full filesystem path of the game folder, or "". */
    public String gameDirPath = "";

    /** The content:// tree URI of the game folder, or "". */
    public String gameDirUri = "";

    /** Short name shown in the UI for the folder. */
    public String gameDirDisplay = "";

    /** One of DIR_OK / DIR_WARN / DIR_FAIL. */
    public String gameDirState = "";

    /** Diagnostic detail from the validator. */
    public String gameDirDetail = "";

    /** When the file was last written, as epoch millis string. */
    public String updatedAt = "";

    /** True when the file was written with a different format version. */
    public boolean versionMismatch = false;

    /**
     * Either location alone is enough to count as configured.
     */
    public boolean hasFolder()
    {
        return !gameDirUri.isEmpty() || !gameDirPath.isEmpty();
    }

    public boolean hasMode()
    {
        return isKnownMode(mode);
    }

    public static boolean isKnownMode(String mode)
    {
        return MODE_MP.equals(mode) || MODE_ZM.equals(mode);
    }

    /** Display label for a mode. */
    public static String modeLabel(String mode)
    {
        // Unknown, empty or null modes all get the same label, and modeFromLabel maps that label
        // back to MODE_NONE.
        if (MODE_MP.equals(mode)) return "MULTIPLAYER";
        if (MODE_ZM.equals(mode)) return "ZOMBIES";
        return "nenhum";
    }

    /** Inverse of {@link #modeLabel}. Returns MODE_NONE for an unknown label. */
    public static String modeFromLabel(String label)
    {
        // The match ignores case, so "zombies" also maps to MODE_ZM.
        if ("MULTIPLAYER".equalsIgnoreCase(label)) return MODE_MP;
        if ("ZOMBIES".equalsIgnoreCase(label)) return MODE_ZM;
        return MODE_NONE;
    }

    /** Serialize to key=value text. */
    public String format()
    {
        StringBuilder out = new StringBuilder();
        out.append("# T6 Rebuild Android configuration.\n");
        out.append("# Written by the menu activity, read by libt6host.so.\n");
        // Always the current FORMAT_VERSION, not the parsed version field, so a re-saved
        // mismatched file is stamped as current.
        out.append("version=").append(FORMAT_VERSION).append('\n');
        out.append("mode=").append(mode).append('\n');
        // Line breaks in values become spaces, because a break would split a value into a new
        // key=value line on the next parse.
        out.append("game_dir_path=").append(oneLine(gameDirPath)).append('\n');
        out.append("game_dir_uri=").append(oneLine(gameDirUri)).append('\n');
        out.append("game_dir_display=").append(oneLine(gameDirDisplay)).append('\n');
        out.append("game_dir_state=").append(oneLine(gameDirState)).append('\n');
        out.append("game_dir_detail=").append(oneLine(gameDirDetail)).append('\n');
        out.append("updated_at=").append(oneLine(updatedAt)).append('\n');
        return out.toString();
    }

    /** Parse configuration text. Unknown keys are ignored. */
    public static T6Config parse(String text)
    {
        T6Config cfg = new T6Config();
        if (text == null)
        {
            return cfg;
        }
        Map<String, String> values = new LinkedHashMap<>();
        for (String rawLine : text.split("\n"))
        {
            // Keys and values are trimmed, so leading or trailing spaces in a stored value do not
            // survive a round trip.
            String line = rawLine.trim();
            if (line.isEmpty() || line.startsWith("#"))
            {
                continue;
            }
            // The split is at the first '=', so a value may itself contain '='. A line like "=x"
            // has an empty key and is skipped.
            int eq = line.indexOf('=');
            if (eq <= 0)
            {
                continue;
            }
            // A repeated key overwrites the earlier one, so the last occurrence wins.
            values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        cfg.version = value(values, "version");
        cfg.mode = value(values, "mode");
        cfg.gameDirPath = value(values, "game_dir_path");
        cfg.gameDirUri = value(values, "game_dir_uri");
        cfg.gameDirDisplay = value(values, "game_dir_display");
        cfg.gameDirState = value(values, "game_dir_state");
        cfg.gameDirDetail = value(values, "game_dir_detail");
        cfg.updatedAt = value(values, "updated_at");
        cfg.versionMismatch = !cfg.version.isEmpty()
            && !String.valueOf(FORMAT_VERSION).equals(cfg.version);
        if (cfg.versionMismatch)
        {
            // A different format is not readable with these semantics: do not
            // inherit a mode we cannot interpret.
            cfg.mode = MODE_NONE;
        }
        // This also covers a missing mode key, which parses as "".
        if (!isKnownMode(cfg.mode))
        {
            cfg.mode = MODE_NONE;
        }
        return cfg;
    }

    /** Write the file, stamping {@code updatedAt} first. */
    public void save(File file) throws IOException
    {
        // Stamped before format() so the written text and this object agree on updatedAt.
        this.updatedAt = String.valueOf(System.currentTimeMillis());
        // The existing file is truncated and rewritten in place.
        try (OutputStream out = new FileOutputStream(file))
        {
            out.write(format().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Load the file; an absent or unreadable file yields an empty config (mode
     *  unset) rather than an exception, because "not configured yet" is normal. */
    public static T6Config load(File file)
    {
        if (file == null || !file.isFile())
        {
            return new T6Config();
        }
        try (InputStream in = new FileInputStream(file))
        {
            // Sized from the current file length. A zero-length file makes read return -1 and
            // yields an empty config below.
            byte[] data = new byte[(int) file.length()];
            int total = in.read(data);
            if (total <= 0)
            {
                return new T6Config();
            }
            return parse(new String(data, 0, total, StandardCharsets.UTF_8));
        }
        catch (IOException ex)
        {
            // A read failure is treated the same as "not configured yet".
            return new T6Config();
        }
    }

    private static String value(Map<String, String> values, String key)
    {
        String found = values.get(key);
        return found == null ? "" : found;
    }

    private static String oneLine(String value)
    {
        if (value == null)
        {
            return "";
        }
        return value.replace('\n', ' ').replace('\r', ' ');
    }
}

package org.rendabex.bo2android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Environment variables for the game process.
 *
 * File format:
 *  - one variable per line
 *  - "+NAME=value" = active, "-NAME=value" = disabled, so a disabled line
 *    survives a save round-trip without losing its value
 *  - "#" starts a comment line
 *  - value is the raw remainder of the line up to the end; it may contain "="
 *    and embedded line breaks cannot exist in this format, which is why
 *    validation rejects them
 *
 * This class has no Android types.
 */
public final class T6EnvVars
{
    public static final String FILE_NAME = "env_vars.cfg";

    /** The values the running process was started with, in the same format. */
    public static final String APPLIED_FILE_NAME = "env_vars_applied.txt";

    public static final int MAX_NAME = 64;
    public static final int MAX_VALUE = 1024;
    public static final int MAX_VARS = 64;

    private T6EnvVars() {}

    /**
     * Validation outcome. OK is the only value that passes, and callers get the first problem
     * found.
     */
    public enum Problem
    {
        OK,
        EMPTY_NAME,
        NAME_TOO_LONG,
        NAME_SYNTAX,
        /** LD_* is owned by the dynamic linker. */
        LINKER,
        /** ANDROID_*, PATH, *CLASSPATH* and EXTERNAL_STORAGE belong to the
         *  Android runtime. */
        ANDROID_RUNTIME,
        /** DXVK_WSI_DRIVER is not allowed. */
        DXVK_WSI,
        VALUE_TOO_LONG,
        VALUE_LINE_BREAK,
        DUPLICATE,
    }

    /** Display/edit model of one line. */
    public static final class Var
    {
        public String name;
        public String value;
        public boolean enabled;

        public Var(String name, String value, boolean enabled)
        {
            this.name = name;
            this.value = value;
            this.enabled = enabled;
        }

        public Var copy()
        {
            return new Var(name, value, enabled);
        }
    }

    public static Problem nameProblem(String name)
    {
        if (name == null || name.isEmpty())
        {
            return Problem.EMPTY_NAME;
        }
        if (name.length() > MAX_NAME)
        {
            return Problem.NAME_TOO_LONG;
        }
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            // A digit is allowed anywhere except the first character, so "A1" passes and "1A"
            // gives NAME_SYNTAX.
            boolean ok = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                || c == '_' || (i > 0 && c >= '0' && c <= '9');
            if (!ok)
            {
                return Problem.NAME_SYNTAX;
            }
        }
        // The reserved-name checks run after the syntax check and are case-sensitive, so "ld_x" is
        // not reported as LINKER.
        if (name.startsWith("LD_"))
        {
            return Problem.LINKER;
        }
        if (name.startsWith("ANDROID_") || name.equals("PATH") || name.contains("CLASSPATH")
            || name.equals("EXTERNAL_STORAGE"))
        {
            return Problem.ANDROID_RUNTIME;
        }
        if (name.equals("DXVK_WSI_DRIVER"))
        {
            return Problem.DXVK_WSI;
        }
        return Problem.OK;
    }

    public static Problem valueProblem(String value)
    {
        // A null value is valid and is serialized as an empty value.
        if (value == null)
        {
            return Problem.OK;
        }
        // The limit counts UTF-8 bytes, not chars. For example, 600 two-byte characters make 1200
        // bytes and exceed 1024.
        if (value.getBytes(StandardCharsets.UTF_8).length > MAX_VALUE)
        {
            return Problem.VALUE_TOO_LONG;
        }
        // NUL is rejected along with CR and LF, because a line break would split the variable
        // across lines in the file.
        if (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0 || value.indexOf('\0') >= 0)
        {
            return Problem.VALUE_LINE_BREAK;
        }
        return Problem.OK;
    }

    /**
     * Validate a complete list before it is persisted. Returns the first problem
     * found and stores the index of the offending entry in {@code at[0]}.
     */
    public static Problem listProblem(List<Var> vars, int[] at)
    {
        for (int i = 0; i < vars.size(); i++)
        {
            Var var = vars.get(i);
            Problem problem = nameProblem(var.name);
            if (problem == Problem.OK)
            {
                problem = valueProblem(var.value);
            }
            if (problem == Problem.OK)
            {
                // Exact name comparison covers disabled entries too, so "+A" and "-A" together are
                // a DUPLICATE at the later index.
                for (int j = 0; j < i; j++)
                {
                    if (vars.get(j).name.equals(var.name))
                    {
                        problem = Problem.DUPLICATE;
                    }
                }
            }
            if (problem != Problem.OK)
            {
                // at[0] is written only when a problem is returned. On OK it keeps whatever the
                // caller put there.
                if (at != null && at.length > 0)
                {
                    at[0] = i;
                }
                return problem;
            }
        }
        return Problem.OK;
    }

    /**
     * Parse the cfg text. Non-sigil lines (comments, blanks, garbage) are
     * skipped, so a hand-edited file never produces a phantom variable.
     */
    public static List<Var> parse(String text)
    {
        List<Var> vars = new ArrayList<>();
        if (text == null)
        {
            return vars;
        }
        // The -1 keeps trailing empty pieces. They are skipped anyway, but a final line without
        // '\n' is still read.
        for (String raw : text.split("\n", -1))
        {
            // Only one trailing CR is stripped, so CRLF files parse like LF files.
            String line = raw.endsWith("\r") ? raw.substring(0, raw.length() - 1) : raw;
            if (line.isEmpty() || line.charAt(0) == '#')
            {
                continue;
            }
            char sign = line.charAt(0);
            int equals = line.indexOf('=');
            // equals is at least 1 because the sign occupies index 0. So "+=x" still parses, with
            // an empty name, and no validation happens here.
            if ((sign != '+' && sign != '-') || equals < 1)
            {
                continue;
            }
            // The value is kept untrimmed, with spaces and any further '=' intact.
            vars.add(new Var(line.substring(1, equals), line.substring(equals + 1),
                sign == '+'));
        }
        return vars;
    }

    /** Serialize back to the cfg format. Empty values stay "NAME=". */
    public static String serialize(List<Var> vars)
    {
        StringBuilder out = new StringBuilder();
        // The header starts with '#', so parse skips it on the next load.
        out.append("# Settings > Environment variables. +NAME=value is applied at the next game start, -NAME=value is not.\n");
        for (Var var : vars)
        {
            out.append(var.enabled ? '+' : '-').append(var.name).append('=')
                .append(var.value == null ? "" : var.value).append('\n');
        }
        return out.toString();
    }

    /** Read the persisted list. Missing or unreadable file => empty list. */
    public static List<Var> load(File filesDir)
    {
        File file = new File(filesDir, FILE_NAME);
        if (!file.exists())
        {
            return new ArrayList<>();
        }
        try
        {
            return parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        catch (IOException ex)
        {
            return new ArrayList<>();
        }
    }

    /**
     * Publish the list. Written to a temp file, synced and renamed over the
     * old file so a reader does not observe a half-written list.
     */
    public static void save(File filesDir, List<Var> vars) throws IOException
    {
        File file = new File(filesDir, FILE_NAME);
        File temp = new File(filesDir, FILE_NAME + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp))
        {
            out.write(serialize(vars).getBytes(StandardCharsets.UTF_8));
            // The data is synced before the rename, so the replacement cannot expose unsynced
            // contents.
            out.getFD().sync();
        }
        // On failure the old file stays as it was and the temp file is removed.
        if (!temp.renameTo(file))
        {
            temp.delete();
            throw new IOException("could not replace " + file);
        }
    }

    /**
     * The variables that would be applied if the game started now: only the
     * active, valid ones; the first occurrence of a name wins.
     */
    public static Map<String, String> effective(List<Var> vars)
    {
        Map<String, String> out = new LinkedHashMap<>();
        for (Var var : vars)
        {
            // Disabled or invalid entries are skipped before the duplicate check, so they do not
            // shadow a later valid one. For example, [-A=1, +A=2] gives {A=2}.
            if (!var.enabled
                || nameProblem(var.name) != Problem.OK
                || valueProblem(var.value) != Problem.OK)
            {
                continue;
            }
            if (!out.containsKey(var.name))
            {
                out.put(var.name, var.value == null ? "" : var.value);
            }
        }
        return out;
    }

    /** Parse the applied-values file. A null result means the file is missing
     *  or unreadable. */
    public static Map<String, String> applied(File filesDir)
    {
        File file = new File(filesDir, APPLIED_FILE_NAME);
        if (!file.exists())
        {
            return null;
        }
        try
        {
            Map<String, String> out = new LinkedHashMap<>();
            // This file is not validated, disabled lines are included, and a repeated name keeps
            // its last value.
            for (Var var : parse(new String(
                Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)))
            {
                out.put(var.name, var.value);
            }
            return out;
        }
        catch (IOException ex)
        {
            return null;
        }
    }

    /**
     * Whether the saved list differs from what the running game was started
     * with. Never true without a running game.
     */
    public static boolean pendingRestart(boolean gameRunning, Map<String, String> applied,
                                         List<Var> saved)
    {
        if (!gameRunning)
        {
            return false;
        }
        Map<String, String> effective = effective(saved);
        if (applied == null)
        {
            // No record of what the running game started with: pending only
            // when there is something to apply.
            return !effective.isEmpty();
        }
        // Map equality ignores order, so the same pairs in a different order do not count as
        // pending.
        return !applied.equals(effective);
    }
}

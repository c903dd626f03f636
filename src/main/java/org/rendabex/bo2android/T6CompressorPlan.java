/*
 * Decides, for each game file given by its slash-separated path relative to the game folder,
 * whether it is included, what kind it is, which game mode it belongs to and which external tool
 * arguments a compression profile needs. kindOf sorts a path by folder and extension; argsFor
 * checks the profile already recorded for the file against the requested one using positions in
 * ORDER, then levelArgs builds the arguments with $IN and $OUT placeholders. commandLine appends
 * the shared --level and --threads options. key encodes the outcome with size and mtime, and
 * levelOfKey reads the profile back out of that string.
 */
package org.rendabex.bo2android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

final class T6CompressorPlan {
    static final String LOSSLESS = "lossless";
    static final String MEDIUM = "medium";
    static final String MAXIMUM = "maximum";
    /**
     * Position in this list ranks the profiles, and argsFor compares these positions to decide
     * whether a file still needs work.
     */
    static final List<String> ORDER = Collections.unmodifiableList(Arrays.asList(LOSSLESS, MEDIUM, MAXIMUM));
    static final String MANIFEST = ".t6installer.json";

    static final String KIND_IPAK = "ipak";
    static final String KIND_SABS = "sabs";
    static final String KIND_SABL = "sabl";
    static final String KIND_COPY = "copy";

    static final String ZSTD_LEVEL = "15";

    /**
     * Tested only against the last path segment, matching the extension at its end regardless of
     * case.
     */
    private static final Pattern SKIP = Pattern.compile("\\.(log|dmp|mdmp|part|tmp)$", Pattern.CASE_INSENSITIVE);

    /**
     * Picks the cap from the profile: maximum gives 256, medium 512 and anything else "0"; for
     * example ("medium", "ipak") gives [ipak, $IN, $OUT, --cap, 512]. A null return means no tool
     * run, as for lossless sabs or an unknown kind.
     */
    static String[] levelArgs(String profile, String kind) {
        String cap = MAXIMUM.equals(profile) ? "256" : MEDIUM.equals(profile) ? "512" : "0";
        switch (kind) {
            case KIND_IPAK:
                return new String[]{KIND_IPAK, "$IN", "$OUT", "--cap", cap};
            case KIND_SABS:
                return LOSSLESS.equals(profile)
                        ? null
                        : new String[]{"bank", "$IN", "$OUT", "--profile", profile};
            case KIND_SABL:
                if (LOSSLESS.equals(profile))
                    return new String[]{"pack", "$IN", "$OUT"};
                return new String[]{"bank", "$IN", "$OUT", "--profile", profile, "--container"};
            default:
                return null;
        }
    }

    /**
     * The check ignores case and expects forward slashes, so "Zone/X.IPAK" is ipak while
     * "zone/all/x.ff" is copy.
     */
    static String kindOf(String rel) {
        String low = rel.toLowerCase(Locale.ROOT);
        if (low.startsWith("zone/") && low.endsWith(".ipak")) return KIND_IPAK;
        if (low.startsWith("sound/") && low.endsWith(".sabs")) return KIND_SABS;
        if (low.startsWith("sound/") && low.endsWith(".sabl")) return KIND_SABL;
        return KIND_COPY;
    }

    /**
     * Expects a non-empty array of path segments. A single segment is kept only if it is a
     * top-level localization*.txt. Longer paths need one of four root folders, no "logs" segment
     * at any depth and a final name not matched by SKIP, so ["main","logs","a.txt"] is rejected.
     */
    static boolean wanted(String[] parts) {
        String root = parts[0].toLowerCase(Locale.ROOT);
        if (parts.length == 1) {
            return parts[0].toLowerCase(Locale.ROOT).matches("^localization.*\\.txt$");
        }
        if (!root.equals("zone") && !root.equals("sound")
                && !root.equals("video") && !root.equals("main")) return false;
        for (String p : parts)
            if (p.equalsIgnoreCase("logs")) return false;
        return !SKIP.matcher(parts[parts.length - 1]).find();
    }

    private static final Pattern SP_ZONE = Pattern.compile(
            "^(afghanistan|angola|blackout|haiti|karma|la_1|la_1b|la_2|monsoon|nicaragua|pakistan|panama|yemen|frontend)(_|$)"
            + "|^so_(cmp|rts|tut)_|^su_|^(sp|common|patch|weapon_attach_shared)$");
    private static final Pattern SP_VIDEO = Pattern.compile(
            "^(a[1-3]_|b[1-3]_|c[1-3]_|a7x|afghanistan|angola|blackout|haiti|karma|la_|monsoon|nicaragua"
            + "|pakistan|panama|yemen|frontend_load|so_|strike_force|vtol_outro|crc_part|eye_v5|generalstore"
            + "|sam_gizmos|spider_bootup|prologue)");
    private static final Pattern ZM_ZONE = Pattern.compile("^zm$|^zm_|_zm$|^so_z|^dlczm");
    private static final Pattern MP_ZONE = Pattern.compile("^mp$|^mp_|_mp$|^faction_");

    static String modeOf(String rel) {
        String[] p = rel.toLowerCase(Locale.ROOT).split("/");
        String n = p[p.length - 1];
        if (p.length == 1) {
            switch (n) {
                case "localization.txt": return "sp";
                case "localization_mp.txt": return "mp";
                case "localization_zm.txt": return "zm";
                default: return null;
            }
        }
        String res;
        if (p[0].equals("video")) {
            res = n.startsWith("zm_") ? "zm" : n.startsWith("mp_") ? "mp"
                    : SP_VIDEO.matcher(n).find() ? "sp" : null;
        } else if (p[0].equals("sound")) {
            res = n.startsWith("zmb_") ? "zm" : n.startsWith("mpl_") ? "mp"
                    : Pattern.compile("^(spl_|so_(cmp|rts|tut)_)").matcher(n).find() ? "sp" : null;
        } else if (p[0].equals("zone") && p.length == 3) {
            // Removes only the last extension.
            String core = n.replaceFirst("\\.[^.]+$", "");
            if (!p[1].equals("all")) core = core.replaceFirst("^[a-z]{2}_", "");
            res = SP_ZONE.matcher(core).find() ? "sp" : ZM_ZONE.matcher(core).find() ? "zm"
                    : MP_ZONE.matcher(core).find() ? "mp" : null;
        } else {
            return null;
        }
        return res;
    }

    /**
     * A null result means the file is left as it is. A record of "unknown" always skips. Otherwise
     * work happens only when the requested profile ranks above the record: record "medium" with
     * profile "maximum" compares 2 > 1 and proceeds, while the reverse returns null.
     */
    static String[] argsFor(String rel, String record, String profile) {
        String kind = kindOf(rel);
        if (KIND_COPY.equals(kind)) return null;
        if (record != null && (record.equals("unknown")
                || ORDER.indexOf(profile) <= ORDER.indexOf(record))) return null;
        return levelArgs(profile, kind);
    }

    /**
     * The first field is the requested profile when args exist, otherwise the record, with "copy"
     * for no record and "packed" for unknown; for example (null, [ipak,$IN,$OUT,--cap,256],
     * "maximum", 100, 5) gives "maximum|ipak $IN $OUT --cap 256|100|5".
     */
    static String key(String record, String[] args, String profile, long size, long mtime) {
        String r = args != null ? profile : record == null ? KIND_COPY : record.equals("unknown") ? "packed" : record;
        return r + "|" + (args == null ? "" : String.join(" ", args)) + "|" + size + "|" + mtime;
    }

    /**
     * Yields a profile only when the first field is one of ORDER, so keys starting with "copy" or
     * "packed" give null.
     */
    static String levelOfKey(String key) {
        if (key == null) return null;
        int i = key.indexOf('|');
        String head = i < 0 ? key : key.substring(0, i);
        return ORDER.contains(head) ? head : null;
    }

    /**
     * Builds a new mutable list, so the caller's array is unchanged; the $IN and $OUT placeholders
     * are not substituted here.
     */
    static List<String> commandLine(String[] args) {
        List<String> cmd = new ArrayList<>(Arrays.asList(args));
        cmd.addAll(Arrays.asList("--level", ZSTD_LEVEL, "--threads", "1"));
        return cmd;
    }

    static final String CORE_SP = "zone/all/frontend.ff";
    static final String CORE_MP = "zone/all/common_mp.ff";
    static final String CORE_ZM = "zone/all/common_zm.ff";
    static final int T6ZB = 0x425A3654;

    private T6CompressorPlan() {
    }
}

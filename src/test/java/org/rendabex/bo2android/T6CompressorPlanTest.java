/*
 * Tests the compressor's planning rules without running any tool. argsFor picks the command for a
 * file from its path, the level already recorded and the target level, or returns null to leave
 * the file unchanged. key and levelOfKey build and read the per-file manifest string. readManifest
 * falls back to an empty manifest. scan lists game files with their mode, and looksLikeGame and
 * modesPresent judge that list.
 */
package org.rendabex.bo2android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.rendabex.bo2android.T6CompressorPlan.LOSSLESS;
import static org.rendabex.bo2android.T6CompressorPlan.MAXIMUM;
import static org.rendabex.bo2android.T6CompressorPlan.MEDIUM;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules beneath the compressor: what each file gets per level, the manifest, the scan. */
@RunWith(RobolectricTestRunner.class)
public class T6CompressorPlanTest {
    /**
     * Each test gets a fresh temporary folder, so manifests and scanned files do not leak between
     * tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Joining the arguments with spaces lets one string compare a whole command. A null result
     * passes through and means no command is run.
     */
    private static String args(String rel, String record, String level) {
        String[] a = T6CompressorPlan.argsFor(rel, record, level);
        return a == null ? null : String.join(" ", a);
    }

    @Test
    public void choicesPerFileAndLevel() {
        String ipak = "zone/all/mp_raid.ipak";
        // The ipak cap depends on the level: 0 for lossless, 512 for medium and 256 for maximum.
        // Matching ignores case, as the upper-case path shows.
        assertEquals("ipak $IN $OUT --cap 0", args(ipak, null, LOSSLESS));
        assertEquals("ipak $IN $OUT --cap 512", args(ipak, null, MEDIUM));
        assertEquals("ipak $IN $OUT --cap 256", args("ZONE/All/MP_RAID.IPAK", null, MAXIMUM));
        // A .sabs bank is left alone at lossless and gets a bank profile above it. A .sabl is
        // packed at lossless, and at maximum it gets a bank profile with --container.
        assertNull("lossless leaves a sound bank", args("sound/zmb_x.sabs", null, LOSSLESS));
        assertEquals("bank $IN $OUT --profile medium", args("sound/zmb_x.sabs", null, MEDIUM));
        assertEquals("pack $IN $OUT", args("sound/mpl_x.sabl", null, LOSSLESS));
        assertEquals("bank $IN $OUT --profile maximum --container", args("sound/mpl_x.sabl", null, MAXIMUM));
        // An extension only counts in its own folder. An .ipak under sound/ or a .sabs under
        // zone/all/ is copied as is, like fastfiles, videos and text.
        for (String copied : new String[]{"zone/all/common_mp.ff", "video/mp_x.webm", "main/x.cfg",
                "localization_mp.txt", "sound/x.ipak", "zone/all/x.sabs"}) {
            assertNull(copied, args(copied, null, MAXIMUM));
        }
        // The record holds the level already applied, and only a higher target redoes the file.
        // For example, a file at medium is redone only for maximum. An unknown record is never
        // touched.
        assertNull("not below its level", args(ipak, MEDIUM, LOSSLESS));
        assertNull("not again at its level", args(ipak, MEDIUM, MEDIUM));
        assertEquals("ipak $IN $OUT --cap 256", args(ipak, MEDIUM, MAXIMUM));
        assertNull("a container of unknown level is left", args(ipak, "unknown", MAXIMUM));
        // commandLine appends --level 15 and --threads 1 after the planned arguments.
        assertEquals(Arrays.asList("pack", "$IN", "$OUT", "--level", "15", "--threads", "1"),
                T6CompressorPlan.commandLine(new String[]{"pack", "$IN", "$OUT"}));
    }

    @Test
    public void manifestKeys() throws Exception {
        String[] a = T6CompressorPlan.argsFor("zone/all/x.ipak", null, LOSSLESS);
        // The key joins four fields with "|": the level, or a placeholder, then the joined
        // arguments and the two numbers passed in.
        assertEquals("lossless|ipak $IN $OUT --cap 0|10|20", T6CompressorPlan.key(null, a, LOSSLESS, 10, 20));
        // With no arguments, the first field is copy when there is no record, packed when the
        // record is unknown, and the recorded level otherwise.
        assertEquals("copy||10|20", T6CompressorPlan.key(null, null, MEDIUM, 10, 20));
        assertEquals("packed||10|20", T6CompressorPlan.key("unknown", null, MEDIUM, 10, 20));
        assertEquals("medium||10|20", T6CompressorPlan.key(MEDIUM, null, LOSSLESS, 10, 20));
        assertEquals(LOSSLESS, T6CompressorPlan.levelOfKey("lossless|ipak $IN $OUT --cap 0|10|20"));
        assertEquals(MEDIUM, T6CompressorPlan.levelOfKey("medium||10|20"));
        // levelOfKey returns a level only when the first field names one. It returns null for
        // copy, packed or a null key.
        assertNull(T6CompressorPlan.levelOfKey("copy||10|20"));
        assertNull(T6CompressorPlan.levelOfKey("packed||10|20"));
        assertNull(T6CompressorPlan.levelOfKey(null));

        File m = tmp.newFile(T6CompressorPlan.MANIFEST);
        String empty = "{\"version\":1,\"files\":{}}";
        // A missing file, text that does not parse, and JSON without files all read back as the
        // same empty manifest at version 1.
        assertEquals("missing", empty, T6Compressor.readManifest(new File(tmp.getRoot(), "none")).toString());
        for (String bad : new String[]{"{not json", "{\"version\":1}"}) {
            Files.write(m.toPath(), bad.getBytes(StandardCharsets.UTF_8));
            assertEquals(bad, empty, T6Compressor.readManifest(m).toString());
        }
        String kept = "{\"version\":1,\"files\":{\"main/x.cfg\":{\"key\":\"copy||3|4\",\"out\":3}}}";
        Files.write(m.toPath(), kept.getBytes(StandardCharsets.UTF_8));
        assertEquals("copy||3|4", T6Compressor.readManifest(m).getJSONObject("files")
                .getJSONObject("main/x.cfg").getString("key"));
    }

    @Test
    public void scanLooksLikeGameAndModesPresent() throws Exception {
        // Only the four game files survive the scan. Logs under sound/logs, crash dumps, loose
        // notes and players/ are left out, and the result is sorted by path.
        for (String rel : new String[]{"zone/all/Common_ZM.ff", "zone/en/en_angola.ff", "sound/mpl_x.sabs",
                "sound/logs/x.txt", "main/crash.dmp", "localization.txt", "notes.txt", "players/x.cfg"}) {
            File f = new File(tmp.getRoot(), rel);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), new byte[]{1});
        }
        List<T6Compressor.Entry> all = T6Compressor.scan(tmp.getRoot());
        List<String> seen = new ArrayList<>();
        for (T6Compressor.Entry e : all) seen.add(e.rel + "=" + e.mode);
        // The mode comes from the path: Common_ZM gives zm regardless of case, zone/en/ and
        // localization.txt give sp, and an mpl_ sound gives mp.
        assertEquals(Arrays.asList("localization.txt=sp", "sound/mpl_x.sabs=mp", "zone/all/Common_ZM.ff=zm",
                "zone/en/en_angola.ff=sp"), seen);
        assertTrue(T6Compressor.looksLikeGame(all));
        // modesPresent reads only the common zone files, so the mp sound file adds no mp mode.
        assertEquals("only the common zone files tell the modes",
                Arrays.asList("zm"), new ArrayList<>(T6Compressor.modesPresent(all)));
        assertFalse("no sound/", T6Compressor.looksLikeGame(all.subList(0, 1)));
        // Entries 1 and 3 are a sound file and a zone/en file, so with no zone/all/ entry the
        // folder does not look like a game.
        assertFalse("no zone/all/", T6Compressor.looksLikeGame(Arrays.asList(all.get(1), all.get(3))));
    }
}

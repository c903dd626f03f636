/*
 * Tests T6Logs line parsing and its category buffer. line() builds a logcat threadtime-style line
 * around a fixed date, pid and tid. parse splits it into time, level, tag and message, masks
 * secret values and assigns a category number. The second test loads lines into a Buffer and
 * checks collapsing of repeats with a count, filtering by category, level and text, export, clear,
 * and the per-category cap.
 */
package org.rendabex.bo2android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class T6LogsTest {
    private static String line(String time, String rest) {
        return "01-02 03:04:" + time + "  1234  5678 " + rest;
    }

    @Test
    public void parsesRedactsAndSortsLinesIntoCategories() {
        T6Logs.Line l = T6Logs.parse(line("05.678", "I t6android: dxvk: loaded token=abc password: hunter2 Authorization: Bearer xyz"));
        assertEquals("01-02 03:04:05.678", l.time);
        assertEquals('I', l.level);
        assertEquals("t6android", l.tag);
        // The values after token=, password: and Authorization: become ***. For the header, the
        // whole Bearer value goes.
        assertEquals("dxvk: loaded token=*** password: *** Authorization: ***", l.message);
        assertEquals(T6Logs.GRAPHICS, l.category);
        // A line that doesn't fit the format, and null, both parse to null rather than throwing.
        assertNull(T6Logs.parse("--------- beginning of main"));
        assertNull(T6Logs.parse(null));
        // Each pair is tag-and-message text and the expected category. Both libc lines share a tag
        // but differ in category, so the message content helps decide.
        String[][] cases = {{"t6android: engine up", "0"}, {"t6android: sock open", "3"}, {"t6android: menu: x", "2"},
                {"Adreno-GSL: x", "1"}, {"libc: mesa x", "1"}, {"libc: abort", "2"}, {"AudioTrack: x", "3"},
                {"ActivityManager: x", "2"}};
        for (String[] c : cases) assertEquals(c[0], Integer.parseInt(c[1]), T6Logs.parse(line("05.678", "W " + c[0])).category);
        assertTrue(T6Logs.levelAtLeast('W', 'I'));
        assertFalse(T6Logs.levelAtLeast('D', 'I'));
    }

    @Test
    public void bufferCollapsesCapsFiltersClearsAndExports() {
        T6Logs.Buffer b = new T6Logs.Buffer();
        List<String> raw = new ArrayList<>(Arrays.asList(
                line("01.000", "I t6android: engine start"),
                line("02.000", "W vulkan: slow"),
                line("03.000", "I t6android: engine start"),
                line("04.000", "E t6android: engine crash")));
        b.load(raw);
        // The two engine start lines collapse into one entry, even with the vulkan line between
        // them. ENGINE therefore holds two entries, start (x2) and crash, and the collapsed entry
        // keeps the first timestamp.
        assertEquals(2, b.size(T6Logs.ENGINE));
        List<T6Logs.Line> all = b.filter(-1, 'V', "");
        assertEquals("01-02 03:04:01.000 [engine/t6android] I: engine start (x2)", all.get(0).format());
        assertEquals("vulkan", all.get(1).tag);
        // The text filter ignores case, and a W threshold keeps both vulkan and crash, but only
        // crash matches CRASH.
        assertEquals(1, b.filter(-1, 'W', "CRASH").size());
        assertEquals(1, b.filter(T6Logs.GRAPHICS, 'V', "vulk").size());
        assertEquals("hdr\n01-02 03:04:02.000 [graphics/vulkan] W: slow\n", b.export(T6Logs.GRAPHICS, "hdr"));

        // After clear, loading the same raw list again yields only the added line, so the buffer
        // remembers which lines it has already seen.
        b.clear();
        raw.add(line("05.000", "I t6android: engine again"));
        b.load(raw);
        assertEquals(1, b.filter(-1, 'V', "").size());
        assertEquals("engine again", b.filter(-1, 'V', "").get(0).message);

        // engine again is already held, so adding MAX_PER_CATEGORY + 1 more puts the category two
        // over the cap. Both engine again and engine 0, the oldest, are dropped.
        for (int i = 0; i <= T6Logs.MAX_PER_CATEGORY; i++) {
            b.add(T6Logs.parse(line("06.000", "I t6android: engine " + i)));
        }
        assertEquals(T6Logs.MAX_PER_CATEGORY, b.size(T6Logs.ENGINE));
        assertEquals("engine 1", b.filter(T6Logs.ENGINE, 'V', "").get(0).message);
    }
}

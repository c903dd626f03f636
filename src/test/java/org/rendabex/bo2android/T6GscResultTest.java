/*
 * Checks T6GscResult.describe, which turns a compile result into one line. A success shows the
 * time rounded to whole milliseconds, or a cached note. A failure keeps a single file:line:column
 * prefix and strips repeated [ERROR]:gsc: markers.
 */
package org.rendabex.bo2android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class T6GscResultTest {
    private static String describe(int status, String message, String file, int line, int column) {
        // Builds a failure with null bytes and zero time, so only the status, the message and the
        // location vary.
        return new T6GscResult(status, null, message, "", file, line, column, "", false, 0).describe();
    }

    @Test
    public void describeLeadsWithTheLocationOnceAndDropsTheErrorPrefixes() {
        // 12.6 ms shows as 13, so the time is rounded, not truncated. A cached success drops the
        // time.
        assertEquals("ok, 13 ms", new T6GscResult(0, new byte[1], "", "", "", 0, 0, "", false, 12.6).describe());
        assertEquals("ok (cached)", new T6GscResult(0, new byte[1], "", "", "", 0, 0, "", true, 12.6).describe());
        assertEquals("cancelled", describe(5, "cancelled", "a.gsc", 0, 0));
        assertEquals("example.gsh:56:76: error: X",
                describe(2, "[ERROR]:gsc:example.gsh:56:76: error: X", "example.gsh", 56, 76));
        assertEquals("a.gsc:3:9: error: Y", describe(2, "[ERROR]:gsc:[ERROR]:gsc:a.gsc:3:9: error: Y", "a.gsc", 3, 9));
        // When the message carries no location, one is built from file, line and column. With no
        // file at all, the bare message is kept.
        assertEquals("a.gsc:3:1: error: Z", describe(2, "[ERROR]:gsc: error: Z", "a.gsc", 3, 1));
        assertEquals("error: not bytecode", describe(3, "[ERROR]:gsc: error: not bytecode", "", 0, 0));
    }
}

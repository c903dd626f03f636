/*
 * Feeds T6DriverPackage.importZip a run of archives that must each be refused, and checks the
 * Problem reported for each. refusal() writes a fresh zip from name and content pairs in the cache
 * dir and imports it into the shared vulkan_drivers folder, passing 30. It then asserts a failed
 * result with no id before returning the problem. The test ends by checking that the folder holds
 * nothing, so a refusal that left part of an install behind would fail it.
 */
package org.rendabex.bo2android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.rendabex.bo2android.OldScreens.*;
import static org.rendabex.bo2android.T6DriverPackage.Problem.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** T6DriverPackage: what a driver import refuses, and that a refusal installs nothing. */
@RunWith(RobolectricTestRunner.class)
public class T6DriverPackageTest {
    private static final String LIB = "vulkan.test.so";

    /**
     * extra is spliced in before the closing brace so a case can add a field such as minApi; the
     * metadata cases instead edit this text with replace.
     */
    private static String meta(String extra) {
        return "{\"schemaVersion\": 1, \"name\": \"Test\", \"libraryName\": \"" + LIB + "\"" + extra + "}";
    }

    private File drivers;
    /**
     * Counter that gives each archive its own name (d0.zip, d1.zip, ...), so no case overwrites
     * another's file.
     */
    private int made;

    private T6DriverPackage.Problem refusal(Object... entries) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        drivers = new File(RuntimeEnvironment.getApplication().getFilesDir(), "vulkan_drivers");
        T6DriverPackage.Result r = T6DriverPackage.importZip(zip(new File(dir, "d" + made++ + ".zip"), entries), drivers, 30);
        // r.reason becomes the assertion message if an import unexpectedly succeeds.
        assertFalse(r.reason, r.ok);
        assertNull(r.id);
        return r.problem;
    }

    @Test
    public void refusesWhatIsNotASafeDriverForThisDevice() throws Exception {
        assertEquals(BAD_ENTRIES, refusal("meta.json", meta(""), "../" + LIB, arm64()));
        assertEquals(BAD_ENTRIES, refusal("meta.json", meta(""), "/" + LIB, arm64()));
        assertEquals(BAD_ENTRIES, refusal("meta.json", meta(""), "C:" + LIB, arm64()));
        // 130 slots make 65 pairs, f0, f2 ... f128, each holding "x". There is no meta.json at
        // all, yet BAD_ENTRIES is expected, so the entry count is judged before the metadata.
        Object[] many = new Object[130];
        for (int i = 0; i < many.length; i += 2) { many[i] = "f" + i; many[i + 1] = "x"; }
        assertEquals(BAD_ENTRIES, refusal(many));
        // meta.json must sit at the archive root. The library name must end in .so and be a bare
        // file name, not a path under lib/.
        assertEquals(NOT_A_DRIVER, refusal("drivers/meta.json", meta(""), LIB, arm64()));
        assertEquals(NOT_A_DRIVER, refusal("meta.json", meta("").replace("\"schemaVersion\": 1", "\"schemaVersion\": 2"), LIB, arm64()));
        assertEquals(NOT_A_DRIVER, refusal("meta.json", meta("").replace(LIB, "vulkan.test.txt"), LIB, arm64()));
        assertEquals(NOT_A_DRIVER, refusal("meta.json", meta("").replace(LIB, "lib/" + LIB), "lib/" + LIB, arm64()));
        assertEquals(NEEDS_NEWER_ANDROID, refusal("meta.json", meta(", \"minApi\": 31"), LIB, arm64()));
        // An archive with no library entry at all is BAD_LIBRARY, not NOT_A_DRIVER.
        assertEquals(BAD_LIBRARY, refusal("meta.json", meta("")));
        // This case and the next three each change one argument of elf(2, 1, 3, 183), one at a
        // time.
        assertEquals(BAD_LIBRARY, refusal("meta.json", meta(""), LIB, elf(2, 1, 3, 62)));
        assertEquals(BAD_LIBRARY, refusal("meta.json", meta(""), LIB, elf(1, 1, 3, 183)));
        assertEquals(BAD_LIBRARY, refusal("meta.json", meta(""), LIB, elf(2, 2, 3, 183)));
        assertEquals(BAD_LIBRARY, refusal("meta.json", meta(""), LIB, elf(2, 1, 2, 183)));
        assertEquals(BAD_LIBRARY, refusal("meta.json", meta(""), LIB, "MZ"));
        File junk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "junk.zip");
        Files.write(junk.toPath(), "not a zip".getBytes());
        // Bytes that are not a zip give CORRUPT, while a path that does not exist gives
        // CANNOT_READ.
        assertEquals(CORRUPT, T6DriverPackage.importZip(junk, drivers, 30).problem);
        assertEquals(CANNOT_READ, T6DriverPackage.importZip(new File(junk + ".gone"), drivers, 30).problem);
        // list() returns null when the folder was never created, and that counts as empty here.
        String[] left = drivers.list();
        assertArrayEquals(new String[0], left == null ? new String[0] : left);
    }
}

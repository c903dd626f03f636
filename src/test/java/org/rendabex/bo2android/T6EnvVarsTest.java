/*
 * Checks T6EnvVars.listProblem first on single-entry lists built by problem(). It then checks a
 * three-entry list with a repeated name, where the int array receives the index of the entry that
 * is named.
 */
package org.rendabex.bo2android;

import static org.junit.Assert.assertEquals;
import static org.rendabex.bo2android.T6EnvVars.Problem.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** T6EnvVars: the problems a list is refused for, and which entry is named. */
@RunWith(RobolectricTestRunner.class)
public class T6EnvVarsTest {
    private static T6EnvVars.Problem problem(String name, String value) {
        // Single-entry checks pass null for the index array, and every Var here has its flag set
        // to true.
        return T6EnvVars.listProblem(Collections.singletonList(new T6EnvVars.Var(name, value, true)), null);
    }

    @Test
    public void refusesBadNamesValuesAndDuplicates() {
        // Lower-case letters, an underscore or a digit after the first character, and spaces or =
        // in the value all pass, and so does a null value.
        assertEquals(OK, problem("MESA_debug_2", "a=b c"));
        assertEquals(OK, problem("ld_x", null));
        assertEquals(EMPTY_NAME, problem("", "x"));
        assertEquals(NAME_TOO_LONG, problem(String.join("", Collections.nCopies(65, "A")), "x"));
        assertEquals(NAME_SYNTAX, problem("1A", "x"));
        assertEquals(NAME_SYNTAX, problem("A-B", "x"));
        assertEquals(LINKER, problem("LD_PRELOAD", "x"));
        // MY_CLASSPATH is refused as well, so ANDROID_RUNTIME catches names that contain a runtime
        // variable, not only exact matches.
        for (String name : new String[] {"ANDROID_DATA", "PATH", "MY_CLASSPATH", "EXTERNAL_STORAGE"}) {
            assertEquals(name, ANDROID_RUNTIME, problem(name, "x"));
        }
        assertEquals(DXVK_WSI, problem("DXVK_WSI_DRIVER", "x"));
        // é takes two bytes in UTF-8. 512 copies pass and 513 copies give VALUE_TOO_LONG.
        assertEquals(OK, problem("V", String.join("", Collections.nCopies(512, "\u00e9"))));
        assertEquals(VALUE_TOO_LONG, problem("V", String.join("", Collections.nCopies(513, "\u00e9"))));
        // Newline, carriage return and NUL inside a value are all refused.
        for (String value : new String[] {"a\nb", "a\rb", "a\0b"}) {
            assertEquals(VALUE_LINE_BREAK, problem("V", value));
        }

        List<T6EnvVars.Var> list = Arrays.asList(new T6EnvVars.Var("A", "1", true),
                new T6EnvVars.Var("B", "2", true), new T6EnvVars.Var("A", "3", false));
        int[] at = {-1};
        // The entry named is index 2, the second A, not the first one, even though its flag is
        // false.
        assertEquals(DUPLICATE, T6EnvVars.listProblem(list, at));
        assertEquals(2, at[0]);
    }
}

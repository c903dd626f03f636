/*
 * Checks that T6StartDecision.evaluate reports the first failing condition in a fixed order: no
 * folder path, then an unusable folder, then no mode, and otherwise READY. config() builds a
 * T6Config holding only a path and a mode. The decision's canLaunchHost, canLoadEngine and reason
 * are checked beside its code.
 */
package org.rendabex.bo2android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start decision the launchers take before a mode starts. */
@RunWith(RobolectricTestRunner.class)
public class T6StartDecisionTest {
    private static T6Config config(String path, String mode) {
        T6Config c = new T6Config();
        c.gameDirPath = path;
        c.mode = mode;
        return c;
    }

    @Test
    public void refusalsComeInOrder() {
        T6GameData.Result fail = T6GameData.evaluate(false, Collections.emptyList(), Collections.emptyList(), "mp");
        T6GameData.Result warn = T6GameData.evaluate(true, Arrays.asList("main"), Collections.emptyList(), "mp");
        // An empty path is NO_FOLDER even with a usable WARN result, so the path is checked first.
        assertEquals(T6StartDecision.Code.NO_FOLDER, T6StartDecision.evaluate(config("", "mp"), warn, true, "").code);
        assertEquals(T6StartDecision.Code.FOLDER_UNUSABLE, T6StartDecision.evaluate(config("/g", "mp"), fail, true, "").code);
        // A null folder result counts as unusable, the same as FAIL.
        assertEquals(T6StartDecision.Code.FOLDER_UNUSABLE, T6StartDecision.evaluate(config("/g", "mp"), null, true, "").code);
        T6StartDecision.Decision noMode = T6StartDecision.evaluate(config("/g", ""), warn, true, "");
        assertEquals(T6StartDecision.Code.NO_MODE, noMode.code);
        assertFalse(noMode.canLaunchHost);
        // The third argument is false here. The decision is still READY with canLaunchHost set,
        // but canLoadEngine is false and a reason is given.
        T6StartDecision.Decision ready = T6StartDecision.evaluate(config("/g", "zm"), warn, false, "");
        assertEquals("a warning still starts", T6StartDecision.Code.READY, ready.code);
        assertTrue(ready.canLaunchHost);
        assertFalse(ready.canLoadEngine);
        assertFalse(ready.reason.isEmpty());
    }
}

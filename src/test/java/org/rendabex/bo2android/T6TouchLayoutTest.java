/*
 * Checks T6TouchLayout editing and its two storage forms. The first test adds and rebinds a
 * control on a custom copy of the codm defaults and round-trips it through toJson and fromJson. It
 * then feeds fromJson files that must be refused with IllegalArgumentException. The second test
 * loads the line-based text form, where an invalid line is ignored and that control keeps its
 * default.
 */
package org.rendabex.bo2android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class T6TouchLayoutTest {
    private static final String HEAD = "{\"format\":\"t6requiem-touch-layout\",\"version\":";

    @Test
    public void addSwapAndJsonKeepEditsAndRefuseBadFiles() {
        T6TouchLayout l = T6TouchLayout.defaults("codm").asCustom("custom:1", "Mine");
        // The position 1.5, -0.2 is clamped into 0..1, giving 1 and 0. The id gets a #2 suffix,
        // and the control is bound to A.
        T6TouchLayout.Control j = l.addControl("jump", 1.5f, -0.2f);
        assertEquals("jump#2", j.id);
        assertEquals(1f, j.x, 0f);
        assertEquals(0f, j.y, 0f);
        assertEquals(T6TouchLayout.A, j.binding);
        // An unknown action adds nothing and returns null.
        assertNull(l.addControl("nothing", 0.5f, 0.5f));
        // Switching to move changes the kind to a left stick but keeps the old id; an unknown
        // action is refused.
        assertTrue(T6TouchLayout.setAction(j, "move"));
        assertEquals(T6TouchLayout.Kind.STICK_LEFT, j.kind);
        assertEquals("jump#2", j.id);
        assertFalse(T6TouchLayout.setAction(j, "nothing"));
        j.look = true;

        T6TouchLayout back = T6TouchLayout.fromJson("custom:1", l.toJson());
        assertEquals("Mine", back.name);
        assertEquals(l.controls.size(), back.controls.size());
        // Ids are made anew from the action on import.
        assertEquals(1f, back.find("move#2").x, 0f);
        assertTrue(back.find("move#2").look);

        String jump = "{\"action\":\"jump\",\"x\":0.5,\"y\":0.5,\"size\":0.1}";
        // Of the prone and jump controls, only one is kept, while a file whose only control is fly
        // is refused outright.
        assertEquals(1, T6TouchLayout.fromJson("custom:2", HEAD + "1,\"controls\":["
                + "{\"action\":\"prone\",\"x\":0.5,\"y\":0.5,\"size\":0.1}," + jump + "]}").controls.size());
        // Refused: no format header, version 2, an empty control list, only an unknown action, a
        // size of 0.95, and text that is not JSON.
        for (String bad : new String[] {"{}", HEAD + "2,\"controls\":[" + jump + "]}", HEAD + "1,\"controls\":[]}",
                HEAD + "1,\"controls\":[{\"action\":\"fly\",\"x\":0.5,\"y\":0.5,\"size\":0.1}]}",
                HEAD + "1,\"controls\":[{\"action\":\"jump\",\"x\":0.5,\"y\":0.5,\"size\":0.95}]}", "not json"}) {
            try {
                T6TouchLayout.fromJson("custom:2", bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void textFormAppliesOnlyValidLines() {
        // The shoot line has 0.95 in its third number and is ignored, so shoot keeps its default
        // size. reload has seven numbers and still applies, its zero fifth number switching it
        // off. melee's non-number leaves its x at the default.
        T6TouchLayout l = T6TouchLayout.load("codm", "profile codm\n"
                + "shoot 0.5 0.5 0.95 0.5 1 1.0 0.1 0\n"
                + "reload 0.2 0.3 0.2 0.5 0 1.0 0.1\n"
                + "melee x 0.3 0.2 0.5 1 1.0 0.1 0\n");
        T6TouchLayout defaults = T6TouchLayout.defaults("codm");
        assertEquals(defaults.find("shoot").size, l.find("shoot").size, 0f);
        assertEquals(0.2f, l.find("reload").x, 0f);
        assertFalse(l.find("reload").enabled);
        assertEquals(defaults.find("melee").x, l.find("melee").x, 0f);
        assertTrue(l.find("melee").look);
        // Serializing the defaults and loading that text back gives the same serialized form.
        assertEquals(defaults.serialize(), T6TouchLayout.load("codm", defaults.serialize()).serialize());
    }
}

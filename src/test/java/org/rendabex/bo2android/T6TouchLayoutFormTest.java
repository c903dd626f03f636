package org.rendabex.bo2android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The touch layout's saved text form and its JSON preset form. */
@RunWith(RobolectricTestRunner.class)
public class T6TouchLayoutFormTest {
    @Test
    public void textFormRoundTripsAndSkipsBadLines() {
        T6TouchLayout layout = T6TouchLayout.defaults(T6TouchLayout.PROFILE_CODM);
        T6TouchLayout.Control c = layout.controls.get(0);
        c.x = 0.5f;
        c.enabled = false;
        String text = layout.serialize() + c.id + " 2 0.5 0.2 1 1 1 0.1\nnonsense line\n";
        T6TouchLayout back = T6TouchLayout.load(T6TouchLayout.PROFILE_CODM, text);
        assertEquals("an out-of-range line is skipped", 0.5f, back.find(c.id).x, 1e-4);
        assertFalse(back.find(c.id).enabled);
        assertEquals(layout.serialize(), back.serialize());
    }

    @Test
    public void jsonFormRoundTripsAndRefusesForeignFiles() {
        T6TouchLayout layout = T6TouchLayout.defaults(T6TouchLayout.PROFILE_X360).asCustom("custom:1", "Mine");
        layout.controls.get(1).size = 0.3f;
        T6TouchLayout back = T6TouchLayout.fromJson("custom:1", layout.toJson());
        assertEquals("Mine", back.name);
        assertEquals(layout.controls.size(), back.controls.size());
        assertEquals(0.3f, back.controls.get(1).size, 1e-4);
        String[] refused = {
            "{\"format\":\"other\",\"version\":1,\"controls\":[]}",
            "{\"format\":\"t6requiem-touch-layout\",\"version\":2,\"controls\":[]}",
            "{\"format\":\"t6requiem-touch-layout\",\"version\":1,\"controls\":[]}",
            "{\"format\":\"t6requiem-touch-layout\",\"version\":1,\"controls\":[{\"action\":\"fly\",\"x\":0,\"y\":0,\"size\":0.1}]}",
            "{\"format\":\"t6requiem-touch-layout\",\"version\":1,\"controls\":[{\"action\":\"jump\",\"x\":0,\"y\":0,\"size\":2}]}",
        };
        for (String blob : refused) {
            try {
                T6TouchLayout.fromJson("custom:1", blob);
                fail(blob);
            } catch (IllegalArgumentException expected) {
            }
        }
        String removedOnly = "{\"format\":\"t6requiem-touch-layout\",\"version\":1,"
                + "\"controls\":[{\"action\":\"prone\",\"x\":0,\"y\":0,\"size\":0.1}]}";
        assertTrue(T6TouchLayout.fromJson("custom:1", removedOnly, true).controls.isEmpty());
    }
}

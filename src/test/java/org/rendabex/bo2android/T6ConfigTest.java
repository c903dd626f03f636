/*
 * Checks the text format of t6_config.ini in both directions. T6ConfigStore writes the file
 * through update and reads it through load, and T6Config.parse sets the rules for comments,
 * duplicates, unknown modes and version mismatches.
 */
package org.rendabex.bo2android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The contract file t6_config.ini: what the launcher writes and the host reads back. */
@RunWith(RobolectricTestRunner.class)
public class T6ConfigTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void updateKeepsUntouchedFieldsAndFlattensLines() throws Exception {
        File file = new File(tmp.getRoot(), T6Config.FILE_NAME);
        T6ConfigStore store = new T6ConfigStore(file);
        // The file does not exist yet, so load returns a config with no folder.
        assertFalse(store.load().hasFolder());
        // Each update reads the stored config, changes it and writes it back. The mode-only update
        // therefore keeps the path and detail from the first one.
        store.update(c -> { c.gameDirPath = "/games/t6"; c.gameDirDetail = "two\nlines"; });
        store.update(c -> c.mode = T6Config.MODE_ZM);
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // Fields are written in a fixed order: version, mode, then game_dir_path.
        assertTrue(text, text.contains("version=1\nmode=zm\ngame_dir_path=/games/t6\n"));
        // A newline inside a value is flattened to a space, so every key stays on one line.
        assertTrue(text.contains("game_dir_detail=two lines\n"));
        T6Config back = store.load();
        assertEquals("/games/t6", back.gameDirPath);
        assertTrue(back.hasFolder() && back.hasMode());
    }

    @Test
    public void parseRules() {
        T6Config c = T6Config.parse("# comment\nmode=mp\n mode = zm \n=x\nnoequals\ngame_dir_uri=content://a=b\n");
        assertEquals("the last duplicate wins, trimmed", "zm", c.mode);
        assertEquals("content://a=b", c.gameDirUri);
        assertFalse("no version is not a mismatch", c.versionMismatch);
        // sp is not an accepted mode, so it parses to an empty mode.
        assertEquals("", T6Config.parse("mode=sp").mode);
        T6Config other = T6Config.parse("version=2\nmode=mp\ngame_dir_path=/x");
        assertTrue(other.versionMismatch);
        // A version other than 1 clears the mode but keeps the folder path.
        assertEquals("a mismatched version forgets the mode", "", other.mode);
        assertEquals("/x", other.gameDirPath);
    }
}

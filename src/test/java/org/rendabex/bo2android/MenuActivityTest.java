/*
 * Drives the launcher's menu screen through one shared activity and one t6_config.ini, so the
 * steps must run in this order. The integrity dialog shows on creation. A mode tap with no saved
 * folder opens Settings. After the config names a folder and the screen resumes, a mode tap saves
 * the mode but is refused at a new integrity dialog. Dialog, file and idle helpers come from
 * OldScreens; waiting, logging and string lookup come from LauncherV2Host.
 */
package org.rendabex.bo2android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.rendabex.bo2android.LauncherV2Host.s;
import static org.rendabex.bo2android.LauncherV2Host.until;
import static org.rendabex.bo2android.LauncherV2Host.logged;
import static org.rendabex.bo2android.LauncherV2Host.read;
import static org.rendabex.bo2android.OldScreens.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    /** The integrity refusal; without a folder a start opens Settings; with one it stops at the gate. */
    @Test
    public void refusesAtTheGateAndDecidesStartsFromTheFolder() throws Exception {
        ActivityController<MenuActivity> c = Robolectric.buildActivity(MenuActivity.class).setup();
        MenuActivity a = c.get();
        AlertDialog gate = dialog();
        assertTrue(gate.isShowing());
        assertEquals(s(R.string.integrity_title), shadowOf(gate).getTitle().toString());
        // The notice text is checked only after the update answer is logged, because the wait
        // makes sure the screen has settled first.
        until(() -> logged("update: "), "no update answer");
        TextView notice = a.findViewById(R.id.text_notice);
        assertEquals(s(R.string.start_no_folder), notice.getText().toString());

        a.findViewById(R.id.card_mode_zm).performClick();
        // A mode tap with no folder both toasts and launches Settings.
        assertEquals(s(R.string.menu_needs_folder_short), ShadowToast.getTextOfLatestToast());
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        File config = new File(a.getFilesDir(), "t6_config.ini");
        // gameFolder builds a folder that validates for multiplayer, which is why the mp card is
        // tapped below. The running screen only sees the new file after pause and resume.
        write(config, "version=1\ngame_dir_path=" + gameFolder() + "\n");
        c.pause().resume();
        assertEquals(s(R.string.start_no_mode), notice.getText().toString());
        a.findViewById(R.id.card_mode_mp).performClick();
        // The start decision is logged asynchronously, so the test waits for it before reading the
        // config back.
        until(() -> logged("menu: start refused"), "no start decision");
        // The newline on each side makes the match a whole line, mode=mp, and not a longer value.
        assertTrue(read(config).contains("\nmode=mp\n"));
        assertTrue(a.findViewById(R.id.card_mode_mp).isSelected());
        assertEquals("", notice.getText().toString());
        // The refusal shows a new integrity dialog instead of reusing the first one.
        assertNotSame(gate, dialog());
        assertEquals(s(R.string.integrity_title), shadowOf(dialog()).getTitle().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
        // The refused start launches no activity and writes no engine_options.cfg.
        assertFalse(new File(a.getFilesDir(), "engine_options.cfg").exists());

        a.findViewById(R.id.button_settings).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The integrity dialog's negative button finishes the menu. idle runs the posted work so
        // that isFinishing reads true.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }
}

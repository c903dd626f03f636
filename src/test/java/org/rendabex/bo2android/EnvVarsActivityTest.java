/*
 * Drives EnvVarsActivity under Robolectric through one editing session: a reserved linker name is
 * refused and nothing is written, a valid variable saved while the game process is listed brings
 * the restart note, and Back with an unsaved row asks before leaving, then saves. The fill helper
 * always types into the newest row, so each add click must come first. Saved lines start with "+"
 * when enabled and "-" when the row's switch is off.
 */
package org.rendabex.bo2android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.rendabex.bo2android.LauncherV2Host.s;
import static org.rendabex.bo2android.LauncherV2Host.read;
import static org.rendabex.bo2android.OldScreens.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EnvVarsActivityTest {
    /** Types a name and value into the last row. */
    private static View fill(EnvVarsActivity a, String name, String value) {
        LinearLayout rows = a.findViewById(R.id.env_rows);
        // The newest row is the last child, which is why callers click add before filling.
        View row = rows.getChildAt(rows.getChildCount() - 1);
        ((EditText) row.findViewById(R.id.edit_env_name)).setText(name);
        ((EditText) row.findViewById(R.id.edit_env_value)).setText(value);
        return row;
    }

    /** Add a variable, a reserved name is refused, save (game running: restart note), unsaved Back asks. */
    @Test
    public void addsValidatesSavesAndWarnsOnUnsavedBack() throws Exception {
        EnvVarsActivity a = Robolectric.buildActivity(EnvVarsActivity.class).setup().get();
        File cfg = new File(a.getFilesDir(), "env_vars.cfg");
        TextView status = a.findViewById(R.id.text_env_status);
        assertTrue(a.findViewById(R.id.text_env_empty).isShown());
        assertEquals(s(R.string.env_status_none), status.getText().toString());

        a.findViewById(R.id.button_env_add).performClick();
        // LD_PRELOAD is refused with the linker reason, and the config file is never created, so a
        // refused save writes nothing.
        View row = fill(a, "LD_PRELOAD", "libx.so");
        assertTrue(row.findViewById(R.id.edit_env_name).hasFocus());
        assertTrue(status.getText().toString().endsWith(s(R.string.env_status_unsaved)));
        a.findViewById(R.id.button_env_save).performClick();
        assertEquals(s(R.string.env_invalid, "LD_PRELOAD", s(R.string.env_problem_linker)),
                ShadowToast.getTextOfLatestToast());
        assertFalse(cfg.exists());

        // A process named with the package plus ":game" is what the activity treats as the game
        // running, which turns the saved toast into the restart note.
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo();
        game.processName = a.getPackageName() + ":game";
        shadowOf(a.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(game));
        // No add click here: the same row is overwritten, replacing the refused name.
        fill(a, "MESA_DEBUG", "nothing");
        a.findViewById(R.id.button_env_save).performClick();
        assertEquals(s(R.string.env_saved_restart), ShadowToast.getTextOfLatestToast());
        assertTrue(read(cfg).endsWith("\n+MESA_DEBUG=nothing\n"));
        assertEquals(s(R.string.env_status_next) + "\nMESA_DEBUG=nothing\n\n" + s(R.string.env_status_restart),
                status.getText().toString());

        a.findViewById(R.id.button_env_add).performClick();
        ((Switch) fill(a, "DXVK_HUD", "fps").findViewById(R.id.switch_env_enabled)).setChecked(false);
        // Back with an unsaved, disabled row doesn't finish; it asks first.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(s(R.string.env_leave_unsaved), shadowOf(dialog()).getMessage().toString());
        // Confirming saves, then finishes, so the file gains the disabled row as "-DXVK_HUD=fps".
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(read(cfg).endsWith("\n+MESA_DEBUG=nothing\n-DXVK_HUD=fps\n"));
        assertTrue(a.isFinishing());
    }
}

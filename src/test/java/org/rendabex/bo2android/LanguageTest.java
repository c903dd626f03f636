/*
 * Checks language switching in two places: the V2 launcher's language page and the settings
 * screen's system choice. The launcher test walks through several languages with one controller.
 * Each pick recreates the activity and reopens the same menu page, so the next pick looks for the
 * section heading in the language just chosen. The settings test stores system as the choice and
 * changes the device locale through Robolectric qualifiers before building each activity.
 */
package org.rendabex.bo2android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.rendabex.bo2android.LauncherV2Host.click;
import static org.rendabex.bo2android.LauncherV2Host.screen;
import static org.rendabex.bo2android.LauncherV2Host.texts;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    /** Each pick on the V2 language page recreates the launcher in that language. */
    @Test
    public void v2LanguagePageSwitchesTheLauncher() {
        // Saved state that marks the intro as done, handed to setup.
        Bundle introDone = new Bundle();
        introDone.putBoolean("v2_intro_done", true);
        ActivityController<LauncherV2Activity> c =
                Robolectric.buildActivity(LauncherV2Activity.class).setup(introDone);
        // tag, language row, the menu's Language section, the main screen's "coming soon"
        String[][] picks = {
                {"pt-BR", "Português (Brasil)", "Idioma", "EM BREVE"},
                {"es", "Español", "Idioma", "PRÓXIMAMENTE"},
                {"fr", "Français", "Langue", "BIENTÔT"},
                {"id", "Bahasa Indonesia", "Bahasa", "SEGERA HADIR"},
                {"en-US", "English", "Language", "COMING SOON"}};
        // Heading of the Language section in the current language; it starts in English and
        // becomes p[2] after each pick, and the last pick, en-US, brings it back to English.
        String section = "Language";
        for (String[] p : picks) {
            LauncherV2Activity a = c.get();
            // The menu button is clicked only when the heading is not already shown, which is the
            // case on the first pass.
            if (!texts(screen(a)).contains(section)) click(a, a.getString(R.string.v2_menu).toUpperCase());
            click(a, section);
            click(a, p[1]);
            // Idling lets the work the pick posted, including the recreation, run before the
            // checks.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(p[0], T6Ui.getString(a, "language", ""));
            // The picked instance is destroyed, and the controller now holds a new one.
            assertTrue("recreated", a.isDestroyed() && c.get() != a);
            section = p[2];
            // The recreated launcher reopens the menu on the Language page, in the new language.
            List<String> shown = texts(screen(c.get()));
            assertTrue(p[0] + ": " + shown, shown.contains(section) && shown.contains(p[1]));
            // Back from the menu returns to the main screen, and its coming-soon label shows the
            // main screen was translated too.
            c.get().onBackPressed();
            assertTrue(p[0] + ": " + texts(screen(c.get())), texts(screen(c.get())).contains(p[3]));
        }
    }

    /** "system" follows the device's language when it is shipped, and English when it is not. */
    @Test
    public void settingsSystemLanguageFollowsTheDevice() {
        T6Ui.setString(RuntimeEnvironment.getApplication(), "language", "system");
        String[][] devices = {
                {"fr", "Réglages", "Langue du système"},
                {"in", "Setelan", "Bahasa sistem"},
                {"ja", "Settings", "System language"}};
        for (String[] d : devices) {
            // Sets the device locale. in is the code Android uses for Indonesian, and ja expects
            // English text.
            RuntimeEnvironment.setQualifiers(d[0]);
            // A new activity is built for each locale so that it picks up the qualifiers.
            Activity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            assertEquals(d[0], d[1], ((TextView) a.findViewById(R.id.text_title)).getText().toString());
            assertEquals(d[0], d[2], ((TextView) a.findViewById(R.id.text_language_value)).getText().toString());
        }
    }
}

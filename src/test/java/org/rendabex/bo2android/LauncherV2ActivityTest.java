/*
 * Drives the V2 launcher through the LauncherV2Host helpers, which start it, read the shown texts
 * and dialogs, click by label, advance time and report played sounds and log lines. The tests
 * follow the intro into the main screen and Back during the intro. They cover the nickname file
 * and its rules, the mode cards and their start dialog, and the accent colour after pages and
 * dialogs close. They also check the folder and integrity checks before a start, the hand-over to
 * MainActivity, the music mute, and how Back exits one level at a time.
 */
package org.rendabex.bo2android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.rendabex.bo2android.LauncherV2Host.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.view.Surface;
import android.view.TextureView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LauncherV2ActivityTest {
    @Before
    public void host() {
        setUp();
    }

    /** Entry's check, the intro, the cross-fade, the main screen and its music. */
    @Test
    public void startPlaysTheIntroThenShowsTheMainScreenWithMusic() {
        LauncherV2Activity a = start().get();
        // Waits for the log line that ends the intro, since every check below concerns the state
        // after it.
        await("launcher v2: intro finished");
        assertTrue(logged("Update check unavailable"));
        assertTrue(played(a, R.raw.v2_intro_app));
        // After the cross-fade no TextureView is left on screen and the intro's surface is no
        // longer valid.
        assertNull(find(screen(a), TextureView.class));
        assertFalse(ReflectionHelpers.<Surface>getField(a, "introSurface").isValid());
        // Main-screen labels in display order and upper case, ending with the version tag; each
        // online-local label follows its mode title.
        assertEquals(Arrays.asList(caps(R.string.v2_menu), caps(R.string.v2_nick_hint),
                caps(R.string.v2_mode_sp), caps(R.string.v2_coming_soon), caps(R.string.v2_mode_mp),
                caps(R.string.v2_online_local), caps(R.string.v2_mode_zm), caps(R.string.v2_online_local),
                "BETA 2.4.1"), texts(screen(a)));
        assertTrue(played(a, R.raw.v2_menu_sem_modo_selecionado));
    }

    /** Back during the intro leaves, and nothing of the intro runs on after the launcher. */
    @Test
    public void backDuringTheIntroStopsItsFadeAndPlayer() {
        // launch is used here in place of start. surface gives the intro its drawing surface, and
        // then 500 ms of the intro are run.
        ActivityController<LauncherV2Activity> c = LauncherV2Host.launch();
        surface(c.get());
        idle(500);
        c.get().onBackPressed();
        assertTrue(c.get().isFinishing());
        // The full teardown runs before the 4000 ms idle, so any fade or player still scheduled
        // would fire inside that window and show up in the log or in the played sounds.
        c.pause().stop().destroy();
        idle(4000);
        assertFalse(logged("intro cross-fade"));
        assertFalse(played(c.get(), R.raw.v2_menu_sem_modo_selecionado));
        assertFalse(ReflectionHelpers.<Surface>getField(c.get(), "introSurface").isValid());
    }

    /** The nickname shows what playername.txt holds and a typed one is saved there. */
    @Test
    public void nicknameIsReadFromAndSavedToPlayerNameFile() throws Exception {
        // The nickname file lives in the game folder, so a folder has to be picked on a first
        // launcher before the file is written.
        File name = new File(gameDir(), "playername.txt");
        LauncherV2Activity first = start().get();
        pickFolder(first, gameFolder());
        java.nio.file.Files.write(name.toPath(), "Reznov\n".getBytes());
        // A second start reads the file, and its trailing newline is not shown in the field.
        LauncherV2Activity a = start().get();
        EditText field = find(screen(a), EditText.class);
        assertEquals("Reznov", field.getText().toString());
        // Leading and trailing spaces are trimmed on Done, both in the field and in the file,
        // which ends with one newline.
        field.setText("  Mason 115 ");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Mason 115", field.getText().toString());
        assertEquals("Mason 115\n", read(name));
    }

    /** The name rules, through the field: too short, reserved, 15 characters, 15 UTF-8 bytes. */
    @Test
    public void nicknameRulesApplyThroughTheField() throws Exception {
        LauncherV2Activity a = start().get();
        EditText field = find(screen(a), EditText.class);
        field.setText("Dimitri");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // With no game folder yet, the save is refused and only logged.
        assertTrue(logged("playername: A pasta do jogo não está definida"));
        pickFolder(a, gameFolder());
        // By the time a folder is picked and Back leaves the page, the name typed earlier is in
        // the file.
        a.onBackPressed();
        File name = new File(gameDir(), "playername.txt");
        assertEquals("Dimitri\n", read(name));
        // abc is under the minimum length, while Player and Unknown Soldier are refused as
        // reserved; each attempt leaves the file unchanged.
        for (String refused : new String[] {"abc", "Player", "Unknown Soldier"}) {
            field.setText(refused);
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals("Dimitri\n", read(name));
        }
        // The 15-character cap applies as soon as the text is set, with no Done: 20 characters
        // become 15.
        field.setText("WoodsWoodsWoodsWoods");
        assertEquals("WoodsWoodsWoods", field.getText().toString());
        // Each accented capital takes 2 UTF-8 bytes, so these 10 characters are 20 bytes. The
        // 15-byte limit keeps 7 characters, or 14 bytes, because an eighth would make 16.
        field.setText("ÁÉÍÓÚÁÉÍÓÚ");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("ÁÉÍÓÚÁÉ\n", read(name));
    }

    /** A card glows, plays the transition, then its mode's music; SP is coming soon. */
    @Test
    public void modeCardsSelectTheModeAndOfferToStartIt() {
        LauncherV2Activity a = start().get();
        click(a, MP);
        assertTrue(played(a, R.raw.v2_transition));
        // The selected card scales to exactly 1.04, since the delta is 0.
        assertEquals(1.04f, card(a, MP).getScaleX(), 0f);
        assertEquals(Arrays.asList(s(R.string.v2_start_question, s(R.string.v2_mode_mp)), PLAY, "‹"),
                texts(dialog()));
        // After 2100 ms the transition has played, and the order of opened sources shows the MP
        // music opened after it.
        idle(2100);
        assertTrue(opened.indexOf(source(a, R.raw.v2_transition)) < opened.indexOf(source(a, R.raw.v2_menu_mp)));
        assertEquals(V2Theme.MP, a.theme.accent());
        click(dialog(), "‹");
        click(a, caps(R.string.v2_mode_sp));
        String soon = caps(R.string.v2_coming_soon);
        assertEquals(Arrays.asList(s(R.string.v2_start_question, s(R.string.v2_mode_sp)), soon, "‹"),
                texts(dialog()));
        // For SP the play button is replaced by a disabled coming-soon label. The MP card is back
        // at scale 1 now that another card is chosen.
        assertFalse(text(dialog(), soon).isEnabled());
        assertEquals(1f, card(a, MP).getScaleX(), 0f);
    }

    /** A menu page left for another and a closed start dialog no longer follow the accent. */
    @Test
    public void closedPagesAndDialogsLeaveTheAccent() {
        LauncherV2Activity a = start().get();
        click(a, caps(R.string.v2_menu));
        click(a, s(R.string.v2_sec_language));
        // The language page's radio dot is kept as a view reference and checked after the page is
        // left for About and the menu is closed.
        TextView radio = text(screen(a), "●");
        click(a, s(R.string.v2_sec_about));
        a.onBackPressed();
        click(a, MP);
        TextView back = text(dialog(), "‹");
        click(dialog(), "‹");
        // Colour of the back arrow just after its dialog closed; it must keep this colour even
        // after the mode is cleared.
        int shown = back.getCurrentTextColor();
        idle(2100);
        // Once the MP accent has faded in over 2100 ms, the dot on the page that was left still
        // shows the neutral colour.
        assertEquals(V2Theme.NEUTRAL, radio.getCurrentTextColor());
        a.onBackPressed();
        idle(2100);
        // Back clears the mode and the accent fades to neutral, while the closed dialog's arrow
        // keeps the colour it had.
        assertEquals(V2Theme.NEUTRAL, a.theme.accent());
        assertEquals(shown, back.getCurrentTextColor());
    }

    /**
     * Card titles and the play label in upper case, the form in which the screen shows them.
     */
    private static final String MP = caps(R.string.v2_mode_mp), ZM = caps(R.string.v2_mode_zm),
            PLAY = caps(R.string.v2_play);

    /**
     * Resolves the clickable view around the title text; that view is what gets scaled when
     * selected.
     */
    private static android.view.View card(LauncherV2Activity a, String title) {
        return clickable(text(screen(a), title));
    }

    /** No folder sends to Settings; with a valid folder the start stops at the integrity gate. */
    @Test
    public void startingAModeIsRefusedWithoutFolderThenAtTheIntegrityGate() throws Exception {
        LauncherV2Activity a = start().get();
        click(a, MP);
        click(dialog(), PLAY);
        // Without a folder, play shows a short toast and opens the Settings page.
        assertEquals(s(R.string.menu_needs_folder_short), ShadowToast.getTextOfLatestToast());
        assertTrue(texts(screen(a)).contains(caps(R.string.v2_hdr_settings)));
        a.onBackPressed();
        pickFolder(a, gameFolder());
        a.onBackPressed();
        click(a, MP);
        click(dialog(), PLAY);
        // With a usable folder the start is refused at the integrity check and a dialog is shown.
        await("menu: start refused");
        assertEquals(s(R.string.integrity_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // No activity starts and engine_options.cfg is not written, so no start files are prepared
        // before the gate.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(new File(a.getFilesDir(), "engine_options.cfg").exists());
    }

    /** Behind the gate: a correctly signed start readies the files and hands over to MainActivity. */
    @Test
    public void behindTheGateAStartHandsTheModeToTheGameSession() throws Exception {
        LauncherV2Activity a = start().get();
        pickFolder(a, gameFolder());
        a.onBackPressed();
        // What a correctly signed install finds (the check itself always refuses here).
        Field gate = V2Launch.class.getDeclaredField("integrityProblem");
        gate.setAccessible(true);
        // The field is cleared on the activity's own V2Launch instance, the one its start dialog
        // uses.
        gate.set(a.launch, null);
        click(a, ZM);
        click(dialog(), PLAY);
        // The test waits until an activity start is queued rather than checking right after the
        // click.
        until(() -> shadowOf(a).peekNextStartedActivity() != null, "no start");
        Intent game = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("zm", game.getStringExtra("org.rendabex.bo2android.MODE"));
        // The config path in the intent names a file whose stored mode matches the MODE extra.
        File config = new File(game.getStringExtra("org.rendabex.bo2android.CONFIG_PATH"));
        assertEquals("zm", T6Config.load(config).mode);
        assertTrue(logged("menu: imagem guest pronta"));
        assertTrue(new File(a.getFilesDir(), "guest/engine_diag.request").isFile());
        // engine_options.cfg holds exactly three lines: resolution 1280x720, the FPS display off,
        // and the stick deadzone with two decimals.
        assertTrue(read(new File(a.getFilesDir(), "engine_options.cfg"))
                .matches("resolution=1280x720\nshow_fps=0\nstick_deadzone=0\\.\\d\\d\n"));
        assertTrue(new File(a.getFilesDir(), "dxvk_versions/dxvk-1.9.2-legacy").isDirectory());
        assertTrue(logged("music stopped (game starting)"));
    }

    /** V2Launch refuses a folder without game data like a missing one. */
    @Test
    public void launchRefusesAFolderWithoutGameData() throws Exception {
        LauncherV2Activity a = start().get();
        // An empty folder beside the game folder, picked below as primary:Empty; it exists but
        // holds no game data.
        new File(gameDir().getParentFile(), "Empty").mkdirs();
        pickFolder(a, android.provider.DocumentsContract.buildTreeDocumentUri(
                com.android.externalstorage.ExternalStorageProvider.AUTHORITY, "primary:Empty"));
        a.onBackPressed();
        click(a, MP);
        click(dialog(), PLAY);
        // The refusal looks the same as with no folder, and the log names the reason
        // FOLDER_UNUSABLE.
        assertEquals(s(R.string.menu_needs_folder_short), ShadowToast.getTextOfLatestToast());
        assertTrue(logged("(FOLDER_UNUSABLE)"));
    }

    /** The speaker mutes and unmutes the music, and the choice is kept. */
    @Test
    public void speakerMutesTheMusic() {
        LauncherV2Activity a = start().get();
        ImageView speaker = speaker(a);
        speaker.performClick();
        assertEquals(s(R.string.v2_music_off), speaker.getContentDescription());
        // Muting switches to a layered icon and stores the choice under V2Music.KEY_MUTED.
        assertTrue(speaker.getDrawable() instanceof LayerDrawable);
        assertTrue(T6Ui.getBool(a, V2Music.KEY_MUTED, false));
        assertTrue(logged("launcher v2: music muted"));
        // A new launcher starts muted from the stored choice, so a single click unmutes it.
        LauncherV2Activity again = start().get();
        speaker(again).performClick();
        assertEquals(s(R.string.v2_music_on), speaker(again).getContentDescription());
        // Reading with a default of true shows that false was actually stored, not merely absent.
        assertFalse(T6Ui.getBool(a, V2Music.KEY_MUTED, true));
    }

    /**
     * Matches either content description, so the speaker is found whether the music is on or off.
     */
    private static ImageView speaker(LauncherV2Activity a) {
        return find(screen(a), ImageView.class, v -> Arrays.asList(s(R.string.v2_music_on),
                s(R.string.v2_music_off)).contains(String.valueOf(v.getContentDescription())));
    }

    /** Back steps up from a sub-page, closes the menu, clears the mode, then leaves. */
    @Test
    public void backStepsUpOneLevelAtATime() {
        LauncherV2Activity a = start().get();
        click(a, caps(R.string.v2_menu));
        // Opening the first sub-page shows the environment header. Back returns to the menu, seen
        // through the graphics header, and a second Back returns to the main screen.
        click(a, caps(R.string.v2_open));
        assertTrue(texts(screen(a)).contains(caps(R.string.v2_hdr_env)));
        a.onBackPressed();
        assertTrue(texts(screen(a)).contains(caps(R.string.v2_hdr_graphics)));
        a.onBackPressed();
        assertTrue(texts(screen(a)).contains(MP));
        // A sub-page left by the side panel's MENU header does not take the next Back.
        click(a, caps(R.string.v2_menu));
        click(a, caps(R.string.v2_open));
        // Leaves the sub-page through the MENU header, then picks MP and closes its dialog so that
        // a mode is selected.
        click(a, caps(R.string.v2_menu));
        click(a, MP);
        click(dialog(), "‹");
        idle(2100);
        // The first Back only clears the mode, leaving a neutral accent with the launcher still
        // running, and only the second Back finishes it.
        a.onBackPressed();
        idle(2100);
        assertEquals(V2Theme.NEUTRAL, a.theme.accent());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}

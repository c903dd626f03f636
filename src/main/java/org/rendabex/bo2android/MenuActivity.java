/*
 * Runs the launcher's main menu: it loads the saved config, shows the two mode cards and a start
 * notice, and hands a chosen mode to V2Launch, which saves it, asks T6StartDecision whether a
 * start is allowed and launches MainActivity. V2Launch also runs the background update check and
 * its offer dialogs; its updating flag blocks the mode cards until that flow ends. A failed
 * integrity check shows a blocking dialog once in onCreate, and every later launch is refused.
 * Most status that this layout has no view for goes to the log under the TAG instead.
 */
package org.rendabex.bo2android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public final class MenuActivity extends Activity implements View.OnClickListener {
    /**
     * Request code for an APK install activity result.
     */
    private static final int REQUEST_INSTALL_APK = 30209;
    /**
     * Shared log tag for every line this menu writes.
     */
    private static final String TAG = "t6android";
    /**
     * Reads and writes configFile; every config change goes through it and returns the new
     * T6Config.
     */
    private T6ConfigStore store;
    /**
     * Working copy of the config, reloaded on each resume and replaced after each mode write.
     */
    private T6Config config;
    private File statusFile;
    /**
     * Last folder inspection from refresh(); decision() and logMenuState read it, so refresh must
     * run before them.
     */
    private T6FolderReader.Snapshot folder;
    /**
     * Last line logged by logMenuState; it starts empty so the first call always logs.
     */
    private String loggedState = "";
    /**
     * Theme name captured in onCreate and compared in onResume to decide whether to recreate.
     */
    private String createdTheme = "orange";
    /** Launch and update handling, shared with the V2 launcher. */
    private V2Launch launch;

    private Button settingsButton;
    private View cardModeMp;
    private View cardModeZm;
    private TextView badgeModeMp;
    private TextView badgeModeZm;
    // Shows why starting is refused; empty otherwise.
    private TextView notice;
    private TextView runtimeState;
    private TextView folderSummary;
    private TextView folderHint;
    private TextView lastRun;
    private TextView modeDetail;
    private TextView footer;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(T6Ui.wrapLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the window is built with it.
        T6Ui.applyTheme(this);
        createdTheme = T6Ui.theme(this);
        super.onCreate(savedInstanceState);
        // Resolve the render backend before any surface exists.
        T6Renderer.selected(getFilesDir());
        setContentView(R.layout.activity_menu);
        ((TextView) findViewById(R.id.text_build_tag)).setText(BuildConfig.VERSION_NAME);
        T6Ui.applyImmersive(this);
        // The check runs once; a non-null result only shows the dialog, and the menu is still
        // built behind it.
        launch = new V2Launch(this);
        if (launch.integrityProblem != null) {
            // Integrity check failed: refuse to launch and say so in a startup dialog.
            Log.w(TAG, "menu: integrity check FAILED: " + launch.integrityProblem);
            launch.showIntegrityDialog();
        }
        statusFile = new File(getFilesDir(), "t6_status.ini");
        store = launch.store();
        config = store.load();

        cardModeMp = findViewById(R.id.card_mode_mp);
        cardModeZm = findViewById(R.id.card_mode_zm);
        cardModeMp.setClipToOutline(true);
        cardModeZm.setClipToOutline(true);
        badgeModeMp = findViewById(R.id.badge_mode_mp);
        badgeModeZm = findViewById(R.id.badge_mode_zm);
        notice = findViewById(R.id.text_notice);
        findViewById(R.id.button_settings).setOnClickListener(this);
        cardModeMp.setOnClickListener(this);
        cardModeZm.setOnClickListener(this);

        if (config.versionMismatch) {
            toast(getString(R.string.menu_config_version_ignored));
        }

        // Loads the folder snapshot and fills the views before the first state line is logged.
        refresh();
        logMenuState("aberto");
        // Posted so it runs after the first layout pass, when on-screen positions are real.
        cardModeMp.post(() -> logMenuGeometry("layout pronto"));
        // Started last, once config and views exist, so a result can be shown at once.
        launch.checkForUpdates();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Settings may have changed the theme while this activity was stopped.
        if (!createdTheme.equals(T6Ui.theme(this))) {
            // Activities keep their creation theme; pick up a new palette by recreating this one.
            recreate();
            // The old instance is being replaced, so the rest of the resume work is skipped.
            return;
        }
        T6Ui.applyImmersive(this);
        // Reloaded from disk so a change written while the menu was in the background is picked
        // up.
        config = store.load();
        // Started before refresh; its result arrives later from a worker thread.
        refreshKennelStatus();
        refresh();
        logMenuState("retomado");
        cardModeMp.post(() -> logMenuGeometry("layout pronto"));
        // Show a check result that arrived while the menu was not in front.
        launch.showPendingCheck();
        // Rerun the check when requested and no update is in progress.
        if (launch.recheckOnResume && !launch.updating) {
            launch.recheckOnResume = false;
            launch.checkForUpdates();
        }
    }

    @Override
    public void onClick(View view) {
        // The tap is logged with the resource entry name from viewName.
        int id = view.getId();
        Log.i(TAG, "menu: toque em " + viewName(id) + " (id " + id + ")");
        // Only settings stays usable while an update is in progress.
        if (launch.updating && id != R.id.button_settings) {
            toast(getString(R.string.update_wait));
            return;
        }
        if (id == R.id.button_settings) {
            // Settings is opened even while an update runs.
            startActivity(new Intent(this, SettingsActivity.class));
            return;
        } else if (id == R.id.card_mode_mp) {
            // The mode is saved first, so the start decision and the launch read the tapped mode.
            launch.start("mp");
        } else if (id == R.id.card_mode_zm) {
            launch.start("zm");
        }
        // Reloaded so the card selection and the notice match the saved mode.
        config = store.load();
        refresh();
    }

    private void refresh() {
        // Inspected first because the start notice and the log line that follow read this
        // snapshot.
        folder = T6FolderReader.inspect(this, config);
        refreshModeSection();
        refreshFolderSection();
        refreshStartButton();
        refreshRuntimeSection();
        refreshLastRun();
        // The host build summary goes to the log only.
        Log.i(TAG, "menu: " + T6Native.hostBuildSummary());
    }

    private void refreshModeSection() {
        // Any mode other than "mp" or "zm", including none, leaves both cards unselected.
        boolean mp = "mp".equals(config.mode);
        boolean zm = "zm".equals(config.mode);
        cardModeMp.setSelected(mp);
        cardModeZm.setSelected(zm);
        // The badges are null-checked so a layout without them still works.
        if (badgeModeMp != null) badgeModeMp.setVisibility(mp ? View.VISIBLE : View.GONE);
        if (badgeModeZm != null) badgeModeZm.setVisibility(zm ? View.VISIBLE : View.GONE);
    }

    private void refreshFolderSection() {
        // Folder summary and hint are not shown in this layout.
        if (folderSummary != null) folderSummary.setVisibility(View.GONE);
        if (folderHint != null) folderHint.setVisibility(View.GONE);
    }

    private void refreshStartButton() {
        T6StartDecision.Decision decision = decision();
        // Only a blocking reason is shown; a startable state leaves the notice empty.
        setText(notice, decision.canLaunchHost ? "" : launch.reasonText(decision));
    }

    private void refreshRuntimeSection() {
        // Only checked when a mode is set.
        if (config.hasMode() && !T6Native.isEngineRuntimeAvailable(config.mode)) {
            // runtimeState is hidden, so the reason surfaces in the log.
            Log.i(TAG, "menu: motor indisponível: " + T6Native.engineRuntimeReason(config.mode));
        }
        // The runtime section stays hidden in every case.
        if (runtimeState != null) runtimeState.setVisibility(View.GONE);
    }

    private T6StartDecision.Decision decision() {
        // Both runtime values come from T6Native for the current mode and feed the decision.
        boolean engineRuntimeAvailable = T6Native.isEngineRuntimeAvailable(config.mode);
        String runtimeReason = T6Native.engineRuntimeReason(config.mode);
        // With no folder snapshot yet a null result is passed to evaluate.
        T6GameData.Result snapshotResult = folder == null
                ? null
                : folder.result;
        return T6StartDecision.evaluate(config, snapshotResult, engineRuntimeAvailable, runtimeReason);
    }

    private void refreshLastRun() {
        // The status file is read on every refresh, so a run finished in MainActivity shows up on
        // the next resume.
        T6RunStatus status = T6RunStatus.load(statusFile);
        // Hidden first, so the panel stays hidden on the early returns below.
        if (lastRun != null) lastRun.setVisibility(View.GONE);
        if (!status.exists()) {
            Log.i(TAG, "menu: nenhuma execução do host registrada ainda");
            return;
        }
        if (lastRun == null) {
            // No status panel in this layout; the summary goes to the log instead.
            Log.i(TAG, "menu: última execução: modo=" + status.mode
                    + " frames=" + status.frames() + " motor=" + status.engineBoot);
            return;
        }
        StringBuilder text = new StringBuilder();
        text.append(getString(R.string.last_run_summary,
                T6Config.modeLabel(status.mode),
                state(status.hostLifecycle),
                state(status.vulkanSurface),
                status.dxvkDevice.isEmpty()
                        ? getString(R.string.state_absent)
                        : state(status.dxvkDevice),
                status.frames(),
                status.engineBooted()
                        ? getString(R.string.state_ok)
                        : state(status.engineBoot)));
        // The reason line is added only when a boot reason was recorded.
        if (!status.engineBootReason.isEmpty()) {
            text.append('\n')
                    .append(getString(R.string.last_run_reason, status.engineBootReason));
        }
        lastRun.setText(text.toString());
    }

    /**
     * Maps a stored state word to its caption; any other value, null included, shows as unknown.
     */
    private String state(String value) {
        if ("ok".equals(value)) return getString(R.string.state_ok);
        if ("failed".equals(value)) return getString(R.string.state_failed);
        if ("absent".equals(value)) return getString(R.string.state_absent);
        if ("blocked".equals(value)) return getString(R.string.state_blocked);
        return getString(R.string.state_unknown);
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void setText(TextView view, String text) {
        // Quietly does nothing for a view this layout does not have.
        if (view != null) view.setText(text);
    }

    // Logs the menu state only when it changed since the last logged line, so idle refreshes
    // don't spam the log.
    private void logMenuState(String why) {
        T6StartDecision.Decision decision = decision();
        // Shows the display name when there is one, otherwise the raw folder URI, or a placeholder
        // when no folder is set.
        String folderShown = !config.hasFolder()
                ? "nenhuma"
                : config.gameDirDisplay.isEmpty() ? config.gameDirUri : config.gameDirDisplay;
        String state = "menu: " + why
                + " -> modo=" + (config.hasMode() ? config.mode : "nenhum")
                + " pasta=" + folderShown
                + " leitura=" + (folder == null ? "sem leitura" : folder.result.level)
                + " iniciar=" + (decision.canLaunchHost ? "habilitado" : "desabilitado")
                + (decision.canLaunchHost ? "" : " (" + decision.reason + ")");
        // An unchanged state is skipped, so a resume that changes nothing adds no line.
        if (state.equals(loggedState)) return;
        loggedState = state;
        Log.i(TAG, state);
    }

    // Logs where the framework actually drew each card on screen; "inside" tells whether the
    // card lies within the window content.
    private void logMenuGeometry(String why) {
        int[] content = new int[2];
        // The content view's screen position and height give the vertical band a card must fit in.
        findViewById(android.R.id.content).getLocationOnScreen(content);
        int top = content[1];
        int bottom = top + findViewById(android.R.id.content).getHeight();
        logCardGeometry(cardModeMp, "card_mode_mp", why, top, bottom);
        logCardGeometry(cardModeZm, "card_mode_zm", why, top, bottom);
        logCardGeometry(findViewById(R.id.button_settings), "button_settings", why, top, bottom);
    }

    private void logCardGeometry(View card, String name, String why, int top, int bottom) {
        // Hidden or missing views are skipped, so only cards a player can see get a line.
        if (card == null || card.getVisibility() != View.VISIBLE) return;
        int[] position = new int[2];
        card.getLocationOnScreen(position);
        int left = position[0];
        int cardTop = position[1];
        // The tap point is the card's centre, e.g. left 40 and width 300 give tapX 190.
        int tapX = left + card.getWidth() / 2;
        int tapY = cardTop + card.getHeight() / 2;
        // Only the vertical extent is compared, e.g. with content 0..2000 a card at top 500 and
        // height 400 ends at 900 and counts as inside.
        boolean inside = cardTop >= top && cardTop + card.getHeight() <= bottom;
        Log.i(TAG, "menu: " + why + " -> " + name + " tap " + tapX + "," + tapY
                + " bounds " + left + "," + cardTop + ".." + (left + card.getWidth())
                + "," + (cardTop + card.getHeight())
                + " ativo " + card.isEnabled() + " inside " + inside);
    }

    private String viewName(int id) {
        try {
            // getResourceEntryName throws for an id with no resource entry, such as View.NO_ID;
            // that case is caught below.
            return getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return "desconhecida";
        }
    }

    // Shows whether the Kennel package is installed in the game folder. Verification reads the
    // game tree, so it runs on a worker thread.
    private void refreshKennelStatus() {
        // The check is skipped entirely when the layout has no status view.
        TextView status = findViewById(R.id.text_kennel_status);
        if (status == null) return;
        status.setText(R.string.kennel_home_checking);
        // Tapping the status opens settings whatever the result.
        status.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        // The folder path is read on the UI thread; the worker then only uses this copy.
        final String gameDir = config == null ? null : config.gameDirPath;
        new Thread(() -> {
            boolean ok = false;
            try {
                if (gameDir != null && !gameDir.isEmpty()) {
                    File manifest = new File(getFilesDir(), "kennel.json");
                    // Once the manifest is saved it is reused, so later checks make no network
                    // call.
                    if (!manifest.isFile() && T6Updater.configured()) {
                        // No saved manifest yet: fetch it once and keep it.
                        String text = new T6Updater(getFilesDir(), getCacheDir(),
                                BuildConfig.VERSION_CODE).kennelManifestText();
                        java.nio.file.Files.write(manifest.toPath(),
                                text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    }
                    if (manifest.isFile()) {
                        T6KennelPackage.Manifest parsed = T6KennelPackage.parse(new String(
                                java.nio.file.Files.readAllBytes(manifest.toPath()),
                                java.nio.charset.StandardCharsets.UTF_8));
                        // Shared preferences are passed along with the game folder and the parsed
                        // manifest.
                        ok = T6KennelPackage.verify(new File(gameDir),
                                parsed, getSharedPreferences("t6_ui", MODE_MULTI_PROCESS));
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "kennel: home check: " + e.getMessage());
            }
            boolean installed = ok;
            Log.i(TAG, "kennel: home check: " + (installed ? "installed" : "not installed"));
            // The view is updated on the UI thread once the worker has its answer.
            runOnUiThread(() -> status.setText(installed ? R.string.kennel_home_installed
                    : R.string.kennel_home_missing));
        }, "kennel-check").start();
    }
}

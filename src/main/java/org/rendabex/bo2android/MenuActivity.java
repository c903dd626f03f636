/*
 * Runs the launcher's main menu: it loads the saved config, shows the two mode cards and a start
 * notice, and hands a chosen mode to MainActivity. A mode tap saves the mode, asks T6StartDecision
 * whether a start is allowed, installs the guest image on a worker thread, then writes engine
 * options and stages DXVK before launching. Next to that, a background update check stores its
 * result in the static pendingCheck; the UI thread turns it into an offer dialog, and the updating
 * flag blocks the mode cards until that flow ends. A failed integrity check sets integrityProblem
 * once in onCreate, and every later launch reads it. Most status that this layout has no view for
 * goes to the log under the TAG instead.
 */
package org.rendabex.bo2android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class MenuActivity extends Activity implements View.OnClickListener {
    /**
     * Request code for an APK install activity result.
     */
    private static final int REQUEST_INSTALL_APK = 30209;
    /**
     * Shared log tag for every line this menu writes.
     */
    private static final String TAG = "t6android";
    // Result of the background update check, kept until the menu can show it.
    private static volatile T6Updater.Check pendingCheck;
    /**
     * Reads and writes configFile; every config change goes through it and returns the new
     * T6Config.
     */
    private T6ConfigStore store;
    /**
     * Working copy of the config, reloaded on each resume and replaced after each mode write.
     */
    private T6Config config;
    private File configFile;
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
     * Set while the guest image installs, so a second tap can't start a parallel install and
     * launch.
     */
    private boolean preparingGuest;
    // When set, onResume reruns the update check.
    private boolean recheckOnResume;
    /**
     * Theme name captured in onCreate and compared in onResume to decide whether to recreate.
     */
    private String createdTheme = "orange";
    // Non-null when the integrity check failed in onCreate; launching stays blocked for the
    // session and every launch path reads this instead of repeating the check.
    private String integrityProblem;
    /**
     * Whichever update dialog was shown last, either an offer or the progress dialog; runUpdate
     * replaces an offer with its progress dialog here.
     */
    private AlertDialog updateDialog;
    /**
     * True from the start of a check until the update flow ends; onClick refuses mode cards while
     * it is set.
     */
    private boolean updating;
    /**
     * Like Runnable but allowed to throw IOException, which runUpdate catches and reports.
     */
    private interface UpdateJob { void run() throws IOException; }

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
        ((TextView) findViewById(R.id.text_build_tag)).setText("Beta 2.4.1");
        T6Ui.applyImmersive(this);
        // The check runs once; a non-null result only shows the dialog, and the menu is still
        // built behind it.
        integrityProblem = T6Integrity.problem(this);
        if (integrityProblem != null) {
            // Integrity check failed: refuse to launch and say so in a startup dialog.
            Log.w(TAG, "menu: integrity check FAILED: " + integrityProblem);
            showIntegrityDialog();
        }
        configFile = new File(getFilesDir(), "t6_config.ini");
        statusFile = new File(getFilesDir(), "t6_status.ini");
        // Both files live in the app's private files dir; the config path is later passed to
        // MainActivity as an extra.
        store = new T6ConfigStore(configFile);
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
        checkForUpdates();
    }

    // Checks in the background whether a newer APK or source bundle is published; the result is
    // handed back to the UI thread, which offers the update.
    private void checkForUpdates() {
        // With no update source configured the check is skipped and updating stays false.
        if (!T6Updater.configured()) return;
        T6Updater updater = new T6Updater(getFilesDir(), getCacheDir(), 29);
        // Set on the UI thread before the worker starts, so cards are blocked for the whole check.
        updating = true;
        new Thread(() -> {
            try {
                T6Updater.Check check = updater.check();
                Log.i(TAG, "update: apk=" + (check.apk == null ? "atual"
                        : check.apk.version) + " source=" + (check.source == null ? "atual"
                        : check.source.version));
                // Stored before posting, so if the menu is not in front the result waits for
                // onResume.
                pendingCheck = check;
                runOnUiThread(this::showPendingCheck);
            } catch (IOException e) {
                Log.w(TAG, "update: verificação falhou: " + e.getMessage());
                // A failed check only logs and unblocks the cards; nothing is shown to the user.
                runOnUiThread(() -> updating = false);
            }
        }, "t6-update-check").start();
    }

    // Presents whatever the last check delivered, unless an update dialog is already showing or
    // the activity is on its way out.
    private void showPendingCheck() {
        // Returning here leaves pendingCheck in place, so the next onResume can still offer it.
        if (isFinishing() || isDestroyed() || updateDialog != null && updateDialog.isShowing()) return;
        T6Updater.Check check = pendingCheck;
        if (check == null) return;
        // Cleared before the dialog opens, so one result is offered at most once.
        pendingCheck = null;
        T6Updater updater = new T6Updater(getFilesDir(), getCacheDir(), 29);
        // An APK update takes precedence; a source update in the same check is not offered in that
        // round.
        if (check.apk != null) {
            offerApk(updater, check.apk);
        } else if (check.source != null) {
            offerSource(updater, check.source, check.sourceCurrent);
        } else {
            // Nothing newer was found, so the cards are unblocked at once.
            updating = false;
        }
    }

    private void offerSource(T6Updater updater, T6Updater.Component source, String current) {
        // The dialog is not cancelable and has only a positive button, so a source update can't be
        // declined here.
        updateDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.update_source_title)
                .setMessage(getString(R.string.update_source_message,
                        current.isEmpty() ? getString(R.string.update_bundled) : current,
                        source.version))
                .setCancelable(false)
                .setPositiveButton(R.string.update_now, (d, w) -> runUpdate(() -> {
                    // Runs on the runUpdate worker thread; progress lines reach the dialog through
                    // showProgress.
                    updater.installSource(source, this::showProgress);
                    // Reached only when installSource returns without throwing; a failure goes to
                    // runUpdate's catch instead.
                    runOnUiThread(() -> {
                        updating = false;
                        toast(getString(R.string.update_source_done, source.version));
                    });
                }))
                .show();
    }

    private void offerApk(T6Updater updater, T6Updater.Component apk) {
        // Unlike the source offer, this one has a not-now button that ends the flow by clearing
        // updating.
        updateDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.update_apk_title)
                .setMessage(getString(R.string.update_apk_message,
                        getString(R.string.static_app_version), apk.version))
                .setCancelable(false)
                .setNegativeButton(R.string.update_not_now,
                        (d, w) -> updating = false)
                .setPositiveButton(R.string.update_now,
                        (d, w) -> runApkUpdate(updater, apk, d, w))
                .show();
    }

    private void installApk() {
    }

    private void runApkUpdate(T6Updater updater, T6Updater.Component apk, DialogInterface d, int w) {
        // The download runs on the runUpdate worker; installApk is posted to the UI thread after
        // downloadApk returns.
        runUpdate(() -> {
            updater.downloadApk(apk, this::showProgress);
            runOnUiThread(this::installApk);
        });
    }

    // Runs a download off the UI thread behind a non-cancelable progress dialog. Whatever the
    // job did, the dialog closes; a failure is logged and reported.
    private void runUpdate(final UpdateJob job) {
        // Pressing an offer button has already dismissed the offer, and this progress dialog now
        // takes its place in updateDialog.
        updateDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.update_downloading)
                .setMessage("…")
                .setCancelable(false)
                .show();
        new Thread(() -> {
            try {
                // On success the job clears updating itself; this method only handles failure and
                // closing the dialog.
                job.run();
            } catch (IOException e) {
                Log.w(TAG, "update: falhou: " + e.getMessage());
                runOnUiThread(() -> {
                    updating = false;
                    // The toast is posted before the finally block posts the dismiss, so both run
                    // in that order on the UI thread.
                    toast(getString(R.string.update_failed, e.getMessage()));
                });
            } finally {
                // Runs on success and failure alike, so the progress dialog never stays open after
                // the job ends.
                runOnUiThread(() -> {
                    if (updateDialog != null) updateDialog.dismiss();
                });
            }
        }, "t6-update").start();
    }

    /**
     * Called from the download thread; it builds the text there and only the setMessage call goes
     * to the UI thread.
     */
    private void showProgress(String what, long done, long total) {
        final String line;
        // Example: done 5242880 and total 20971520 give 100*5242880/20971520 = 25, then 5 and 20
        // after >>20, so the line reads "what: 25% (5 / 20 MB)".
        if (total > 0) {
            line = what + ": " + (100 * done / total) + "% ("
                    + (done >> 20) + " / " + (total >> 20) + " MB)";
        } else {
            // With an unknown (zero or negative) total only the whole megabytes received so far
            // are shown.
            line = what + ": " + (done >> 20) + " MB";
        }
        runOnUiThread(() -> {
            if (updateDialog != null) updateDialog.setMessage(line);
        });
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
        showPendingCheck();
        // Rerun the check when requested and no update is in progress.
        if (recheckOnResume && !updating) {
            recheckOnResume = false;
            checkForUpdates();
        }
    }

    @Override
    public void onClick(View view) {
        // The tap is logged with the resource entry name from viewName.
        int id = view.getId();
        Log.i(TAG, "menu: toque em " + viewName(id) + " (id " + id + ")");
        // Only settings stays usable while an update is in progress.
        if (updating && id != R.id.button_settings) {
            toast(getString(R.string.update_wait));
            return;
        }
        if (id == R.id.button_settings) {
            // Settings is opened even while an update runs.
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.card_mode_mp) {
            // The mode is saved first, so the start decision and the launch read the tapped mode.
            selectMode("mp");
            startSelectedClient();
        } else if (id == R.id.card_mode_zm) {
            selectMode("zm");
            startSelectedClient();
        }
    }

    private void selectMode(String mode) {
        try {
            // The store applies the change and returns the new config; if the write throws, config
            // keeps its earlier mode and the start that follows uses that.
            config = store.update(current -> current.mode = mode);
        } catch (IOException e) {
            toast(getString(R.string.menu_config_write_failed, e.getMessage()));
        }
        // Runs whether or not the write worked, so the card selection always matches config.
        refresh();
    }

    // Caption for a refused start decision.
    private String reasonText(T6StartDecision.Decision decision) {
        // Folder and mode problems get their own captions; any other code falls back to empty when
        // starting is allowed, or to a generic unavailable text.
        switch (decision.code) {
            case NO_FOLDER:
                return getString(R.string.start_no_folder);
            case FOLDER_UNUSABLE:
                return getString(R.string.start_folder_unusable);
            case NO_MODE:
                return getString(R.string.start_no_mode);
            default:
                return decision.canLaunchHost ? "" : getString(R.string.start_unavailable);
        }
    }

    private void startSelectedClient() {
        // Evaluated fresh from the current config and folder snapshot rather than from the notice
        // text.
        T6StartDecision.Decision decision = decision();
        // The notice is cleared when starting is allowed, so an old refusal does not stay on
        // screen.
        setText(notice, decision.canLaunchHost ? "" : reasonText(decision));
        if (!decision.canLaunchHost) {
            Log.i(TAG, "menu: início recusado (" + decision.code + "): " + decision.reason);
            if (decision.code == T6StartDecision.Code.NO_FOLDER
                    || decision.code == T6StartDecision.Code.FOLDER_UNUSABLE) {
                // Don't just refuse: say so and take the player to the settings that fix it.
                toast(getString(R.string.menu_needs_folder_short));
                startActivity(new Intent(this, SettingsActivity.class));
            } else {
                toast(reasonText(decision));
            }
            return;
        }
        // A tap while the image is still installing is ignored without a message.
        if (preparingGuest) return;
        preparingGuest = true;
        // Captured on the UI thread, so the launch uses the mode picked for this tap even if
        // config changes meanwhile.
        final String mode = config.mode;
        new Thread(() -> {
            T6GuestImage.Result image =
                    T6GuestImage.install(getAssets(), getFilesDir(), mode);
            Log.i(TAG, "menu: imagem guest "
                    + (image.ready ? "pronta" : "não instalada") + ": " + image.detail);
            runOnUiThread(() -> {
                preparingGuest = false;
                // The launch goes ahead even when the image is not ready; that outcome is only
                // logged. A finishing activity skips it.
                if (!isFinishing()) launchHost(mode);
            });
        }, "t6-guest-image").start();
    }

    // Blocking, non-cancelable: a non-null integrityProblem locks launching for the whole
    // session, so the dialog only offers the download page or closing the app.
    private void showIntegrityDialog() {
        // Closing it either way calls finishAffinity, so the app can't be used past this dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.integrity_title)
                .setMessage(R.string.integrity_message)
                .setCancelable(false)
                .setPositiveButton(R.string.integrity_download, (d, w) -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://github.com/example-user/example-app/releases")));
                    } catch (ActivityNotFoundException ignored) {
                    }
                    finishAffinity();
                })
                .setNegativeButton(R.string.integrity_close, (d, w) -> finishAffinity())
                .show();
    }

    private void launchHost(String mode) {
        // Every launch path ends here, so this check covers the mode cards.
        if (integrityProblem != null) {
            // Integrity check failed: refuse to launch and show the blocking dialog again.
            Log.w(TAG, "menu: start refused: " + integrityProblem);
            showIntegrityDialog();
            return;
        }
        Log.i(TAG, "menu: INICIAR aceito; abrindo a sessão do host no modo " + mode);
        // Missing all-files access only warns; the launch still goes ahead.
        if (!T6TreeAccess.hasAllFilesAccess()) {
            // Without all-files access the engine cannot read the game folder; tell the user now.
            Log.i(TAG, "menu: sem \"Acesso a todos os arquivos\": o motor não consegue ler "
                    + config.gameDirPath + " (conceda em CONFIGURAÇÕES)");
            toast(getString(R.string.menu_needs_all_files_access));
        }
        if (T6Ui.engineLaunchEnabled(this)) {
            // Marker file requesting the game engine.
            java.io.File er = new java.io.File(getFilesDir(), "guest/engine_diag.request");
            try {
                // The parent folder is created first, because createNewFile fails when it is
                // missing.
                if (er.getParentFile() != null) er.getParentFile().mkdirs();
                // An existing marker counts as success, so repeat launches don't log an error.
                if (er.exists() || er.createNewFile()) {
                    Log.i(TAG, "menu: motor do jogo solicitado (" + er.getName() + ")");
                }
            } catch (IOException e) {
                Log.w(TAG, "menu: não foi possível criar " + er + ": " + e.getMessage());
            }
        }
        // Written before MainActivity starts so the engine reads the current options.
        writeEngineOptions();
        // The APK stamp is passed along with the files dir for the bundled DXVK staging.
        T6DxvkStore dxvk = new T6DxvkStore(getFilesDir()).withApkStamp(T6DxvkStore.apkStamp(this));
        // Staging errors are only logged; they never stop the launch.
        String stageError = dxvk.ensureBundled(getAssets());
        if (stageError != null) Log.w(TAG, "menu: dxvk dxvk-1.9.2-legacy: " + stageError);
        // Also stage the bundled dxvk 3.x build.
        String upstreamError = dxvk.ensureUpstream3(getAssets());
        if (upstreamError != null) Log.w(TAG, "menu: dxvk dxvk-3.1.1: " + upstreamError);
        Intent intent = new Intent(this, MainActivity.class);
        // The mode and the config file path are the two extras MainActivity receives.
        intent.putExtra("org.rendabex.bo2android.MODE", mode);
        intent.putExtra("org.rendabex.bo2android.CONFIG_PATH", configFile.getAbsolutePath());
        startActivity(intent);
    }

    // Hands display and input options to the engine through engine_options.cfg.
    private void writeEngineOptions() {
        // One key=value line per option, each ending in a newline.
        String selection = new StringBuilder()
                .append("resolution=").append(T6Ui.resolvedResolution(this)).append('\n')
                .append("show_fps=").append(T6Ui.getBool(this, "show_fps", false) ? "1" : "0").append('\n')
                // The analog-stick deadzone of the selected touch profile goes along.
                .append("stick_deadzone=").append(String.format(Locale.ROOT, "%.2f",
                        T6Ui.loadTouchLayout(this, T6Ui.getString(this, "touch_profile", "codm"))
                                .stickDeadzone())).append('\n')
                .toString();
        // FileOutputStream without append truncates, so each launch replaces the whole file.
        try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), "engine_options.cfg"))) {
            out.write(selection.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Non-fatal: only logged.
            Log.w(TAG, "menu: engine_options.cfg não gravado: " + e.getMessage());
        }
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
        setText(notice, decision.canLaunchHost ? "" : reasonText(decision));
    }

    private void refreshRuntimeSection() {
        // Only checked when a mode is set.
        if (config.hasMode() && !T6Native.isEngineRuntimeAvailable(config.mode)) {
            // runtimeState is hidden, so the reason surfaces in the log.
            android.util.Log.i(TAG, "menu: motor indisponível: " + T6Native.engineRuntimeReason(config.mode));
        }
        // The runtime section stays hidden in every case.
        if (runtimeState != null) runtimeState.setVisibility(View.GONE);
    }

    private T6StartDecision.Decision decision() {
        // Both runtime values come from T6Native for the current mode and feed the decision.
        boolean hostRuntimeReady = T6Native.isEngineRuntimeAvailable(config.mode);
        String runtimeReason = T6Native.engineRuntimeReason(config.mode);
        // With no folder snapshot yet a null result is passed to evaluate.
        T6GameData.Result snapshotResult = folder == null
                ? null
                : folder.result;
        return T6StartDecision.evaluate(config, snapshotResult, hostRuntimeReady, runtimeReason);
    }

    private void refreshLastRun() {
        // The status file is read on every refresh, so a run finished in MainActivity shows up on
        // the next resume.
        T6RunStatus status = T6RunStatus.load(statusFile);
        // Hidden first, so the panel stays hidden on the early returns below.
        if (lastRun != null) lastRun.setVisibility(View.GONE);
        if (!status.exists()) {
            android.util.Log.i(TAG, "menu: nenhuma execução do host registrada ainda");
            return;
        }
        if (lastRun == null) {
            // No status panel in this layout; the summary goes to the log instead.
            android.util.Log.i(TAG, "menu: última execução: modo=" + status.mode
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
                    java.io.File manifest = new java.io.File(getFilesDir(), "kennel.json");
                    // Once the manifest is saved it is reused, so later checks make no network
                    // call.
                    if (!manifest.isFile() && T6Updater.configured()) {
                        // No saved manifest yet: fetch it once and keep it.
                        String text = new T6Updater(getFilesDir(), getCacheDir(),
                                29).kennelManifestText();
                        java.nio.file.Files.write(manifest.toPath(),
                                text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    }
                    if (manifest.isFile()) {
                        T6KennelPackage.Manifest parsed = T6KennelPackage.parse(new String(
                                java.nio.file.Files.readAllBytes(manifest.toPath()),
                                java.nio.charset.StandardCharsets.UTF_8));
                        // Shared preferences are passed along with the game folder and the parsed
                        // manifest.
                        ok = T6KennelPackage.verify(new java.io.File(gameDir),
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

/*
 * Launch and update handling, shared by the launchers (LauncherV2Activity and the older
 * MenuActivity). A mode start saves the mode, asks T6StartDecision whether a start is allowed,
 * installs the guest image on a worker thread, then writes engine options and stages DXVK before
 * launching MainActivity. Next to that, a background update check stores its result in the static
 * pendingCheck; the UI thread turns it into an offer dialog, and the updating flag stays set
 * until that flow ends. The integrity check runs once here, and every later launch reads it.
 */
package org.rendabex.bo2android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class V2Launch {
    private static final String TAG = "t6android";
    // Result of the background update check, kept until the launcher can show it.
    private static volatile T6Updater.Check pendingCheck;
    private final Activity a;
    private final File configFile;
    /**
     * Reads and writes configFile; every config change goes through it and returns the new
     * T6Config.
     */
    private final T6ConfigStore store;
    // Non-null when the integrity check failed; launching stays blocked for the session and every
    // launch path reads this instead of repeating the check.
    final String integrityProblem;
    /**
     * Set while the guest image installs, so a second tap can't start a parallel install and
     * launch.
     */
    private boolean preparingGuest;
    // When set, onResume reruns the update check.
    boolean recheckOnResume;
    /**
     * Whichever update dialog was shown last, either an offer or the progress dialog; runUpdate
     * replaces an offer with its progress dialog here.
     */
    private AlertDialog updateDialog;
    /**
     * True from the start of a check until the update flow ends; MenuActivity refuses mode cards
     * while it is set, and the V2 launcher defers a recheck.
     */
    boolean updating;
    /**
     * Like Runnable but allowed to throw IOException, which runUpdate catches and reports.
     */
    private interface UpdateJob { void run() throws IOException; }

    V2Launch(Activity a) {
        this.a = a;
        // The config lives in the app's private files dir; its path is later passed to
        // MainActivity as an extra.
        configFile = new File(a.getFilesDir(), "t6_config.ini");
        store = new T6ConfigStore(configFile);
        integrityProblem = T6Integrity.problem(a);
    }

    T6ConfigStore store() { return store; }

    /** The config as stored now, reloaded on each call. */
    T6Config config() { return store.load(); }

    /** The player name kept in playername.txt in the game folder, or empty. */
    String nickname() {
        T6Config config = config();
        return T6PlayerName.load(T6SafStore.forTree(a, config.gameDirUri, config.gameDirDisplay), "");
    }

    void saveNickname(String name) {
        T6Config config = config();
        T6PlayerName.Result result = T6PlayerName.save(
                T6SafStore.forTree(a, config.gameDirUri, config.gameDirDisplay), name);
        Log.i(TAG, "playername: " + result.message);
    }

    // Checks in the background whether a newer APK or source bundle is published; the result is
    // handed back to the UI thread, which offers the update.
    void checkForUpdates() {
        // With no update source configured the check is skipped and updating stays false.
        if (!T6Updater.configured()) return;
        T6Updater updater = new T6Updater(a.getFilesDir(), a.getCacheDir(), BuildConfig.VERSION_CODE);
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
                a.runOnUiThread(this::showPendingCheck);
            } catch (IOException e) {
                Log.w(TAG, "update: verificação falhou: " + e.getMessage());
                // A failed check only logs and unblocks the cards; nothing is shown to the user.
                a.runOnUiThread(() -> updating = false);
            }
        }, "t6-update-check").start();
    }

    // Presents whatever the last check delivered, unless an update dialog is already showing or
    // the activity is on its way out.
    void showPendingCheck() {
        // Returning here leaves pendingCheck in place, so the next onResume can still offer it.
        if (a.isFinishing() || a.isDestroyed() || updateDialog != null && updateDialog.isShowing()) return;
        T6Updater.Check check = pendingCheck;
        if (check == null) return;
        // Cleared before the dialog opens, so one result is offered at most once.
        pendingCheck = null;
        T6Updater updater = new T6Updater(a.getFilesDir(), a.getCacheDir(), BuildConfig.VERSION_CODE);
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
        updateDialog = new AlertDialog.Builder(a)
                .setTitle(R.string.update_source_title)
                .setMessage(a.getString(R.string.update_source_message,
                        current.isEmpty() ? a.getString(R.string.update_bundled) : current,
                        source.version))
                .setCancelable(false)
                .setPositiveButton(R.string.update_now, (d, w) -> runUpdate(() -> {
                    // Runs on the runUpdate worker thread; progress lines reach the dialog through
                    // showProgress.
                    updater.installSource(source, this::showProgress);
                    // Reached only when installSource returns without throwing; a failure goes to
                    // runUpdate's catch instead.
                    a.runOnUiThread(() -> {
                        updating = false;
                        toast(a.getString(R.string.update_source_done, source.version));
                    });
                }))
                .show();
    }

    private void offerApk(T6Updater updater, T6Updater.Component apk) {
        // Unlike the source offer, this one has a not-now button that ends the flow by clearing
        // updating.
        updateDialog = new AlertDialog.Builder(a)
                .setTitle(R.string.update_apk_title)
                .setMessage(a.getString(R.string.update_apk_message,
                        a.getString(R.string.static_app_version), apk.version))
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
            a.runOnUiThread(this::installApk);
        });
    }

    // Runs a download off the UI thread behind a non-cancelable progress dialog. Whatever the
    // job did, the dialog closes; a failure is logged and reported.
    private void runUpdate(final UpdateJob job) {
        // Pressing an offer button has already dismissed the offer, and this progress dialog now
        // takes its place in updateDialog.
        updateDialog = new AlertDialog.Builder(a)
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
                a.runOnUiThread(() -> {
                    updating = false;
                    // The toast is posted before the finally block posts the dismiss, so both run
                    // in that order on the UI thread.
                    toast(a.getString(R.string.update_failed, e.getMessage()));
                });
            } finally {
                // Runs on success and failure alike, so the progress dialog never stays open after
                // the job ends.
                a.runOnUiThread(() -> {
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
        a.runOnUiThread(() -> {
            if (updateDialog != null) updateDialog.setMessage(line);
        });
    }

    /** Saves the tapped mode, then starts it when the start decision allows. */
    void start(String mode) {
        T6Config config;
        try {
            // The store applies the change and returns the new config; if the write throws, the
            // earlier mode stays and the start that follows uses that.
            config = store.update(current -> current.mode = mode);
        } catch (IOException e) {
            toast(a.getString(R.string.menu_config_write_failed, e.getMessage()));
            config = store.load();
        }
        startSelectedClient(config);
    }

    // Caption for a refused start decision.
    String reasonText(T6StartDecision.Decision decision) {
        // Folder and mode problems get their own captions; any other code falls back to empty when
        // starting is allowed, or to a generic unavailable text.
        switch (decision.code) {
            case NO_FOLDER:
                return a.getString(R.string.start_no_folder);
            case FOLDER_UNUSABLE:
                return a.getString(R.string.start_folder_unusable);
            case NO_MODE:
                return a.getString(R.string.start_no_mode);
            default:
                return decision.canLaunchHost ? "" : a.getString(R.string.start_unavailable);
        }
    }

    private void startSelectedClient(T6Config config) {
        // Evaluated fresh from the current config and folder snapshot.
        T6StartDecision.Decision decision = decision(config);
        if (!decision.canLaunchHost) {
            Log.i(TAG, "menu: início recusado (" + decision.code + "): " + decision.reason);
            if (decision.code == T6StartDecision.Code.NO_FOLDER
                    || decision.code == T6StartDecision.Code.FOLDER_UNUSABLE) {
                // Don't just refuse: say so and take the player to the settings that fix it.
                toast(a.getString(R.string.menu_needs_folder_short));
                if (a instanceof LauncherV2Activity) {
                    ((LauncherV2Activity) a).openMenu(V2Options.SEC_SETTINGS);
                } else {
                    a.startActivity(new Intent(a, SettingsActivity.class));
                }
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
                    T6GuestImage.install(a.getAssets(), a.getFilesDir(), mode);
            Log.i(TAG, "menu: imagem guest "
                    + (image.ready ? "pronta" : "não instalada") + ": " + image.detail);
            a.runOnUiThread(() -> {
                preparingGuest = false;
                // The launch goes ahead even when the image is not ready; that outcome is only
                // logged. A finishing activity skips it.
                if (!a.isFinishing()) launchHost(mode, config);
            });
        }, "t6-guest-image").start();
    }

    // Blocking, non-cancelable: a non-null integrityProblem locks launching for the whole
    // session, so the dialog only offers the download page or closing the app.
    void showIntegrityDialog() {
        // Closing it either way calls finishAffinity, so the app can't be used past this dialog.
        new AlertDialog.Builder(a)
                .setTitle(R.string.integrity_title)
                .setMessage(R.string.integrity_message)
                .setCancelable(false)
                .setPositiveButton(R.string.integrity_download, (d, w) -> {
                    try {
                        a.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://github.com/example-user/example-app/releases")));
                    } catch (ActivityNotFoundException ignored) {
                    }
                    a.finishAffinity();
                })
                .setNegativeButton(R.string.integrity_close, (d, w) -> a.finishAffinity())
                .show();
    }

    private void launchHost(String mode, T6Config config) {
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
            toast(a.getString(R.string.menu_needs_all_files_access));
        }
        if (T6Ui.engineLaunchEnabled(a)) {
            // Marker file requesting the game engine.
            File engineRequest = new File(a.getFilesDir(), "guest/engine_diag.request");
            try {
                // The parent folder is created first, because createNewFile fails when it is
                // missing.
                if (engineRequest.getParentFile() != null) engineRequest.getParentFile().mkdirs();
                // An existing marker counts as success, so repeat launches don't log an error.
                if (engineRequest.exists() || engineRequest.createNewFile()) {
                    Log.i(TAG, "menu: motor do jogo solicitado (" + engineRequest.getName() + ")");
                }
            } catch (IOException e) {
                Log.w(TAG, "menu: não foi possível criar " + engineRequest + ": " + e.getMessage());
            }
        }
        // Written before MainActivity starts so the engine reads the current options.
        writeEngineOptions();
        // The APK stamp is passed along with the files dir for the bundled DXVK staging.
        T6DxvkStore dxvk = new T6DxvkStore(a.getFilesDir()).withApkStamp(T6DxvkStore.apkStamp(a));
        // Staging errors are only logged; they never stop the launch.
        String stageError = dxvk.ensureBundled(a.getAssets());
        if (stageError != null) Log.w(TAG, "menu: dxvk dxvk-1.9.2-legacy: " + stageError);
        // Also stage the bundled dxvk 3.x build.
        String upstreamError = dxvk.ensureUpstream3(a.getAssets());
        if (upstreamError != null) Log.w(TAG, "menu: dxvk dxvk-3.1.1: " + upstreamError);
        // The game is about to own the audio session.
        if (a instanceof LauncherV2Activity) ((LauncherV2Activity) a).music().stopForGame();
        Intent intent = new Intent(a, MainActivity.class);
        // The mode and the config file path are the two extras MainActivity receives.
        intent.putExtra(MainActivity.EXTRA_MODE, mode);
        intent.putExtra(MainActivity.EXTRA_CONFIG_PATH, configFile.getAbsolutePath());
        a.startActivity(intent);
    }

    // Hands display and input options to the engine through engine_options.cfg.
    private void writeEngineOptions() {
        // One key=value line per option, each ending in a newline.
        String selection = new StringBuilder()
                .append("resolution=").append(T6Ui.resolvedResolution(a)).append('\n')
                .append("show_fps=").append(T6Ui.getBool(a, "show_fps", false) ? "1" : "0").append('\n')
                // The analog-stick deadzone of the selected touch profile goes along.
                .append("stick_deadzone=").append(String.format(Locale.ROOT, "%.2f",
                        T6Ui.loadTouchLayout(a, T6Ui.getString(a, "touch_profile", "codm"))
                                .stickDeadzone())).append('\n')
                .toString();
        // FileOutputStream without append truncates, so each launch replaces the whole file.
        try (FileOutputStream out = new FileOutputStream(new File(a.getFilesDir(), "engine_options.cfg"))) {
            out.write(selection.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Non-fatal: only logged.
            Log.w(TAG, "menu: engine_options.cfg não gravado: " + e.getMessage());
        }
    }

    private T6StartDecision.Decision decision(T6Config config) {
        // Both runtime values come from T6Native for the mode and feed the decision.
        return T6StartDecision.evaluate(config, T6FolderReader.inspect(a, config).result,
                T6Native.isEngineRuntimeAvailable(config.mode),
                T6Native.engineRuntimeReason(config.mode));
    }

    private void toast(String message) {
        Toast.makeText(a, message, Toast.LENGTH_LONG).show();
    }
}

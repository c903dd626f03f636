/*
 * Builds and drives a game launcher's settings screen. On create it loads a T6Config from
 * t6_config.ini, binds each row and switch to a handler, and fills every section through
 * refresh(); onResume repeats that after reloading the config and rechecking the stored game
 * folder. Row taps open dialogs or other activities, and each choice is written to T6Ui
 * preferences, the config, or one of the stores under getFilesDir(), after which the affected rows
 * are redrawn or the activity is recreated. A chosen folder passes from the tree picker through
 * onActivityResult and applyFolder into the config. The kennel row downloads and installs a
 * package on a background thread that reports back through runOnUiThread.
 */
package org.rendabex.bo2android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The settings page: game folder (chosen through the SAF), player name,
 * renderer and driver options, touch and motion controls, and device info.
 */
public final class SettingsActivity extends Activity implements View.OnClickListener {

    /**
     * Log tag shared by every settings, folder, player name and kennel message below, so one
     * logcat filter shows the whole page's activity.
     */
    private static final String TAG = "t6android";
    /**
     * Request code that lets onActivityResult tell the folder picker's result apart from any other
     * activity result, which it hands to the superclass.
     */
    private static final int REQUEST_PICK_TREE = 1001;
    /**
     * Request code matched in onRequestPermissionsResult to recognise the legacy storage
     * permission request made by requestLegacyReadPermission.
     */
    private static final int REQUEST_READ_STORAGE = 1002;

    /** Languages the launcher localizes into, in the order the dialog lists. */
    static final String[] LANGUAGE_TAGS = {
            "system", "pt-BR", "en-US", "es", "fr", "id" };
    /** Display names in the same order. */
    static final int[] LANGUAGE_NAMES = {
            R.string.language_system, R.string.language_pt_br, R.string.language_en_us,
            R.string.language_es, R.string.language_fr, R.string.language_id };

    /** Launcher color themes in the order the dialog lists. */
    static final String[] THEMES = { "orange", "blue", "red" };
    /**
     * Label resources parallel to THEMES: refreshOptionsSection and chooseTheme index this array
     * with THEMES positions, so both arrays must keep the same length and order.
     */
    static final int[] THEME_NAMES = {
            R.string.theme_orange, R.string.theme_blue, R.string.theme_red };

    /** Touch control visibility modes, cycled in this order. */
    private static final String[] TOUCH_MODES = { "auto", "on", "off" };
    /**
     * Label resources parallel to TOUCH_MODES, indexed by the same position in
     * refreshOptionsSection, so the two arrays must stay aligned entry for entry.
     */
    private static final int[] TOUCH_MODE_NAMES = {
            R.string.touch_mode_auto, R.string.touch_mode_on, R.string.touch_mode_off };

    // Mesa Turnip diagnostic switches (vulkan_driver_options.cfg)
    private static final String[] TU_FLAGS = {
            "noconform", "sysmem", "gmem", "nolrz", "noubwc", "flushall",
            "syncdraw", "forcebin", "nobin" };

    // motion-control modes and sensitivity steps (sensitivities stored x10)
    private static final String[] GYRO_MODES = { "always", "aim", "noaim" };
    /**
     * Each step is the multiplier times ten, so 15 means 1.5x and 2 means 0.2x. chooseGyroSens
     * stores the raw integer, and both it and refreshGyroRows divide by 10 only for display.
     */
    private static final int[] GYRO_SENS_X10 =
            { 2, 4, 6, 8, 10, 12, 15, 20, 25, 30 };

    /**
     * Reads and updates t6_config.ini in the app's files directory; write() goes through it so the
     * in-memory config is replaced by what the store returns.
     */
    private T6ConfigStore store;
    /**
     * In-memory copy of the stored configuration. It is reloaded in onResume and replaced after
     * each successful write, and the folder, name and kennel code read the game folder's URI, raw
     * path and state from it.
     */
    private T6Config config;
    /**
     * Read once in onCreate and kept for the activity's life; refreshInfoSection does nothing
     * while it is null.
     */
    private T6DeviceInfo.Info deviceInfo;
    /**
     * Name last read back from the chosen game folder, empty when there is none. It is shown by
     * refreshNameSection, pre-filled by editPlayerName, and copied into a newly chosen folder by
     * applyFolder.
     */
    private String playerName = "";
    /**
     * Set on the UI thread before the kennel worker starts and cleared by that worker in its
     * finally block; volatile so the UI thread sees the worker's reset.
     */
    private volatile boolean kennelBusy;

    private TextView folderValue;
    private TextView folderDetail;
    private TextView nameValue;
    private TextView nameDetail;
    private TextView footer;
    /**
     * Its label switches between pick and change depending on whether a folder is stored, see
     * refreshFolderSection.
     */
    private Button pickButton;
    /**
     * Shown only when a folder is stored and all-files access is missing; a tap goes to
     * requestAllFilesAccess.
     */
    private Button grantButton;
    /**
     * May be null if the service is unavailable, which is why onPause and onResume test it before
     * touching the listener.
     */
    private InputManager inputManager;

    /** Controller attach/detach events recompute the options rows directly. */
    private final InputManager.InputDeviceListener controllerListener =
            new InputManager.InputDeviceListener() {
                // Runs on the main thread because onResume registers the listener with a null
                // handler, so redrawing views directly here is allowed.
                @Override public void onInputDeviceAdded(int id)  { refreshOptionsSection(); }
                @Override public void onInputDeviceRemoved(int id) { refreshOptionsSection(); }
                @Override public void onInputDeviceChanged(int id) { refreshOptionsSection(); }
            };

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context applies the stored launcher language before any resource is
        // resolved, which is why changing the language needs recreate() instead of a redraw.
        super.attachBaseContext(T6Ui.wrapLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // resolves the chosen theme's attributes.
        T6Ui.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The configuration file sits in the app's private files directory; the same directory
        // also holds the driver, DXVK, renderer, TU_DEBUG, status and kennel files read below.
        store = new T6ConfigStore(new File(getFilesDir(), "t6_config.ini"));
        // Initial load for onCreate; onResume loads again, so this copy mainly serves the first
        // refresh() call at the end of this method.
        config = store.load();
        folderValue = findViewById(R.id.text_folder_value);
        folderDetail = findViewById(R.id.text_folder_detail);
        pickButton = findViewById(R.id.button_pick_folder);
        grantButton = findViewById(R.id.button_grant_access);
        nameValue = findViewById(R.id.text_player_name_value);
        nameDetail = findViewById(R.id.text_player_name_detail);
        footer = findViewById(R.id.text_footer);
        // Device details are gathered once here and only displayed and logged later by
        // refreshInfoSection.
        deviceInfo = T6DeviceInfo.read(this);

        // Post-layout geometry: where the player name row actually rendered
        // and whether it lies inside the content view.
        findViewById(R.id.row_player_name).post(() -> logRowGeometry(
                R.id.row_player_name, "row_player_name"));

        // Every plain row and button shares this activity's onClick, which dispatches on the view
        // id; the gyro rows below use their own lambdas instead.
        findViewById(R.id.button_back).setOnClickListener(this);
        pickButton.setOnClickListener(this);
        grantButton.setOnClickListener(this);
        findViewById(R.id.row_player_name).setOnClickListener(this);
        findViewById(R.id.row_driver).setOnClickListener(this);
        findViewById(R.id.row_dxvk).setOnClickListener(this);
        findViewById(R.id.row_renderer).setOnClickListener(this);
        findViewById(R.id.row_tu_debug).setOnClickListener(this);
        findViewById(R.id.row_env_vars).setOnClickListener(this);
        findViewById(R.id.row_gsc_tool).setOnClickListener(this);
        findViewById(R.id.row_kennel).setOnClickListener(this);
        findViewById(R.id.row_controls).setOnClickListener(this);
        findViewById(R.id.row_touch_mode).setOnClickListener(this);
        findViewById(R.id.row_theme).setOnClickListener(this);
        findViewById(R.id.button_discord).setOnClickListener(this);
        findViewById(R.id.row_language).setOnClickListener(this);
        findViewById(R.id.row_resolution).setOnClickListener(this);
        // The two-argument form defaults the switch to off when the preference has never been
        // written.
        bindSwitch(R.id.switch_show_fps, "show_fps");
        bindSwitch(R.id.switch_wifi_low_latency, "wifi_low_latency", true);
        bindSwitch(R.id.switch_touch_aim_drag, "touch_aim_drag", true);
        bindSwitch(R.id.switch_touch_stick_sprint, "touch_stick_sprint", true);
        // Called among the switch bindings so the sprint slider is initialised before the first
        // refresh().
        bindSprintThreshold();
        bindSwitch(R.id.switch_touch_ads_fire, "touch_ads_fire", false);
        bindSwitch(R.id.switch_touch_ads_fire_smart, "touch_ads_fire_smart", true);
        bindSwitch(R.id.switch_touch_toggle_lean, "touch_toggle_lean", true);
        // motion controls, off by default
        bindSwitch(R.id.switch_gyro, "gyro_enabled", false);
        bindSwitch(R.id.switch_vibration, "vibration", true);
        // These rows bypass onClick and go straight to their dialogs; the sensitivity dialogs
        // share one method keyed by the preference name.
        findViewById(R.id.row_gyro_mode).setOnClickListener(v -> chooseGyroMode());
        findViewById(R.id.row_gyro_sens).setOnClickListener(v ->
                chooseGyroSens("gyro_sens"));
        findViewById(R.id.row_gyro_sens_ads).setOnClickListener(v ->
                chooseGyroSens("gyro_sens_ads"));
        // The gyro rows are redrawn only here and after a gyro dialog choice, since refresh() does
        // not cover them.
        refreshGyroRows();

        // The controller listener is not registered here; onResume, which follows onCreate,
        // registers it and onPause removes it.
        inputManager = (InputManager) getSystemService(INPUT_SERVICE);
        // First fill of every section; onResume runs right after onCreate and refreshes again with
        // a freshly loaded config.
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Release the listener while the activity is not visible; onResume
        // registers it again.
        if (inputManager != null) {
            inputManager.unregisterInputDeviceListener(controllerListener);
        }
    }

    private void bindSwitch(int viewId, final String key) {
        // Delegates with a default of false, matching the show_fps switch that uses this overload.
        bindSwitch(viewId, key, false);
    }

    /** Slider for the stick sprint threshold (50..100). */
    private void bindSprintThreshold() {
        // The slider's progress is the threshold minus 50, so progress 0 means 50 percent and
        // progress 50 means 100 percent.
        final SeekBar seek = findViewById(R.id.seek_touch_sprint_threshold);
        final TextView value = findViewById(R.id.text_touch_sprint_threshold);
        int percent;
        try {
            // The value is stored as a string; a missing preference yields "85", and a non-numeric
            // one falls back to 85 through the catch below.
            percent = Integer.parseInt(T6Ui.getString(this,
                    "touch_sprint_threshold", "85"));
        } catch (NumberFormatException e) {
            percent = 85;
        }
        // Clamps stored values into 50..100 before use; for example a stored "120" becomes 100 and
        // progress 50, and "30" becomes 50 and progress 0.
        percent = Math.max(50, Math.min(100, percent));
        seek.setProgress(percent - 50);
        value.setText(getString(R.string.settings_touch_sprint_threshold_value, percent));
        // The listener is attached after setProgress, so setting the initial position neither
        // writes nor relabels through the callback.
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Every progress change updates the label with progress plus 50; a progress of 35
            // shows 85.
            @Override public void onProgressChanged(SeekBar s, int progress, boolean user) {
                int p = progress + 50;
                value.setText(getString(R.string.settings_touch_sprint_threshold_value, p));
                // Only changes made by the user are persisted, so programmatic progress updates
                // never overwrite the stored threshold.
                if (user) {
                    T6Ui.setString(SettingsActivity.this,
                            "touch_sprint_threshold", Integer.toString(p));
                }
            }
            @Override public void onStartTrackingTouch(SeekBar s) { }
            @Override public void onStopTrackingTouch(SeekBar s) {
                // Logs the final value once when the drag ends instead of on every intermediate
                // step.
                Log.i(TAG, "settings: touch_sprint_threshold=" + (s.getProgress() + 50));
            }
        });
    }

    private void bindSwitch(int viewId, final String key, boolean default_) {
        Switch sw = findViewById(viewId);
        // The switch starts from the stored boolean, or from the caller's default when the key is
        // absent.
        sw.setChecked(T6Ui.getBool(this, key, default_));
        // Attached after setChecked, so the initial state is not written back or logged; each
        // later toggle persists immediately.
        sw.setOnCheckedChangeListener((v, checked) -> {
            T6Ui.setBool(this, key, checked);
            Log.i(TAG, "settings: " + key + "=" + checked);
        });
    }

    private static int indexOf(String[] array, String value) {
        // Wraps find() so an absent value maps to index 0, the first entry. For example, a stored
        // language tag missing from LANGUAGE_TAGS shows the "system" label, and an unknown touch
        // mode counts as "auto".
        int i = find(array, value);
        return i < 0 ? 0 : i;
    }

    /** -1 when absent. */
    private static int find(String[] array, String value) {
        // Linear scan with case-sensitive equals; a null value matches nothing and yields -1.
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(value)) return i;
        }
        return -1;
    }

    /**
     * Launcher UI language. The activity is recreated so the new language
     * applies immediately.
     */
    private void chooseLanguage() {
        String[] labels = new String[LANGUAGE_TAGS.length];
        for (int i = 0; i < labels.length; i++) labels[i] = getString(LANGUAGE_NAMES[i]);
        // With no stored language the default "en-US" selects index 2; a tag not in the list
        // selects the first entry.
        int selected = indexOf(LANGUAGE_TAGS, T6Ui.getString(this, "language", "en-US"));
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_language_label)
                .setSingleChoiceItems(labels, selected, (d, which) -> {
                    d.dismiss();
                    // Re-picking the current language only closes the dialog, avoiding a needless
                    // recreate.
                    if (which == selected) return;
                    T6Ui.setString(this, "language", LANGUAGE_TAGS[which]);
                    Log.i(TAG, "settings: language=" + LANGUAGE_TAGS[which]);
                    // Locale resources only re-resolve on a fresh activity.
                    recreate();
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    private File tuDebugFile() {
        // The file lives in the app's files directory; its presence or absence is what separates
        // explicit flags from the automatic setting.
        return new File(getFilesDir(), "vulkan_driver_options.cfg");
    }

    /** Flags currently written to vulkan_driver_options.cfg, or null when the
     *  file is absent (automatic) or unreadable. */
    private String readTuDebug() {
        File file = tuDebugFile();
        // A missing file means automatic, reported as null like an unreadable one.
        if (!file.exists()) return null;
        try {
            // The whole file is read and trimmed, so the newline writeTuDebug appends is removed;
            // a file holding just "TU_DEBUG=" followed by a newline reads back as the empty
            // string.
            String text = new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8).trim();
            // Content that does not start with the TU_DEBUG= prefix is treated like an absent file
            // and returns null.
            return text.startsWith("TU_DEBUG=") ? text.substring("TU_DEBUG=".length()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private void writeTuDebug(String flags) {
        File file = tuDebugFile();
        // Null means automatic: the file is deleted, and a failed delete is only logged, so the
        // file and the automatic label can disagree until it is removed.
        if (flags == null) {
            if (file.exists() && !file.delete()) {
                Log.w(TAG, "settings: could not remove " + file);
            }
            Log.i(TAG, "settings: TU_DEBUG automatic");
            return;
        }
        // Overwrites the whole file with a single TU_DEBUG line; write errors are logged and leave
        // whatever the file held before.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("TU_DEBUG=" + flags + "\n").getBytes(StandardCharsets.UTF_8));
            Log.i(TAG, "settings: TU_DEBUG=" + flags);
        } catch (IOException e) {
            Log.w(TAG, "settings: TU_DEBUG not saved: " + e.getMessage());
        }
    }

    private String tuDebugLabel(String flags) {
        // Three display states: null is automatic, the empty string is an explicit "none"
        // selection, and anything else shows the comma-separated flags as stored.
        if (flags == null) return getString(R.string.settings_tu_debug_auto);
        if (flags.isEmpty()) return getString(R.string.settings_tu_debug_none);
        return flags;
    }

    /** Mesa diagnostic flags for the Turnip Vulkan driver: a multi-select
     *  writing TU_DEBUG to vulkan_driver_options.cfg, with "Automatic" to
     *  remove the file. */
    private void chooseTuDebug() {
        String current = readTuDebug();
        boolean[] checked = new boolean[TU_FLAGS.length];
        if (current != null) {
            // Stored flags are split on commas and trimmed, so "sysmem, nolrz" checks indexes 1
            // and 3.
            for (String flag : current.split(",")) {
                int index = find(TU_FLAGS, flag.trim());
                // Tokens not in TU_FLAGS are ignored here and so are dropped from the file on the
                // next save.
                if (index >= 0) checked[index] = true;
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_tu_debug_label)
                .setMultiChoiceItems(TU_FLAGS, checked, (d, which, isChecked) ->
                        checked[which] = isChecked)
                .setPositiveButton(R.string.settings_tu_debug_save, (d, w) -> {
                    StringBuilder flags = new StringBuilder();
                    // Flags are joined in TU_FLAGS order rather than click order; ticking nolrz
                    // then sysmem saves "sysmem,nolrz".
                    for (int i = 0; i < TU_FLAGS.length; i++) {
                        if (checked[i]) {
                            if (flags.length() > 0) flags.append(',');
                            flags.append(TU_FLAGS[i]);
                        }
                    }
                    // With nothing ticked this writes an empty flag list, which shows as "none"
                    // and is distinct from the automatic choice that deletes the file.
                    writeTuDebug(flags.toString());
                    refreshOptionsSection();
                })
                .setNeutralButton(R.string.settings_tu_debug_auto, (d, w) -> {
                    // The neutral button passes null, removing the file so the label reads
                    // automatic.
                    writeTuDebug(null);
                    refreshOptionsSection();
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    /**
     * Graphics resolution dialog: the preset list, plus the display's native
     * size when it is not already a preset.
     */
    private void chooseResolution() {
        // Default used when no resolution has been stored; the same default appears in
        // refreshOptionsSection.
        String selected = T6Ui.getString(this, "resolution", "1280x720");
        // The native size may be null, in which case no native entry is added.
        String native_ = T6Ui.nativeResolution(this);
        int[] aspect = T6Ui.aspectResolution(this);
        String aspectValue = aspect == null ? null : aspect[0] + "x" + aspect[1];
        // Native gets its own entry only when it differs from every preset, so a display whose
        // size is already a preset shows no separate native row.
        boolean addNative = native_ != null && find(T6Ui.RESOLUTIONS, native_) < 0;
        boolean addAspect = false;
        String[] values = new String[T6Ui.RESOLUTIONS.length
                + (addAspect ? 1 : 0) + (addNative ? 1 : 0)];
        String[] labels = new String[values.length];
        int i = 0;
        for (String preset : T6Ui.RESOLUTIONS) {
            values[i] = preset;
            // Labels swap the "x" for a spaced multiplication sign, so "1280x720" reads "1280 ×
            // 720"; values keep the raw form that is stored.
            labels[i] = preset.replace("x", " \u00d7 ");
            i++;
        }
        if (addAspect) {
            values[i] = "aspect";
            labels[i] = getString(R.string.settings_resolution_aspect,
                    T6Ui.displayAspectLabel(this), aspectValue.replace("x", " \u00d7 "));
            i++;
        }
        if (addNative) {
            values[i] = "native";
            labels[i] = getString(R.string.settings_resolution_native,
                    native_.replace("x", " \u00d7 "));
            i++;
        }
        // -1 when the saved value is not in the list, in which case the dialog opens with nothing
        // checked.
        int selectedIndex = find(values, selected);
        // A saved "native" selects the matching preset when native is not listed separately.
        if (selectedIndex < 0 && "native".equals(selected)) {
            // For example, on a display whose native size equals a preset, a saved "native" finds
            // no native entry and checks that preset instead.
            selectedIndex = find(values, native_);
        }
        Log.i(TAG, "settings: native display " + native_ + " ("
                + T6Ui.displayAspectLabel(this) + "), phone-aspect size " + aspectValue
                + ", saved resolution " + selected);
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_resolution_label)
                .setSingleChoiceItems(labels, selectedIndex, (d, which) -> {
                    d.dismiss();
                    // The stored value is the raw list entry, either a preset such as "1280x720"
                    // or the word "native".
                    T6Ui.setString(this, "resolution", values[which]);
                    Log.i(TAG, "settings: resolution=" + values[which]);
                    refreshOptionsSection();
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    private void chooseTheme() {
        String[] labels = new String[THEMES.length];
        for (int i = 0; i < labels.length; i++) labels[i] = getString(THEME_NAMES[i]);
        // An unrecognised stored theme selects the first entry, orange.
        int selected = indexOf(THEMES, T6Ui.theme(this));
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_theme_label)
                .setSingleChoiceItems(labels, selected, (d, which) -> {
                    d.dismiss();
                    // Re-picking the current theme only closes the dialog, so no recreate happens.
                    if (which == selected) return;
                    T6Ui.setString(this, "theme", THEMES[which]);
                    Log.i(TAG, "settings: theme=" + THEMES[which]);
                    // The theme is applied in onCreate; recreate re-applies it.
                    recreate();
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    private void openDiscord() {
        try {
            // A device with no app that can view the link lands in the catch and gets a toast
            // instead of a crash.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://discord.gg/example")));
            Log.i(TAG, "settings: Discord opened");
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.discord_unavailable, Toast.LENGTH_LONG).show();
        }
    }

    /** Cycle auto -> on -> off; the row updates immediately. */
    private void cycleTouchMode() {
        // Advances one step with wrap-around: "auto" at index 0 becomes (0 + 1) % 3 = 1, "on";
        // "off" at index 2 becomes 3 % 3 = 0, "auto".
        int next = (indexOf(TOUCH_MODES, T6Ui.getString(this, "touch_mode", "auto")) + 1)
                % TOUCH_MODES.length;
        T6Ui.setString(this, "touch_mode", TOUCH_MODES[next]);
        Log.i(TAG, "settings: touch_mode=" + TOUCH_MODES[next]);
        refreshOptionsSection();
    }

    /**
     * Rewrites every options row from current preferences and files on each call. An empty
     * controller name shows the no-controller text, and unknown stored touch modes, themes and
     * languages fall back to their lists' first label through indexOf.
     */
    private void refreshOptionsSection() {
        // Also called when controllers connect or disconnect while the page
        // is open.
        String controller = T6Ui.firstControllerName(this);
        ((TextView) findViewById(R.id.text_controller_value)).setText(controller.isEmpty()
                ? getString(R.string.settings_controller_none)
                : getString(R.string.settings_controller_connected, controller));
        ((TextView) findViewById(R.id.text_touch_mode_value)).setText(
                TOUCH_MODE_NAMES[indexOf(TOUCH_MODES, T6Ui.getString(this, "touch_mode", "auto"))]);
        ((TextView) findViewById(R.id.text_theme_value)).setText(
                THEME_NAMES[indexOf(THEMES, T6Ui.theme(this))]);
        ((TextView) findViewById(R.id.text_language_value)).setText(
                LANGUAGE_NAMES[indexOf(LANGUAGE_TAGS,
                        T6Ui.getString(this, "language", "en-US"))]);
        // A new store is built on each call so a driver chosen in GraphicsDriverActivity shows
        // here after returning to this page.
        T6DriverStore drivers = new T6DriverStore(getFilesDir());
        String selectedDriver = drivers.selected();
        // A null entry, when nothing matching the selection is found, shows the generic driver
        // label; an entry with an empty name shows its id.
        T6DriverStore.Entry driver = drivers.find(selectedDriver);
        ((TextView) findViewById(R.id.text_driver_value)).setText(driver == null
                ? getString(R.string.settings_driver_value)
                : (driver.meta.name.isEmpty() ? driver.id : driver.meta.name));

        // Renderer: the choice takes effect on the next start.
        boolean vulkan = "vulkan".equals(T6Renderer.selected(getFilesDir()));
        ((TextView) findViewById(R.id.text_renderer_value)).setText(vulkan
                ? R.string.settings_renderer_vulkan : R.string.settings_renderer_dx11);
        // The DXVK row is dimmed while Vulkan is the renderer.
        findViewById(R.id.row_dxvk).setAlpha(vulkan ? 0.55f : 1f);

        // DXVK: built-in, the bundled 1.9.2 or 3.1.1 builds, or an installed
        // one; the selection applies to the next game start.
        T6DxvkStore dxvk = new T6DxvkStore(getFilesDir());
        // The three fixed ids map to their own label resources; any other id, such as an installed
        // build, is labelled by the store.
        String dxvkSelected = dxvk.selected();
        ((TextView) findViewById(R.id.text_dxvk_value)).setText("builtin".equals(dxvkSelected)
                ? getString(R.string.settings_dxvk_builtin, "2.6.0")
                : ("dxvk-1.9.2-legacy".equals(dxvkSelected)
                    ? getString(R.string.settings_dxvk_bundled, "1.9.2")
                    : ("dxvk-3.1.1".equals(dxvkSelected)
                        ? getString(R.string.settings_dxvk_upstream3, "3.1.1")
                        : dxvk.label(dxvkSelected))));

        // Mesa Turnip diagnostics (TU_DEBUG) the next launch will use.
        ((TextView) findViewById(R.id.text_tu_debug_value))
                .setText(tuDebugLabel(readTuDebug()));

        // Environment variables: the effective set the next game start
        // exports, not the raw file.
        Map<String, String> envEffective =
                T6EnvVars.effective(T6EnvVars.load(getFilesDir()));
        ((TextView) findViewById(R.id.text_env_vars_value)).setText(envEffective.isEmpty()
                ? getString(R.string.settings_env_none)
                : getString(R.string.settings_env_count, envEffective.size(),
                        TextUtils.join(", ", envEffective.keySet())));

        // The row shows the effective size from resolvedResolution, framed by the stored choice:
        // "native" gets the native label, "aspect" gets the aspect label only when an aspect size
        // exists, and anything else shows the bare size.
        String selectedResolution = T6Ui.getString(this, "resolution", "1280x720");
        String resolved = T6Ui.resolvedResolution(this).replace("x", " \u00d7 ");
        ((TextView) findViewById(R.id.text_resolution_value)).setText(
                "native".equals(selectedResolution)
                        ? getString(R.string.settings_resolution_native, resolved)
                        : ("aspect".equals(selectedResolution)
                                && T6Ui.aspectResolution(this) != null
                        ? getString(R.string.settings_resolution_aspect,
                                T6Ui.displayAspectLabel(this), resolved)
                        : resolved));

        // Touch controls: the custom layout's name, or the built-in profile.
        String profile = T6Ui.touchProfile(this);
        TextView controlsValue = findViewById(R.id.text_controls_value);
        // A custom profile shows its saved layout name, or "Custom" when that name is null or
        // empty; any non-custom profile other than x360 shows the codm label.
        if (T6TouchLayout.isCustom(profile)) {
            String name = T6Ui.loadTouchLayout(this, profile).name;
            controlsValue.setText(name == null || name.isEmpty() ? "Custom" : name);
        } else {
            controlsValue.setText("x360".equals(profile)
                    ? R.string.touch_profile_x360 : R.string.touch_profile_codm);
        }
    }

    /** Motion-controls rows: mode and sensitivity values on screen. */
    private void refreshGyroRows() {
        String mode = T6Ui.getString(this, "gyro_mode", "always");
        // An unknown stored mode falls back to index 0, so the row shows the first entry of
        // R.array.gyro_modes, which must list modes in GYRO_MODES order.
        int modeIndex = Math.max(0, Arrays.asList(GYRO_MODES).indexOf(mode));
        ((TextView) findViewById(R.id.text_gyro_mode))
                .setText(getResources().getStringArray(R.array.gyro_modes)[modeIndex]);
        // The defaults of 10 (1.0x) and 6 (0.6x) must match the ones chooseGyroSens uses, or the
        // row and the dialog would disagree for unset keys; Locale.ROOT keeps the decimal point a
        // dot in every language.
        int sens = T6Ui.getInt(this, "gyro_sens", 10);
        ((TextView) findViewById(R.id.text_gyro_sens))
                .setText(String.format(Locale.ROOT, "%.1fx", sens / 10f));
        int sensAds = T6Ui.getInt(this, "gyro_sens_ads", 6);
        ((TextView) findViewById(R.id.text_gyro_sens_ads))
                .setText(String.format(Locale.ROOT, "%.1fx", sensAds / 10f));
    }

    private void chooseGyroMode() {
        String current = T6Ui.getString(this, "gyro_mode", "always");
        // Unlike refreshGyroRows, an unknown stored mode here gives index -1, so the dialog opens
        // with nothing checked; the chosen position indexes GYRO_MODES, so the resource array and
        // GYRO_MODES must share order and length.
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_gyro_mode)
                .setSingleChoiceItems(R.array.gyro_modes,
                        Arrays.asList(GYRO_MODES).indexOf(current), (d, which) -> {
                            d.dismiss();
                            T6Ui.setString(this, "gyro_mode", GYRO_MODES[which]);
                            refreshGyroRows();
                        })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    private void chooseGyroSens(final String key) {
        String[] options = new String[GYRO_SENS_X10.length];
        // Defaults are 10 for the main sensitivity and 6 for the ADS key, matching
        // refreshGyroRows.
        int current = T6Ui.getInt(this, key, "gyro_sens".equals(key) ? 10 : 6);
        int checked = -1;
        for (int i = 0; i < options.length; i++) {
            options[i] = String.format(Locale.ROOT, "%.1fx", GYRO_SENS_X10[i] / 10f);
            // A stored value that is not one of the steps, such as 7, leaves checked at -1 and the
            // dialog opens with nothing selected.
            if (GYRO_SENS_X10[i] == current) checked = i;
        }
        new AlertDialog.Builder(this)
                .setTitle("gyro_sens".equals(key)
                        ? R.string.settings_gyro_sens : R.string.settings_gyro_sens_ads)
                .setSingleChoiceItems(options, checked, (d, which) -> {
                    d.dismiss();
                    // Stores the step's times-ten integer, e.g. choosing "1.5x" writes 15.
                    T6Ui.setInt(this, key, GYRO_SENS_X10[which]);
                    refreshGyroRows();
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is reapplied whenever the window regains focus, for example after a
        // dialog or the folder picker closes.
        if (hasFocus) T6Ui.applyImmersive(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Draws the kennel row from the saved manifest file without network access; it returns
        // early while an install is running.
        refreshKennelRow();
        // Reloading picks up configuration changes made by other activities while this one was
        // paused.
        config = store.load();
        // Rechecking the folder before reading the name and refreshing makes the folder section
        // reflect permissions granted in system settings in the meantime.
        revalidateStoredFolder();
        playerName = readStoredName();
        if (inputManager != null) {
            // A null handler delivers the callbacks on the main thread's looper; onPause removes
            // the listener again.
            inputManager.registerInputDeviceListener(controllerListener, null);
        }
        refresh();
    }

    @Override
    public void onClick(View v) {
        // Ids not listed below fall through without action; the gyro rows are handled by their own
        // listeners set in onCreate.
        int id = v.getId();
        if (id == R.id.button_back) {
            finish();
        } else if (id == R.id.button_pick_folder) {
            pickFolder();
        } else if (id == R.id.button_grant_access) {
            requestAllFilesAccess();
        } else if (id == R.id.row_player_name) {
            editPlayerName();
        } else if (id == R.id.row_tu_debug) {
            chooseTuDebug();
        } else if (id == R.id.row_env_vars) {
            startActivity(new Intent(this, EnvVarsActivity.class));
        } else if (id == R.id.row_gsc_tool) {
            startActivity(new Intent(this, GscToolActivity.class));
        } else if (id == R.id.row_kennel) {
            kennelCheckAndInstall();
        } else if (id == R.id.row_driver) {
            startActivity(new Intent(this, GraphicsDriverActivity.class));
        } else if (id == R.id.row_dxvk) {
            chooseDxvk();
        } else if (id == R.id.row_renderer) {
            chooseRenderer();
        } else if (id == R.id.row_controls) {
            startActivity(new Intent(this, TouchControlsActivity.class));
        } else if (id == R.id.row_touch_mode) {
            cycleTouchMode();
        } else if (id == R.id.row_theme) {
            chooseTheme();
        } else if (id == R.id.button_discord) {
            openDiscord();
        } else if (id == R.id.row_language) {
            chooseLanguage();
        } else if (id == R.id.row_resolution) {
            chooseResolution();
        }
    }

    /** The player name stored in the chosen game folder, or empty. */
    private String readStoredName() {
        // Reads through a store built for the configured tree, with "" as the fallback when no
        // name is found there.
        return T6PlayerName.load(T6SafStore.forTree(this, config.gameDirUri, config.gameDirDisplay), "");
    }

    /** Editable player name: a one-line dialog with a save button. */
    private void editPlayerName() {
        // A single-line field with every word capitalised, pre-filled with the current name and
        // fully selected on focus so typing replaces it.
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setText(playerName);
        input.setHint(R.string.player_name_hint);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setSelectAllOnFocus(true);
        // Converts 16 dp to pixels; at a density of 2.75 that is 44 px sides and 22 px top
        // padding.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        FrameLayout wrap = new FrameLayout(this);
        wrap.setPadding(pad, pad / 2, pad, 0);
        wrap.addView(input, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(this)
                .setTitle(R.string.label_player_name)
                .setView(wrap)
                .setPositiveButton(R.string.action_save, (d, w) -> savePlayerName(input.getText().toString()))
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    private void savePlayerName(String candidate) {
        T6SafStore safStore = T6SafStore.forTree(this, config.gameDirUri, config.gameDirDisplay);
        T6PlayerName.Result result = T6PlayerName.save(safStore, candidate);
        Log.i(TAG, "playername: " + result.message);
        // A failed write on a folder without persisted write access gets a
        // direct offer to pick the folder again.
        Uri tree = T6TreeAccess.parse(config.gameDirUri);
        // The offer appears only when the save failed on write, a tree URI is stored, and that
        // tree lacks a persisted write grant; every other outcome, including no folder, ends in a
        // toast.
        if (result.outcome == T6PlayerName.Outcome.WRITE_FAILED
                && tree != null && !T6TreeAccess.hasPersistedWritePermission(this, tree)) {
            Log.i(TAG, "playername: the game folder has no persisted write access; asking to choose it again");
            new AlertDialog.Builder(this)
                    .setMessage(R.string.player_name_needs_write_access)
                    .setPositiveButton(R.string.action_change_folder, (d, w) -> pickFolder())
                    .setNegativeButton(R.string.action_cancel, null)
                    .show();
        } else {
            toast(playerNameText(result.outcome));
        }
        // Reads the name back from the folder so the page shows what was actually stored, not the
        // candidate.
        playerName = readStoredName();
        refresh();
    }

    /** Opens the system folder picker, pre-positioned at the current folder
     *  when there is one. */
    private void pickFolder() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Persistable and prefix grants let onActivityResult keep access to the chosen tree and
        // everything under it across restarts.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        // Parsing an empty or unset URI yields null, and the picker then opens at its own default
        // location.
        Uri current = T6TreeAccess.parse(config.gameDirUri);
        if (current != null) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, current);
        }
        try {
            // The result arrives in onActivityResult under REQUEST_PICK_TREE.
            startActivityForResult(intent, REQUEST_PICK_TREE);
        } catch (ActivityNotFoundException e) {
            toast(getString(R.string.settings_no_folder_picker));
        }
    }

    /** Picker for the DXVK build used for DirectX 11. Lists the built-in
     *  build and the bundled builds that could be prepared. The choice
     *  applies on the next game start. */
    private void chooseDxvk() {
        // Delegates to chooseDxvkDialog, which builds the list each time it opens.
        chooseDxvkDialog();
    }

    /** Renderer choice: Vulkan or DirectX 11. Applies on the next game start. */
    private void chooseRenderer() {
        String current = T6Renderer.selected(getFilesDir());
        String[] values = { "vulkan", "dx11" };
        String[] labels = {
                getString(R.string.settings_renderer_vulkan),
                getString(R.string.settings_renderer_dx11) };
        // Any stored value other than "vulkan", including none, checks the DirectX 11 entry.
        int checked = "vulkan".equals(current) ? 0 : 1;
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_renderer_label)
                .setSingleChoiceItems(labels, checked, (d, which) -> {
                    d.dismiss();
                    // A failed select neither logs nor toasts, but the rows are still redrawn to
                    // show what is actually selected.
                    if (T6Renderer.select(getFilesDir(), values[which])) {
                        Log.i(TAG, "settings: renderer selected for the next start: " + values[which]);
                        if (!values[which].equals(current)) {
                            toast(getString(R.string.settings_renderer_restart));
                        }
                    }
                    refreshOptionsSection();
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    private void chooseDxvkDialog() {
        // The APK stamp passed in is used by the store while it prepares the bundled builds below.
        T6DxvkStore dxvk = new T6DxvkStore(getFilesDir())
                .withApkStamp(T6DxvkStore.apkStamp(this));
        // A failure to prepare one bundled build does not hide the other.
        String legacyError = dxvk.ensureBundled(getAssets());
        // Each ensure call returns null on success or an error text, and a build is listed only
        // when its call returned null.
        if (legacyError != null) {
            Log.w(TAG, "settings: dxvk dxvk-1.9.2-legacy: " + legacyError);
        }
        String upstream3Error = dxvk.ensureUpstream3(getAssets());
        if (upstream3Error != null) {
            Log.w(TAG, "settings: dxvk dxvk-3.1.1: " + upstream3Error);
        }
        List<T6DxvkStore.Entry> installed = dxvk.list();
        String selected = dxvk.selected();
        List<String> ids = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // The built-in entry is added unconditionally and first, so the list is never empty even
        // when both bundled builds fail.
        ids.add("builtin");
        labels.add(getString(R.string.settings_dxvk_builtin, "2.6.0"));
        if (legacyError == null) {
            ids.add("dxvk-1.9.2-legacy");
            labels.add(getString(R.string.settings_dxvk_bundled, "1.9.2"));
        }
        if (upstream3Error == null) {
            ids.add("dxvk-3.1.1");
            labels.add(getString(R.string.settings_dxvk_upstream3, "3.1.1"));
        }
        String[] values = ids.toArray(new String[0]);
        String[] optionLabels = labels.toArray(new String[0]);
        // The last launch's status report, when there is one.
        String last = null;
        // An empty status map means no launch has reported yet, and no status line is added to the
        // title.
        Map<String, String> status = dxvk.lastStatus();
        if (!status.isEmpty()) {
            // For example, loaded "yes", stage "device" and reason "timeout" format as "yes
            // (device) — timeout"; an empty or missing reason drops the dash part.
            String reason = status.containsKey("reason") && !status.get("reason").isEmpty()
                    ? " \u2014 " + status.get("reason") : "";
            last = getString(R.string.settings_dxvk_last,
                    status.get("loaded") + " (" + status.get("stage") + ")" + reason);
        }
        Log.i(TAG, "settings: dxvk selected=" + selected + ", installed=" + installed.size()
                + ", last=" + status);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.settings_dxvk_label)
                        + (last == null ? "" : "\n" + last)
                        + ("vulkan".equals(T6Renderer.selected(getFilesDir()))
                            ? "\n" + getString(R.string.settings_renderer_dxvk_note)
                            : ""))
                .setSingleChoiceItems(optionLabels, find(values, selected), (d, which) -> {
                    d.dismiss();
                    // The choice applies only when select succeeds, and the restart toast appears
                    // only when the selection actually changed.
                    if (dxvk.select(values[which])) {
                        Log.i(TAG, "settings: dxvk selected for the next start: " + values[which]);
                        if (!values[which].equals(selected)) {
                            toast(getString(R.string.settings_dxvk_restart));
                        }
                    }
                    refreshOptionsSection();
                })
                .setNegativeButton(R.string.action_cancel, null);
        // Removing is offered only for builds that are neither built-in nor
        // part of the APK.
        if (!"builtin".equals(selected) && !T6DxvkStore.isApkSet(selected)) {
            builder.setNeutralButton(R.string.settings_dxvk_remove, (d, which) -> {
                // Removing the selected build leaves the next start on the APK's DXVK, as the log
                // line states; the redraw shows the new selection.
                dxvk.remove(selected);
                Log.i(TAG, "settings: dxvk removed " + selected
                        + "; the next start uses the APK's DXVK");
                toast(getString(R.string.settings_dxvk_restart));
                refreshOptionsSection();
            });
        }
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the folder picker's result is handled here; other requests go to the superclass.
        if (requestCode != REQUEST_PICK_TREE) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Cancelling the picker or an empty result leaves the stored folder untouched and just
        // shows a toast.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            toast(getString(R.string.folder_picker_cancelled));
            return;
        }
        Uri treeUri = data.getData();
        // Without a persisted grant the folder is recorded as a failure
        // instead of being accepted.
        boolean persisted = T6TreeAccess.takePersistableReadPermission(
                this, treeUri, data.getFlags());
        // Without a persistable grant the URI and raw path are cleared and the folder is stored in
        // FAIL state, keeping only its display name, so the page shows why it was rejected.
        if (!persisted) {
            String label = T6TreeAccess.displayNameFor(treeUri);
            write(c -> {
                c.gameDirUri = "";
                c.gameDirPath = "";
                c.gameDirDisplay = label;
                c.gameDirState = "FAIL";
                c.gameDirDetail = "O Android não concedeu acesso permanente a esta pasta. "
                        + "Escolha outra pasta (por exemplo no armazenamento interno) e confirme o aviso.";
            });
            refresh();
            return;
        }
        // Reached only when the read grant was persisted.
        applyFolder(treeUri);
    }

    /** Inspects and records a chosen game folder. */
    private void applyFolder(Uri treeUri) {
        // Inspect the chosen tree without any previously stored raw path.
        T6Config probe = store.load();
        // The probe is a fresh copy from the store, used only for inspection; its path is cleared
        // so inspect cannot reuse the previous folder's raw path.
        probe.gameDirUri = treeUri.toString();
        probe.gameDirPath = "";
        T6FolderReader.Snapshot snapshot = T6FolderReader.inspect(this, probe);
        // The raw path is kept only when it was readable, otherwise an empty path is stored.
        String rawPath = snapshot.rawReadable ? snapshot.rawPath : "";
        // Without a readable raw path, a result that is not a failure is
        // recorded as WARN.
        String state = !snapshot.rawReadable && snapshot.result.level != T6GameData.Level.FAIL
            ? "WARN" : snapshot.result.level.name();
        // Example of the state rule below: an unreadable raw path with an OK level is stored as
        // WARN, a FAIL stays FAIL, and a readable path keeps the inspection's level name.
        String label = T6TreeAccess.displayNameFor(treeUri);
        String detail = T6FolderReader.describe(this, snapshot);
        // URI, label, path, state and detail are written together, replacing all folder fields of
        // the previous choice.
        write(c -> {
            c.gameDirUri = treeUri.toString();
            c.gameDirDisplay = label;
            c.gameDirPath = rawPath;
            c.gameDirState = state;
            c.gameDirDetail = detail;
        });
        // Carry the current player name into the newly chosen folder.
        T6SafStore.syncInto(this, treeUri.toString(), label, playerName);
        // Reads back from the new folder so the page shows the name actually stored there after
        // the sync.
        playerName = readStoredName();
        // An unreadable raw path asks for the legacy read permission (only
        // before Android 11).
        if (!snapshot.rawReadable) requestLegacyReadPermission();
        // Redraws after the permission request is issued; its answer triggers another revalidation
        // in onRequestPermissionsResult.
        refresh();
    }

    /**
     * Plain READ_EXTERNAL_STORAGE request for Androids older than 11 only,
     * skipped when it is already granted.
     */
    private void requestLegacyReadPermission() {
        // VERSION_CODES.R is Android 11, API 30; from there on this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return;
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) return;
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                REQUEST_READ_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Revalidation runs whatever the grant results are, so a denial just leaves the folder
        // state as the inspection finds it.
        if (requestCode == REQUEST_READ_STORAGE) {
            // Re-check the stored folder with whatever was granted.
            revalidateStoredFolder();
            refresh();
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** Re-inspects the stored folder and records any change in its path,
     *  state or detail. Same state rule as applyFolder. */
    private void revalidateStoredFolder() {
        // Nothing to check when no folder is stored.
        if (!config.hasFolder()) return;
        T6FolderReader.Snapshot snapshot = T6FolderReader.inspect(this, config);
        String rawPath = snapshot.rawReadable ? snapshot.rawPath : "";
        String state = !snapshot.rawReadable && snapshot.result.level != T6GameData.Level.FAIL
            ? "WARN" : snapshot.result.level.name();
        String detail = T6FolderReader.describe(this, snapshot);
        // Writes only when the path, state or detail text differs, so a plain resume does not
        // rewrite the config file.
        if (!rawPath.equals(config.gameDirPath)
                || !state.equals(config.gameDirState)
                || !detail.equals(config.gameDirDetail)) {
            write(c -> {
                c.gameDirPath = rawPath;
                c.gameDirState = state;
                c.gameDirDetail = detail;
            });
        }
    }

    /** Opens the Android screen where this app can be granted all files
     *  access (Android 11+). */
    private void requestAllFilesAccess() {
        // Older versions skip the settings screen and recheck the folder at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Older Androids have no such screen; the best available path is
            // re-checking the folder.
            revalidateStoredFolder();
            refresh();
            return;
        }
        try {
            // First tries the screen for this package alone, addressed with a package: URI.
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                // Falls back to the general all-files access list, and to a toast when neither
                // screen exists.
                startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            } catch (ActivityNotFoundException ignored) {
                toast(getString(R.string.settings_no_files_access_screen));
            }
        }
    }

    /**
     * Redraws the folder, name, info and options sections in that order, then the footer; the gyro
     * rows are not part of it.
     */
    private void refresh() {
        refreshFolderSection();
        refreshNameSection();
        refreshInfoSection();
        refreshOptionsSection();
        // The diagnostic footer is only shown with the debug overlay enabled.
        footer.setVisibility(T6Ui.debugOverlayEnabled(this)
                ? View.VISIBLE : View.GONE);
        // The footer text is built even when the footer is hidden, so it is ready if the debug
        // overlay is turned on.
        String footerText = getString(R.string.footer_runtime) + "\n"
                + T6Native.hostBuildSummary();
        // The reason and guest stage recorded by the last run, when present.
        T6RunStatus lastRun = T6RunStatus.load(
                new File(getFilesDir(), "t6_status.ini"));
        // Each extra line needs a status file that exists and a non-empty value, so a run that
        // recorded only one of them adds just that line.
        if (lastRun.exists() && !lastRun.engineBootReason.isEmpty()) {
            footerText += "\n" + getString(R.string.last_run_reason,
                    lastRun.engineBootReason);
        }
        if (lastRun.exists() && !lastRun.guestStage.isEmpty()) {
            footerText += "\nEtapa do guest comprovada pelo host: " + lastRun.guestStage;
        }
        footer.setText(footerText);
    }

    private void refreshInfoSection() {
        // Nothing is shown or logged when device info could not be read.
        if (deviceInfo == null) return;
        setText(R.id.text_info_cpu, deviceInfo.cpu);
        setText(R.id.text_info_gpu, deviceInfo.gpu);
        setText(R.id.text_info_ram, deviceInfo.ram);
        setText(R.id.text_info_vulkan, deviceInfo.vulkan);
        Log.i(TAG, "deviceinfo: cpu=" + T6DeviceInfo.orUnavailable(deviceInfo.cpu)
                + " gpu=" + T6DeviceInfo.orUnavailable(deviceInfo.gpu)
                + " ram=" + T6DeviceInfo.orUnavailable(deviceInfo.ram)
                + " vulkan=" + T6DeviceInfo.orUnavailable(deviceInfo.vulkan));
    }

    /** Logs a row's on-screen bounds, its center, and whether it lies
     *  vertically inside the content view. Hidden rows are skipped. */
    private void logRowGeometry(int viewId, String name) {
        View v = findViewById(viewId);
        // Rows that are missing or not visible are skipped, so hidden rows produce no log line.
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        int[] xy = new int[2];
        // Screen coordinates include the status bar, which is why the content view's own screen
        // position is fetched below for comparison.
        v.getLocationOnScreen(xy);
        int left = xy[0];
        int top = xy[1];
        int right = left + v.getWidth();
        int bottom = top + v.getHeight();
        // The center is what a tap would hit; a row at 0,300 sized 1080 by 120 logs tap 540,360
        // and bounds 0,300..1080,420.
        int cx = left + v.getWidth() / 2;
        int cy = top + v.getHeight() / 2;

        View decor = findViewById(android.R.id.content);
        int[] dxy = new int[2];
        decor.getLocationOnScreen(dxy);
        int decorTop = dxy[1];
        // Only vertical containment is tested; with content at top 80 and height 2000, a row
        // spanning 300..420 is inside.
        boolean insideY = top >= decorTop && bottom <= decorTop + decor.getHeight();

        Log.i(TAG, "settings: " + name + " tap " + cx + "," + cy
                + " bounds " + left + "," + top + ".." + right + "," + bottom
                + " inside " + insideY);
    }

    private void setText(int viewId, String value) {
        TextView view = findViewById(viewId);
        // A missing view is skipped; each value is passed through orUnavailable, as in the log
        // line of refreshInfoSection.
        if (view != null) view.setText(T6DeviceInfo.orUnavailable(value));
    }

    /** Words for the player name save result; raw enum names never reach the
     *  user. */
    private String playerNameText(T6PlayerName.Outcome outcome) {
        // A null outcome reuses the client-rejects message.
        if (outcome == null) return getString(R.string.player_name_client_rejects);
        switch (outcome) {
            case SAVED: return getString(R.string.player_name_saved);
            case NO_FOLDER: return getString(R.string.player_name_no_folder);
            case EMPTY: return getString(R.string.player_name_empty);
            // Both cases share one message, the same text refreshNameSection shows under a stored
            // name that would be rejected.
            case TOO_SHORT:
            case PLACEHOLDER:
                return getString(R.string.player_name_client_rejects);
            case RESERVED: return getString(R.string.player_name_reserved);
            case WRITE_FAILED: return getString(R.string.player_name_write_failed);
            // Any outcome not named above gets the not-verified message.
            default: return getString(R.string.player_name_not_verified);
        }
    }

    private void refreshNameSection() {
        nameValue.setText(playerName.isEmpty()
                ? getString(R.string.player_name_none) : playerName);
        // The warning line appears only for a non-empty name that clientRejection flags; an empty
        // name or an empty rejection text leaves extra empty and hides the detail.
        String extra = playerName.isEmpty()
                || T6PlayerName.clientRejection(playerName).isEmpty()
                ? "" : getString(R.string.player_name_client_rejects) + "\n";
        // Trimming drops the trailing newline that was appended to the message.
        nameDetail.setText(extra.trim());
        nameDetail.setVisibility(extra.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void refreshFolderSection() {
        // With no folder the detail is blanked and the button offers to pick one.
        if (!config.hasFolder()) {
            folderValue.setText(R.string.folder_none);
            folderDetail.setText("");
            pickButton.setText(R.string.action_pick_folder);
        } else {
            // Falls back to the raw URI string when no display name was recorded.
            String name = config.gameDirDisplay.isEmpty()
                    ? config.gameDirUri : config.gameDirDisplay;
            // Raw path on its own line below the display name.
            StringBuilder subtitle = new StringBuilder(name);
            // A readable raw path is shown on the second line; otherwise a notice that no file
            // path is available.
            if (!config.gameDirPath.isEmpty()) {
                subtitle.append("\n").append(config.gameDirPath);
            } else {
                subtitle.append("\n(caminho de arquivo indisponível; veja abaixo)");
            }
            folderValue.setText(subtitle.toString());
            folderDetail.setText(config.gameDirDetail);
            // The detail goes to the log instead of the page.
            folderDetail.setVisibility(View.GONE);
            Log.i(TAG, "settings: folder: " + config.gameDirDetail);
            pickButton.setText(R.string.action_change_folder);
        }
        // The all-files access button shows only when a folder is chosen and
        // that access is missing.
        boolean grantVisible = config.hasFolder() && !T6TreeAccess.hasAllFilesAccess();
        // Depends on hasFolder and all-files access; the button's handler either opens the system
        // screen or revalidates the folder.
        grantButton.setVisibility(grantVisible ? View.VISIBLE : View.GONE);
    }

    private void write(Consumer<T6Config> change) {
        try {
            // The store applies the change and returns the updated config; on failure config keeps
            // its previous value and the user is told why.
            config = store.update(change);
        } catch (IOException e) {
            toast(getString(R.string.menu_config_write_failed, e.getMessage()));
        }
    }

    private void toast(String message) {
        // Every message on this page uses the long duration.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void refreshKennelRow() {
        // Skipped while an install is running, so the worker's progress text is not overwritten,
        // and when there is no raw folder path, since the state check needs a real directory.
        if (kennelBusy || config == null || config.gameDirPath == null
                || config.gameDirPath.isEmpty()) return;
        File saved = new File(getFilesDir(), "kennel.json");
        // Without a saved manifest the row keeps whatever text it already shows.
        if (!saved.isFile()) return;
        try {
            T6KennelPackage.Manifest manifest = T6KennelPackage.parse(new String(
                    Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
            // -1 means no kennel version has been recorded yet; the worker thread writes this key
            // after an install.
            int installed = getSharedPreferences("t6_ui", MODE_MULTI_PROCESS)
                    .getInt("kennel_version", -1);
            T6KennelPackage.State state = T6KennelPackage.state(
                    new File(config.gameDirPath), installed, manifest);
            // The package size is formatted for the missing and repair states, which show it in
            // place of a version.
            String size = Formatter.formatFileSize(this, manifest.size);
            ((TextView) findViewById(R.id.text_kennel_value)).setText(
                    state == T6KennelPackage.State.INSTALLED
                            ? getString(R.string.kennel_state_installed, manifest.version)
                            : getString(state == T6KennelPackage.State.MISSING
                                    ? R.string.kennel_state_missing
                                    : R.string.kennel_state_repair, size));
        } catch (IOException e) {
            Log.w(TAG, "kennel: saved manifest unreadable: " + e.getMessage());
        }
    }

    private void kennelStatus(String text) {
        // Posts to the UI thread because the install worker calls this from its own thread.
        runOnUiThread(() -> ((TextView) findViewById(R.id.text_kennel_value)).setText(text));
    }

    /** Fetches the kennel manifest and installs the package into the game
     *  folder when it is missing or needs repair. */
    private void kennelCheckAndInstall() {
        // A second tap while an install is running does nothing.
        if (kennelBusy) return;
        // Installation works on a raw file path, so a folder reachable only through its tree URI
        // is reported as no folder.
        if (config == null || config.gameDirPath == null || config.gameDirPath.isEmpty()) {
            kennelStatus(getString(R.string.kennel_no_folder));
            return;
        }
        // Set on the UI thread before the thread starts, so the guard above already holds for the
        // next tap.
        kennelBusy = true;
        // The game directory is captured once, so changing folders during the install does not
        // redirect it.
        final File gameDir = new File(config.gameDirPath);
        new Thread(() -> {
            try {
                T6Updater updater = new T6Updater(getFilesDir(), getCacheDir(), BuildConfig.VERSION_CODE);
                // The manifest text is fetched on this thread to keep network work off the UI
                // thread, then parsed before saving, so an unparseable manifest never replaces the
                // saved copy.
                String manifestJson = updater.kennelManifestText();
                T6KennelPackage.Manifest manifest = T6KennelPackage.parse(manifestJson);
                // Saved so the row can show the state without network access.
                Files.write(new File(getFilesDir(), "kennel.json").toPath(),
                        manifestJson.getBytes(StandardCharsets.UTF_8));
                // -1 stands for nothing installed, as in refreshKennelRow.
                int installed = getSharedPreferences("t6_ui", MODE_MULTI_PROCESS)
                        .getInt("kennel_version", -1);
                // An already installed package just refreshes the label; the finally block still
                // clears the busy flag on this early return.
                if (T6KennelPackage.state(gameDir, installed, manifest)
                        == T6KennelPackage.State.INSTALLED) {
                    kennelStatus(getString(R.string.kennel_state_installed, manifest.version));
                    return;
                }
                String size = Formatter.formatFileSize(this, manifest.size);
                // Progress is computed in long arithmetic to avoid overflow: 5,000,000 of
                // 20,000,000 bytes gives 100 × 5,000,000 / 20,000,000 = 25 percent, and an unknown
                // total of 0 shows 0.
                File zip = updater.downloadKennel(manifest, (what, done, total) ->
                        kennelStatus(getString(R.string.kennel_progress,
                                total > 0L ? (int) (100L * done / total) : 0, size)));
                kennelStatus(getString(R.string.kennel_installing));
                // Installs into the captured directory; any exception here skips recording the
                // version, so a failed install is not marked installed.
                T6KennelPackage.install(zip, gameDir, manifest);
                // The version is recorded only after install returns, and the downloaded zip is
                // then deleted.
                getSharedPreferences("t6_ui", MODE_MULTI_PROCESS).edit()
                        .putInt("kennel_version", manifest.version).apply();
                //noinspection ResultOfMethodCallIgnored
                zip.delete();
                Log.i(TAG, "kennel: version " + manifest.version + " installed in " + gameDir);
                kennelStatus(getString(R.string.kennel_state_installed, manifest.version));
            } catch (Exception e) {
                Log.w(TAG, "kennel: " + e.getMessage());
                // String.valueOf turns a null exception message into the text "null" instead of
                // failing while formatting the error.
                kennelStatus(getString(R.string.kennel_failed, String.valueOf(e.getMessage())));
            } finally {
                // Runs on every exit path, including success, the early return and exceptions, so
                // the row can be tapped again.
                kennelBusy = false;
            }
        }, "kennel-install").start();
    }
}

/*
 * Keeps the app's UI settings in one shared-preferences file and turns the stored strings into a
 * theme, a render resolution, a locale and a touch layout, with helpers for the display and the
 * window. Every reader goes through getString or getBool with a default, and theme(),
 * resolvedResolution() and touchProfile() collapse unknown stored values to a fixed fallback.
 * Resolution helpers chain nativeResolution into parseSize, then aspectResolution or
 * displayAspectLabel. Custom touch presets keep their ids as one newline-separated list under
 * KEY_CUSTOMS and each layout under KEY_LAYOUT plus the id, and the create and delete methods
 * update both places.
 */
package org.rendabex.bo2android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.util.Locale;

/** Shared preferences, theme and display helpers used by the Java + XML UI. */
public final class T6Ui {
    public static final String PREFS = "t6_ui";
    static final int PREFS_MODE = Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS;
    public static final String DEFAULT_THEME = "orange";
    public static final String THEME_ORANGE = "orange";
    public static final String THEME_BLUE = "blue";
    public static final String THEME_RED = "red";

    private T6Ui() {}

    public static boolean debugOverlayEnabled(Context context) {
        // The overlay is switched on by the presence of a file named debug_overlay in the app's
        // internal files directory, not by a preference, and the file's contents are never read.
        return new java.io.File(context.getFilesDir(), "debug_overlay").exists();
    }

    // Theme: one of three palettes.
    public static String theme(Context c) {
        // A missing key reads as null, which normalizeTheme turns into orange.
        return normalizeTheme(getString(c, KEY_THEME, null));
    }

    public static String normalizeTheme(String value) {
        // Only the exact strings "blue" and "red" survive, so null, empty, "orange" or "Blue" all
        // give orange.
        return THEME_BLUE.equals(value) || THEME_RED.equals(value) ? value : THEME_ORANGE;
    }

    // Install the palette into an activity's theme.
    public static void applyTheme(Activity a) {
        final String t = theme(a);
        final int style = THEME_BLUE.equals(t) ? R.style.T6PaletteBlue
            : THEME_RED.equals(t) ? R.style.T6PaletteRed : R.style.T6PaletteOrange;
        // Forcing the style overrides palette attributes already in the activity theme, so colours
        // resolved after this call, as themeColor does, come from the chosen palette.
        a.getTheme().applyStyle(style, true);
    }

    // Resolve a color attribute from the applied palette.
    public static int themeColor(Context c, int attr) {
        TypedValue tv = new TypedValue();
        c.getTheme().resolveAttribute(attr, tv, true);
        // If the attribute is not in the theme, resolveAttribute leaves tv unfilled and this
        // returns its initial data of 0.
        return tv.data;
    }

    public static final String KEY_RESOLUTION = "resolution";
    public static final String NATIVE_RESOLUTION = "native";
    public static final String ASPECT_RESOLUTION = "aspect";
    public static final String[] RESOLUTIONS = {
            "800x600", "960x540", "1024x768", "1280x720", "1366x768", "1600x900", "1920x1080" };

    // What the panel reports as its native mode, e.g. "1600x720". Null when it
    // cannot be determined.
    public static String nativeResolution(Context c) {
        try {
            DisplayManager dm = (DisplayManager)c.getSystemService(Context.DISPLAY_SERVICE);
            Display display = dm.getDisplay(Display.DEFAULT_DISPLAY);
            if (display == null) return null;
            Display.Mode mode = display.getMode();
            // The longer side always comes first, so a panel that reports 1080x2400 in portrait
            // still gives "2400x1080".
            int w = Math.max(mode.getPhysicalWidth(), mode.getPhysicalHeight());
            int h = Math.min(mode.getPhysicalWidth(), mode.getPhysicalHeight());
            return w > 0 && h > 0 ? w + "x" + h : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // The native panel scaled to ASPECT_BASE_HEIGHT, width snapped to a multiple
    // of 8. Null unless the panel is wider than 16:9 and the snapped width fits.
    public static final int ASPECT_BASE_HEIGHT = 720;

    public static int[] aspectResolution(Context c) {
        int[] native_ = parseSize(nativeResolution(c));
        // The test is width/height > 16/9 cross-multiplied in long so the products cannot
        // overflow: 2400x1080 gives 21600 > 17280 and continues, while 1920x1080 gives 17280 <=
        // 17280 and returns null.
        if (native_ == null || native_[0] * 9L <= native_[1] * 16L) return null;
        // Scales the width to a 720-line height and rounds to the nearest multiple of 8: 2400x1080
        // gives 2400*720/1080 = 1600, 1600/8 = 200, so 1600x720, and 2340x1080 gives 1560/8 = 195,
        // so 1560x720.
        int w = Math.round(native_[0] * (float)ASPECT_BASE_HEIGHT / native_[1] / 8f) * 8;
        // The width may not exceed the panel's own width, so the result is never wider than the
        // panel.
        return w > 0 && w <= native_[0] ? new int[]{ w, ASPECT_BASE_HEIGHT } : null;
    }

    // "20:9" from a "2400x1080" panel; null when it cannot be computed.
    public static String displayAspectLabel(Context c) {
        int[] native_ = parseSize(nativeResolution(c));
        if (native_ == null) return null;
        // Round to one decimal through integers; the decimal separator is a comma.
        double ratio = (native_[0] * 9.0) / native_[1];
        long tenths = Math.round(ratio * 10.0);
        String whole = String.valueOf(tenths / 10);
        int frac = (int)(tenths % 10);
        return (frac == 0 ? whole : whole + "," + frac) + ":9";
    }

    static int[] parseSize(String value) {
        if (value == null) return null;
        int x = value.indexOf('x');
        // Rejects strings with no lowercase 'x' and strings that start with it, so the stored
        // words "native" and "aspect" parse to null.
        if (x <= 0) return null;
        try {
            int w = Integer.parseInt(value.substring(0, x));
            int h = Integer.parseInt(value.substring(x + 1));
            // Zero or negative sides, and any non-numeric part, give null rather than an array.
            return w > 0 && h > 0 ? new int[]{ w, h } : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String resolvedResolution(Context c) {
        // An unset key counts as DEFAULT_RESOLUTION, which is returned unchanged by the final
        // branch.
        String value = getString(c, KEY_RESOLUTION, DEFAULT_RESOLUTION);
        if (ASPECT_RESOLUTION.equals(value)) {
            int[] adapted = aspectResolution(c);
            // "aspect" on a panel that is 16:9 or narrower, or that cannot be measured, falls back
            // to 1280x720.
            return adapted != null ? adapted[0] + "x" + adapted[1] : DEFAULT_RESOLUTION;
        }
        // Any stored string other than the two keywords is returned as stored, without parsing.
        if (!NATIVE_RESOLUTION.equals(value)) return value;
        String detected = nativeResolution(c);
        return detected != null ? detected : DEFAULT_RESOLUTION;
    }

    public static final String KEY_SHOW_FPS = "show_fps";
    public static final String KEY_HUD_FPS = "perf_hud_fps";
    public static final String KEY_HUD_RENDER = "perf_hud_render";
    public static final String KEY_HUD_CPU = "perf_hud_cpu";
    public static final String KEY_HUD_GPU = "perf_hud_gpu";
    public static final String KEY_HUD_GPUI = "perf_hud_gpui";
    public static final String KEY_HUD_RAM = "perf_hud_ram";
    public static final String KEY_HUD_MIGRATED = "perf_hud_migrated";
    public static final String KEY_VIBRATION = "vibration";
    public static final String KEY_THEME = "theme";

    public static boolean getBool(Context c, String key, boolean def) {
        return c.getSharedPreferences(PREFS, PREFS_MODE).getBoolean(key, def);
    }

    public static void setBool(Context c, String key, boolean value) {
        c.getSharedPreferences(PREFS, PREFS_MODE).edit().putBoolean(key, value).apply();
    }

    public static String getString(Context c, String key, String def) {
        return c.getSharedPreferences(PREFS, PREFS_MODE).getString(key, def);
    }

    public static int getInt(Context c, String key, int def) {
        // Integers are kept as decimal strings, so a stored value that is not a number gives def
        // instead of throwing.
        try { return Integer.parseInt(getString(c, key, String.valueOf(def))); }
        catch (NumberFormatException e) { return def; }
    }

    /**
     * Writes the decimal string form that getInt parses.
     */
    public static void setInt(Context c, String key, int value) { setString(c, key, String.valueOf(value)); }

    public static void setString(Context c, String key, String value) {
        SharedPreferences sp = c.getSharedPreferences(PREFS, PREFS_MODE);
        sp.edit().putString(key, value).apply();
    }

    // In-app language. BCP-47 tags matching res/values-<tag>/; the chosen locale
    // is applied to the wrapped context.
    public static final String KEY_LANGUAGE = "language";
    public static final String DEFAULT_LANGUAGE = "en-US";

    // Collapse any device locale to one of the shipped translations; everything
    // else (zh, ja, ar, ru, ...) returns null and falls back to English.
    public static String supportedLanguage(String deviceLang) {
        if (deviceLang == null) return null;
        // Only the language part is matched, so pt-PT becomes pt-BR and en-GB becomes en-US; "in"
        // is the older Java code for Indonesian and maps to "id" with "id" itself.
        switch (deviceLang) {
            case "pt": return "pt-BR";
            case "id": case "in": return "id";
            case "en": return "en-US";
            case "es": return "es";
            case "fr": return "fr";
            default: return null;
        }
    }

    public static Context wrapLocale(Context base) {
        String tag = getString(base, KEY_LANGUAGE, DEFAULT_LANGUAGE);
        // The stored word "system" means follow the device's first locale, and an unsupported
        // device language falls back to en-US.
        if ("system".equals(tag)) {
            // Follow the device locale, clamped to the shipped translations.
            Locale top = base.getResources().getConfiguration().getLocales().get(0);
            tag = supportedLanguage(top.getLanguage());
            if (tag == null) tag = DEFAULT_LANGUAGE;
        }
        Locale locale = Locale.forLanguageTag(tag);
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        // RTL scripts need the layout direction mirrored too; for LTR languages
        // this is a no-op.
        config.setLayoutDirection(locale);
        // base is left as it was; only the returned context carries the chosen locale and layout
        // direction.
        return base.createConfigurationContext(config);
    }

    public static final String KEY_TOUCH_MODE = "touch_mode";
    public static final String KEY_TOUCH_SURFACE = "touch_surface";
    public static final String KEY_TOUCH_AIM_DRAG = "touch_aim_drag";
    public static final String KEY_TOUCH_TOGGLE_LEAN = "touch_toggle_lean";
    public static final String KEY_TOUCH_STICK_SPRINT = "touch_stick_sprint";
    public static final String KEY_TOUCH_SPRINT_THRESHOLD = "touch_sprint_threshold";
    public static final String KEY_TOUCH_ADS_FIRE = "touch_ads_fire";
    public static final String KEY_TOUCH_ADS_FIRE_SMART = "touch_ads_fire_smart";
    public static final String KEY_GYRO = "gyro_enabled";
    public static final String KEY_GYRO_MODE = "gyro_mode";
    public static final String KEY_GYRO_SENS = "gyro_sens";
    public static final String KEY_GYRO_SENS_ADS = "gyro_sens_ads";
    public static final String KEY_TOUCH_PROFILE = "touch_profile";

    public static String firstControllerName(Context c) {
        for (int id : android.view.InputDevice.getDeviceIds()) {
            android.view.InputDevice d = android.view.InputDevice.getDevice(id);
            // Virtual devices such as the on-screen or key-injection devices are skipped, and
            // devices are tried in the order of their ids.
            if (d == null || d.isVirtual()) continue;
            int s = d.getSources();
            boolean gamepad = (s & android.view.InputDevice.SOURCE_GAMEPAD) == android.view.InputDevice.SOURCE_GAMEPAD;
            boolean joystick = (s & android.view.InputDevice.SOURCE_JOYSTICK) == android.view.InputDevice.SOURCE_JOYSTICK;
            // Joysticks always count; gamepad buttons alone count only on an
            // external device (API 29+).
            boolean external = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || d.isExternal();
            if (joystick || (gamepad && external)) return d.getName();
        }
        // An empty string, not null, means no controller was found.
        return "";
    }

    // Load the saved layout for a profile, filled out over the defaults.
    public static T6TouchLayout loadTouchLayout(Context c, String profile) {
        if (T6TouchLayout.isCustom(profile)) {
            String json = getString(c, KEY_LAYOUT + profile, null);
            // Custom presets are stored as JSON; a parse failure is logged and then treated like a
            // missing preset.
            if (json != null) try {
                return T6TouchLayout.fromJson(profile, json, true);
            } catch (IllegalArgumentException error) {
                Log.w("t6android", "touch: custom preset " + profile + " unreadable: "
                    + error.getMessage());
            }
            // A missing or unreadable custom preset falls back to the CODM
            // defaults under its own id.
            return T6TouchLayout.defaults("codm").asCustom(profile, "Custom");
        }
        // Built-in profiles read their serialized form, which is null when the layout was never
        // saved or was reset.
        return T6TouchLayout.load(profile, getString(c, KEY_LAYOUT + profile, null));
    }

    public static void saveTouchLayout(Context c, T6TouchLayout layout) {
        // Custom presets are written as JSON and built-ins in the serialized form, matching the
        // two read paths in loadTouchLayout.
        setString(c, KEY_LAYOUT + layout.profile,
            T6TouchLayout.isCustom(layout.profile) ? layout.toJson() : layout.serialize());
    }

    private static final String KEY_CUSTOMS = "touch_customs";

    // Custom presets: a newline-separated id list, each layout stored under the
    // same KEY_LAYOUT+id scheme the built-ins use.
    public static java.util.List<String> customTouchProfiles(Context c) {
        java.util.List<String> ids = new java.util.ArrayList<>();
        // Each line is trimmed and kept only when isCustom accepts it, so blank lines, including
        // one from the trailing newline, are dropped.
        for (String id : getString(c, KEY_CUSTOMS, "").split("\n")) {
            if (T6TouchLayout.isCustom(id.trim())) ids.add(id.trim());
        }
        return ids;
    }

    private static void setCustomTouchProfiles(Context c, java.util.List<String> ids) {
        StringBuilder out = new StringBuilder();
        // Each id is followed by a newline, the separator customTouchProfiles splits on.
        for (String id : ids) out.append(id).append('\n');
        setString(c, KEY_CUSTOMS, out.toString());
    }

    public static String createCustomTouchProfile(Context c, T6TouchLayout base, String name) {
        java.util.List<String> ids = customTouchProfiles(c);
        // Start at count + 1 and take the first free "custom:N" id.
        int seed = ids.size() + 1;
        // Example: with ids [custom:1, custom:3] the search starts at 3, skips the taken custom:3
        // and returns custom:4; an empty list gives custom:1. The loop ends because the list is
        // finite.
        for (int n = seed; true; n++) {
            String id = "custom:" + n;
            if (ids.contains(id)) continue;
            // The layout is saved before its id is added to the list.
            saveTouchLayout(c, base.asCustom(id, name));
            ids.add(id);
            setCustomTouchProfiles(c, ids);
            return id;
        }
    }

    public static void deleteCustomTouchProfile(Context c, String profile) {
        java.util.List<String> ids = customTouchProfiles(c);
        // List.remove(Object) drops only the first matching id and does nothing when the id is
        // absent.
        ids.remove(profile);
        setCustomTouchProfiles(c, ids);
        c.getSharedPreferences(PREFS, PREFS_MODE).edit().remove(KEY_LAYOUT + profile).apply();
        // If the deleted preset was the selected one, the selection moves back to the codm
        // built-in.
        if (profile.equals(getString(c, KEY_TOUCH_PROFILE, "")))
            setString(c, KEY_TOUCH_PROFILE, "codm");
    }

    public static void setTouchProfile(Context c, String profile) { setString(c, KEY_TOUCH_PROFILE, profile); }

    private static final String KEY_LAYOUT = "touch_layout_";

    public static void resetTouchLayout(Context c, String profile) {
        // With the key gone, loadTouchLayout returns the profile's defaults, and a custom id gets
        // the codm defaults under that id.
        c.getSharedPreferences(PREFS, PREFS_MODE).edit().remove(KEY_LAYOUT + profile).apply();
    }

    // Which touch layout the engine displays.
    public static String touchProfile(Context c) {
        String profile = getString(c, KEY_TOUCH_PROFILE, "codm");
        // A custom preset is a target only while it exists.
        if (T6TouchLayout.isCustom(profile) && customTouchProfiles(c).contains(profile))
            return profile;
        // Any other stored value, including an unset key, selects the codm layout.
        return "x360".equals(profile) ? "x360" : "codm";
    }

    public static final String DEFAULT_RESOLUTION = "1280x720";

    public static final String KEY_WIFI_LOW_LATENCY = "wifi_low_latency";

    // The direct engine launch is always enabled.
    public static boolean engineLaunchEnabled(Context ignored) { return true; }

    public static final String DISCORD_URL = "https://community.example/invite";
    public static final String OFFICIAL_APK_URL = "https://downloads.example/releases";

    // Full-screen immersive mode with sticky hide; also keeps the screen on.
    public static void applyImmersive(Activity activity) {
        if (activity == null) return;
        Window window = activity.getWindow();
        // Keeps the display awake while this activity's window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Content is drawn behind the system bars; a swipe brings the hidden bars back briefly
            // without ending full-screen mode.
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            // Older releases use the system UI visibility flags, where IMMERSIVE_STICKY gives the
            // same swipe-to-peek behaviour.
            activity.getWindow().getDecorView().setSystemUiVisibility(
                android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                    | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * The activity that T6UpdatedReceiver starts when it reopens the app after a package update.
     */
    public static final Class<?> LAUNCHER = LauncherV2Activity.class;
}

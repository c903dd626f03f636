/*
 * Builds and drives the launcher's full-screen options overlay: a side list of six sections, a
 * content panel whose body is rebuilt for the current page, and a right strip that closes the menu
 * when tapped. showSection records the page, highlights the matching side item, resizes the
 * content panel and calls render. render drops the previous page's theme listeners, clears the
 * body and hands off to one renderX method. That method reads and writes preferences and files
 * through the T6 helper classes, then calls render again after each change. Background threads
 * (compressor scan, device info, kennel check and install, driver import) post results back
 * through runOnUiThread and mostly re-render only while their page is still shown. The activity
 * forwards back presses, resume, activity results and gamepad events into this class.
 */
package org.rendabex.bo2android;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Side-menu options overlay for the v2 launcher.
 *
 * Layout (landscape):
 *   - Side menu panel with the section list and the mode line at the top.
 *   - Content panel with a header (back + title + subtitle) and a scrolling
 *     body; wide pages render as two-column sub-card grids.
 *   - An empty strip on the right (tap to close the menu), hidden on wide pages.
 *   - Header back button visible only in sub-pages (env, layout/touch).
 */
final class V2Options {

    /**
     * The host activity, used for everything outside this class: the theme registry, the text-view
     * factory, the launch config, opening and closing the menu, and starting activities.
     */
    private final LauncherV2Activity a;
    /**
     * Density scale copied from the activity at construction. The dp(float) helper multiplies by
     * it to turn layout sizes into pixels.
     */
    private final float dp;

    /**
     * contentHolder is the offset wrapper around the content panel, and showSection changes its
     * row weight. onBack uses contentHolder.isShown() to decide whether the menu is visible. rest
     * is the empty right strip, hidden on wide pages.
     */
    private View contentHolder, rest;
    /**
     * modeLine stays null until buildSideMenu runs, which is why refreshModeLine checks for null.
     * The three header views are written by render and header() on every page change.
     */
    private TextView modeLine, headerBack, headerTitle, headerSub;
    /**
     * content is the vertical body that every renderX method and columns() append to. render
     * empties it before each page is built.
     */
    private LinearLayout content;
    /**
     * The scroll view around content. showSection scrolls it back to the top after each render.
     */
    private ScrollView scroll;
    /** The accent listeners of the page on show; render drops them with the page's views. */
    private List<V2Theme.Listener> pageListeners = new ArrayList<>();
    /**
     * Both arrays are indexed by the SEC_ constants 0 to 5 and are filled only by buildSideMenu.
     * showSection dereferences every slot, so buildMenuLayer must run before the first
     * showSection.
     */
    private final LinearLayout[] items = new LinearLayout[SECTION_COUNT];
    private final V2Chamfer[] itemFrames = new V2Chamfer[SECTION_COUNT];
    private static final String TAG = "t6android";

    /**
     * Package-visible link targets. renderAbout uses both constants.
     */
    static final String GITHUB_SWITCH_URL = "https://switch-port.example/";
    static final String YOUTUBE_URL = "https://video-channel.example/";

    // ---- sections ----
    static final int SECTION_COUNT = 6;
    /**
     * Section ids 0 to 5 double as indices into items, itemFrames and the string and icon arrays
     * in buildSideMenu, so their order must match those arrays. The sub-pages use 10 and 11,
     * outside that range, and parentOf maps them back to a side item.
     */
    static final int SEC_GRAPHICS = 0, SEC_SETTINGS = 1, SEC_CONTROLS = 2,
                     SEC_LANGUAGE = 3, SEC_ABOUT = 4, SEC_COMPRESSOR = 5,
                     PAGE_ENV = 10, PAGE_LAYOUT = 11;
    /**
     * Current page id. It starts on graphics and is changed only by showSection. Background
     * callbacks compare against it before re-rendering.
     */
    private int page = SEC_GRAPHICS;

    /**
     * Pages drawn as two-column card grids. For these, showSection gives the content panel weight
     * 75 and hides the right strip. For example, SEC_SETTINGS returns false, so its content keeps
     * weight 50 and the strip stays.
     */
    private static boolean wide(int page) {
        return page == SEC_GRAPHICS
            || page == PAGE_ENV || page == PAGE_LAYOUT
            || page == SEC_COMPRESSOR;
    }

    /**
     * Maps a sub-page to the side item it belongs to: env to graphics, layout to controls. Every
     * other id maps to itself, for example parentOf(PAGE_LAYOUT) gives SEC_CONTROLS and
     * parentOf(SEC_ABOUT) gives SEC_ABOUT.
     */
    private static int parentOf(int page) {
        return page == PAGE_ENV ? SEC_GRAPHICS : page == PAGE_LAYOUT ? SEC_CONTROLS : page;
    }

    /**
     * Preference key for whether the sprint-limit slider is active. renderControls derives its
     * default from the stored threshold.
     */
    static final String KEY_SPRINT_LIMIT_ON = "v2_sprint_limit_on";

    static final String KEY_PERF_MODE = "perf_mode";

    // ---- env page (working copies; persisted only on save) ----
    private final List<T6EnvVars.Var> envEdit = new ArrayList<>();
    /**
     * envSaved is the list as last loaded from or written to disk. envEdit holds copies made with
     * v.copy(), so typing into a row never changes envSaved until saveEnv replaces it.
     */
    private List<T6EnvVars.Var> envSaved = new ArrayList<>();
    /**
     * When false, the next renderEnv reloads both lists from disk. Choosing discard in
     * confirmLeaveEnv clears it, so the edits are thrown away on the next visit.
     */
    private boolean envLoaded;

    // ---- controls: gamepad test (live listeners, see onPadKey/onPadMotion) ----
    private TextView padTestLog;
    /**
     * Names of pad keys currently held, in the order they were pressed. A LinkedHashSet keeps that
     * order and ignores repeated down events for the same key.
     */
    private final LinkedHashSet<String> held = new LinkedHashSet<>();
    /**
     * Last formatted axis readout. It stays empty until the first motion event, and updatePadTest
     * shows the hint while it is empty.
     */
    private String axes = "";

    /**
     * Stored values for the gyro mode preference. Their positions match modeNames in
     * renderControls.
     */
    private static final String[] GYRO_MODES = {"always", "aim", "noaim"};
    /**
     * Gyro sensitivities stored as tenths. chooseGyroSens shows 2 as "0.2x" and 30 as "3.0x" and
     * writes the integer itself to preferences.
     */
    private static final int[] GYRO_SENS_X10 = {2, 4, 6, 8, 10, 12, 15, 20, 25, 30};

    // ---- activity request codes ----
    private static final int REQUEST_PICK_TREE = 31281;
    /**
     * Request codes handed to startInternalForResult and requestPermissions. onActivityResult
     * dispatches on them, so each must stay distinct from the others and from codes the activity
     * uses.
     */
    private static final int REQUEST_PERMISSIONS = 31282;
    private static final int REQUEST_DRIVER_IMPORT = 31283;

    /**
     * kennelStatus writes install progress through this field. refreshKennel instead keeps its own
     * local copy, checked with isAttachedToWindow.
     */
    private TextView kennelValue;          // live entry in Settings, nulled on re-render
    /**
     * Written by the install thread and read on the UI thread, hence volatile. While set,
     * kennelCheckAndInstall returns at once and refreshKennel leaves the text alone.
     */
    private volatile boolean kennelBusy;   // set while an install runs

    /**
     * Read once by a background thread in renderSettings and reused on later renders; it is never
     * cleared.
     */
    private T6DeviceInfo.Info deviceInfo;  // CPU/GPU/RAM/Vulkan, null = not read yet

    /** Performance level chooser: one equal cell per T6PerfLevel label,
     *  the active one glows. */
    private LinearLayout perfLevelChooser() {
        final LinearLayout row = new LinearLayout(a);
        row.setPadding(0, (int) (10 * dp), 0, 0);
        final int n = T6PerfLevel.LABELS.length;
        final TextView[] b = new TextView[n];
        final V2Chamfer[] f = new V2Chamfer[n];
        // Repaints every cell from the stored level rather than from the click, so only the level
        // T6PerfLevel.get reports glows. Example: after clicking cell 2, cells 0, 1 and 3 drop to
        // 0.3 stroke alpha and dim text.
        final Runnable paint = () -> {
            final int cur = T6PerfLevel.get(a);
            for (int i = 0; i < n; i++) {
                f[i].setStrokeAlpha(i == cur ? 1f : .3f);
                f[i].setGlowing(i == cur);
                b[i].setTextColor(i == cur ? 0xFFFFFFFF : V2Theme.TEXT_DIM);
            }
        };
        for (int i = 0; i < n; i++) {
            final int level = i;
            b[i] = new TextView(a);
            b[i].setText(T6PerfLevel.LABELS[i]);
            b[i].setGravity(Gravity.CENTER);
            b[i].setTextSize(12f);
            b[i].setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            b[i].setPadding(0, (int) (10 * dp), 0, (int) (10 * dp));
            b[i].setClickable(true);
            // Stores the level first, then repaints, so the glow always follows the persisted
            // value.
            b[i].setOnClickListener(v -> {
                T6PerfLevel.set(a, level);
                paint.run();
            });
            // Registered with the theme so accent changes recolor the frame. The same frame object
            // becomes the cell background.
            f[i] = new V2Chamfer(dp, V2Chamfer.BOTTOM_RIGHT, 7f, V2Theme.ROW_SELECTED, false);
            a.theme.register(f[i]);
            b[i].setBackground(f[i]);
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            // Equal weights split the row evenly. A left margin only from the second cell on keeps
            // the outer edges flush.
            if (i > 0) lp.leftMargin = (int) (6 * dp);
            row.addView(b[i], lp);
        }
        // Initial paint, before the row is attached, so the current level shows on first display.
        paint.run();
        return row;
    }

    // ---- construction ----

    V2Options(LauncherV2Activity activity) {
        // Only keeps references here. Views are created later by buildMenuLayer, which the
        // activity must call before showSection.
        a = activity;
        dp = activity.dp;
    }

    /**
     * Truncates toward zero. For example, dp(1.5f) gives 3 px at density 2.0 but 2 px at density
     * 1.5 (2.25 truncated).
     */
    private int dp(float v) { return (int) (v * dp); }

    /**
     * Stacks three children in the frame: the accent-tinted background image, a semi-transparent
     * black dim layer, and the row of panels. It stores contentHolder and rest for showSection.
     */
    FrameLayout buildMenuLayer() {
        final FrameLayout layer = new FrameLayout(a);

        ImageView background = new ImageView(a);
        background.setImageResource(R.drawable.v2_background);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Re-tints the background with a glow filter each time the theme reports a new accent
        // color.
        a.theme.register(c -> background.setColorFilter(V2Theme.glowFilter(c)));
        layer.addView(background, new FrameLayout.LayoutParams(-1, -1));

        final View dim = new View(a);
        dim.setBackgroundColor(0x99000000);
        layer.addView(dim, new FrameLayout.LayoutParams(-1, -1));

        final LinearLayout panelRow = new LinearLayout(a);
        panelRow.setPadding(dp(12), dp(12), dp(12), dp(12));
        // Row weights are side menu 25, content 50, strip 25. On wide pages showSection raises the
        // content to 75 and hides the strip, so the row still sums to 100.
        panelRow.addView(buildSideMenu(), new LinearLayout.LayoutParams(0, -1, 25));

        contentHolder = buildContentPanel();
        panelRow.addView(contentHolder, new LinearLayout.LayoutParams(0, -1, 50));

        // The strip has no content. It exists only as a tap target outside the panels.
        rest = new View(a);
        rest.setOnClickListener(v -> a.closeMenu()); // outside (the right strip): tap to close
        panelRow.addView(rest, new LinearLayout.LayoutParams(0, -1, 25));

        layer.addView(panelRow, new FrameLayout.LayoutParams(-1, -1));
        // Makes the whole layer consume touches, so taps on the dimmed area do not reach views
        // underneath.
        layer.setClickable(true);
        return layer;
    }

    // ---- side menu ----

    private View buildSideMenu() {
        // Builds the side panel: a title row with the hamburger bars, the mode line, an accent
        // rule, then a scrolling list of one item per section. It fills items, itemFrames and
        // modeLine.
        final LinearLayout panel = new LinearLayout(a);
        panel.setOrientation(LinearLayout.VERTICAL);
        final V2Chamfer panelFrame = new V2Chamfer(dp, 13, 14f, V2Theme.PANEL, false);
        a.theme.register(panelFrame);
        panel.setBackground(panelFrame);
        final LinearLayout top = new LinearLayout(a);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(16), 0, dp(16), 0);
        // Hamburger: three accent-colored bars, 22dp wide.
        final LinearLayout ham = new LinearLayout(a);
        ham.setOrientation(LinearLayout.VERTICAL);
        // Three 3dp bars with 4dp gaps between them, each recolored by the theme. The first bar
        // has no top margin.
        for (int i = 0; i < 3; i++) {
            final View bar = new View(a);
            a.theme.register(bar::setBackgroundColor);
            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(22), dp(3));
            lp.setMargins(0, i == 0 ? 0 : dp(4), 0, 0);
            ham.addView(bar, lp);
        }
        top.addView(ham);
        final TextView title = a.text(a.getString(R.string.v2_menu).toUpperCase(), 20, true, 0xFFFFFFFF);
        title.setPadding(dp(12), 0, 0, 0);
        top.addView(title);
        // The whole title row, not just the bars, closes the menu.
        top.setOnClickListener(v -> a.closeMenu());
        panel.addView(top, new LinearLayout.LayoutParams(-1, dp(50)));
        modeLine = a.text("", 11, true, 0xFFFFFFFF);
        modeLine.setLetterSpacing(.14f);
        modeLine.setPadding(dp(18), 0, dp(12), dp(6));
        a.theme.register(modeLine::setTextColor);
        panel.addView(modeLine);

        final View rule = new View(a);
        a.theme.register(c -> rule.setBackgroundColor(V2Theme.withAlpha(c, 200)));
        panel.addView(rule, new LinearLayout.LayoutParams(-1, dp(1.5f)));

        // Three parallel arrays in SEC_ order (graphics, settings, controls, language, about,
        // compressor). Each must hold SECTION_COUNT entries, or the item arrays overflow or keep
        // null slots.
        final int[] sec = {R.string.v2_sec_graphics, R.string.v2_sec_settings, R.string.v2_sec_controls,
                           R.string.v2_sec_language, R.string.v2_sec_about, R.string.v2_sec_compressor};
        final int[] subRes = {R.string.v2_sec_graphics_sub, R.string.v2_sec_settings_sub, R.string.v2_sec_controls_sub,
                              R.string.v2_sec_language_sub, R.string.v2_sec_about_sub, R.string.v2_sec_compressor_sub};
        final int[] iconRes = {R.drawable.v2_ic_graphics, R.drawable.v2_ic_settings, R.drawable.v2_ic_controls,
                               R.drawable.v2_ic_language, R.drawable.v2_ic_about, R.drawable.v2_ic_servers};
        final ScrollView sc = new ScrollView(a);
        final LinearLayout list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < sec.length; i++) {
            final int idx = i;
            final LinearLayout item = new LinearLayout(a);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(dp(12), dp(8), dp(8), dp(8));
            // Item frames start fully drawn. showSection then sets their stroke and fill alpha so
            // only the highlighted item shows a frame.
            final V2Chamfer itemFrame = new V2Chamfer(dp, 0, 0f, V2Theme.ROW_SELECTED, false);
            a.theme.register(itemFrame);
            item.setBackground(itemFrame);
            itemFrames[i] = itemFrame;
            // Section glyph: drawable with a white icon filter.
            final ImageView ic = new ImageView(a);
            ic.setImageResource(iconRes[i]);
            ic.setColorFilter(V2Theme.iconFilter(0xFFFFFFFF));
            item.addView(ic, new LinearLayout.LayoutParams(dp(30), dp(30)));

            final LinearLayout txt = new LinearLayout(a);
            txt.setOrientation(LinearLayout.VERTICAL);
            txt.setPadding(dp(12), 0, 0, 0);
            txt.addView(a.text(a.getString(sec[i]), 17, true, 0xFFFFFFFF));
            final TextView sub = a.text(a.getString(subRes[i]), 12, false, V2Theme.TEXT_DIM);
            sub.setPadding(0, dp(2), 0, 0);
            txt.addView(sub);
            item.addView(txt, new LinearLayout.LayoutParams(0, -2, 1));
            // Selection goes through the activity's openMenu rather than showSection directly, so
            // the activity controls how sections open.
            item.setOnClickListener(v -> a.openMenu(idx));
            items[i] = item;
            list.addView(item, new LinearLayout.LayoutParams(-1, dp(58)));
        }
        sc.addView(list);
        // Zero height with weight 1 gives the list whatever height is left below the title row,
        // mode line and rule.
        panel.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
        return panel;
    }

    // ---- content panel ----

    private View buildContentPanel() {
        // Builds the content panel: a header with the back arrow, title, subtitle and an accent
        // dash, then a divider, then the scrolling body. It stores headerBack, headerTitle,
        // headerSub, scroll and content for render.
        final LinearLayout cp = new LinearLayout(a);
        cp.setOrientation(LinearLayout.VERTICAL);
        final V2Chamfer cpFrame = new V2Chamfer(dp, 14, 14f, V2Theme.PANEL_SOLID, false);
        a.theme.register(cpFrame);
        cp.setBackground(cpFrame);
        final LinearLayout header = new LinearLayout(a);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(18), dp(12), dp(22), dp(10));
        // Clicking the back arrow returns to the parent section (env -> graphics,
        // layout -> controls) without closing the side menu.
        headerBack = a.text("‹", 30, true, 0xFFFFFFFF);
        a.theme.register(headerBack::setTextColor);
        headerBack.setPadding(0, 0, dp(12), dp(4));
        // Goes through onBack, so the arrow follows the same sub-page rule as the system back key.
        headerBack.setOnClickListener(v -> onBack());
        header.addView(headerBack);

        final LinearLayout tcol = new LinearLayout(a);
        tcol.setOrientation(LinearLayout.VERTICAL);
        headerTitle = a.text("", 24, true, 0xFFFFFFFF);
        tcol.addView(headerTitle);
        headerSub = a.text("", 11, false, V2Theme.TEXT_DIM);
        headerSub.setLetterSpacing(.05f);
        headerSub.setPadding(0, dp(3), 0, 0);
        tcol.addView(headerSub);
        header.addView(tcol, new LinearLayout.LayoutParams(0, -2, 1));
        final View dash = new View(a);
        a.theme.register(dash::setBackgroundColor);
        header.addView(dash, new LinearLayout.LayoutParams(dp(60), dp(3)));
        cp.addView(header);

        final View divider = new View(a);
        a.theme.register(c -> divider.setBackgroundColor(V2Theme.withAlpha(c, 150)));
        cp.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));

        // content sits inside scroll and is the only child that render clears. The header stays in
        // place.
        scroll = new ScrollView(a);
        content = new LinearLayout(a);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(14), dp(8), dp(14), dp(14));
        scroll.addView(content);
        // Zero height with weight 1 lets the scroll view fill the panel below the header and
        // divider.
        cp.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // Content offset 10dp from the side menu.
        final FrameLayout offsetter = new FrameLayout(a);
        // The wrapper returned here is what becomes contentHolder, so showSection's weight changes
        // apply to it.
        offsetter.setPadding(dp(10), 0, 0, 0);
        offsetter.addView(cp);
        return offsetter;
    }

    // ---- navigation ----

    private static boolean fromPad(int source) {
        // A source counts as a pad when all bits of either class constant are present. Masking is
        // needed because one source value can combine several class bits, for example a controller
        // that is both joystick and gamepad.
        return (source & android.view.InputDevice.SOURCE_JOYSTICK)
                == android.view.InputDevice.SOURCE_JOYSTICK
            || (source & android.view.InputDevice.SOURCE_GAMEPAD)
                == android.view.InputDevice.SOURCE_GAMEPAD;
    }

    void showSection(int index) {
        // Leaving the env page with unsaved edits opens a save/discard/stay dialog that retries
        // this same call. Discard clears envLoaded, and a successful save makes the edits match,
        // so envSameAsSaved is true on the retry and the dialog does not reappear. Choosing stay
        // returns without changing the page.
        if (page == PAGE_ENV && index != PAGE_ENV && !envSameAsSaved()) {
            confirmLeaveEnv(() -> showSection(index));
            return;
        }
        page = index;
        final int side = parentOf(index); // sub-pages keep their parent highlighted
        for (int i = 0; i < items.length; i++) {
            final boolean on = (i == side);
            // Unselected items get zero stroke and fill alpha, so only the current item shows a
            // frame. Sub-pages highlight their parent through side.
            itemFrames[i].setStrokeAlpha(on ? 1f : 0f);
            itemFrames[i].setAlpha(on ? 255 : 0);
            items[i].setAlpha(on ? 1f : .85f);
            items[i].invalidate();
        }
        refreshModeLine();
        final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)
            contentHolder.getLayoutParams();
        // Mutates the existing layout params and sets them back, which makes the row lay itself
        // out again with the new weight.
        lp.weight = wide(index) ? 75 : 50;
        contentHolder.setLayoutParams(lp);
        rest.setVisibility(wide(index) ? View.GONE : View.VISIBLE);
        // Renders first, then scrolls to the top, so a new page never opens at the previous page's
        // scroll position.
        render();
        scroll.scrollTo(0, 0);
    }

    /**
     * Shows the current mode uppercased. An empty mode shows the "none" string, and "sp" gets a
     * coming-soon suffix: its name plus " · " plus that string, all uppercased.
     */
    private void refreshModeLine() {
        if (modeLine == null) return;
        final String m = a.currentMode();
        modeLine.setText((m.isEmpty() ? s(R.string.v2_mode_none)
            : ("sp".equals(m) ? a.modeName(m) + " · " + s(R.string.v2_coming_soon)
                              : a.modeName(m))).toUpperCase());
    }

    boolean onBack() {
        // Sub-pages (env, layout/touch editor) return to their parent section
        // inside the menu instead of closing the whole panel, while the menu shows.
        if ((page == PAGE_ENV || page == PAGE_LAYOUT) && contentHolder != null && contentHolder.isShown()) {
            // isShown is false whenever any ancestor is hidden, so these branches fire only while
            // the menu layer is on screen.
            showSection(parentOf(page));
            return true;
        }
        // The side menu is showing: consume the back press and close it.
        if (contentHolder != null && contentHolder.isShown()) {
            a.closeMenu();
            return true;
        }
        // The menu is closed: let the caller handle the back press.
        return false;
    }

    /**
     * Rebuilds the page on resume so values changed elsewhere show up. The env page is left as it
     * is, and nothing happens before buildMenuLayer has created content.
     */
    void onResume() {
        if (content != null && page != PAGE_ENV) render();
    }

    // ---- rendering ----

    private void render() {
        // Order matters: first the previous page's theme listeners are dropped, then the registry
        // size is noted, then the page is built. since(registered) then returns exactly the
        // listeners this page added. Listeners from buildMenuLayer were registered before any page
        // and are never dropped.
        a.theme.unregister(pageListeners);
        final int registered = a.theme.registered();
        // Removing the views does not remove their theme listeners, which is why the unregister
        // call above comes first.
        content.removeAllViews();
        kennelValue = null; // stale references must never be mutated
        // The back arrow appears only on the two sub-pages. On a top-level section the menu itself
        // is the way back.
        headerBack.setVisibility(page == PAGE_ENV || page == PAGE_LAYOUT ? View.VISIBLE : View.GONE);
        switch (page) {
            case SEC_GRAPHICS: header(R.string.v2_sec_graphics, R.string.v2_hdr_graphics);
                renderGraphics(); break;
            case SEC_SETTINGS: header(R.string.v2_sec_settings, R.string.v2_hdr_settings);
                renderSettings(); break;
            case SEC_CONTROLS: header(R.string.v2_sec_controls, R.string.v2_hdr_controls);
                renderControls(); break;
            case SEC_LANGUAGE: header(R.string.v2_sec_language, R.string.v2_hdr_language);
                renderLanguage(); break;
            case SEC_COMPRESSOR: header(R.string.v2_sec_compressor, R.string.v2_hdr_compressor);
                renderCompressor(); break;
            case PAGE_ENV: header(R.string.v2_env_title, R.string.v2_hdr_env);
                renderEnv(); break;
            case PAGE_LAYOUT: header(R.string.v2_layout_title, R.string.v2_hdr_layout);
                renderLayout(); break;
            // The default branch covers SEC_ABOUT and any id not listed above.
            default: header(R.string.v2_sec_about, R.string.v2_hdr_about);
                renderAbout(); break;
        }
        // Must run after the page has finished registering. Listeners added later, such as from
        // dialogs, are not part of this list.
        pageListeners = a.theme.since(registered);
    }

    /**
     * Both header lines are shown uppercased, whatever case the string resources use.
     */
    private void header(int title, int sub) {
        headerTitle.setText(s(title).toUpperCase());
        headerSub.setText(s(sub).toUpperCase());
    }

    /**
     * Shorthand for resource strings with format arguments. A call with no args returns the plain
     * string.
     */
    private String s(int id, Object... args) {
        return a.getString(id, args);
    }

    /**
     * Linear search with equals. Returns -1 when absent; callers either test for below zero or
     * clamp with Math.max(0, ...).
     */
    private static int find(String[] values, String value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) return i;
        }
        return -1;
    }

    // ---- row builders ----

    private static void pressFeedback(View v) {
        // Fades to 60% alpha in 60 ms on touch down and back in 120 ms on up or cancel. Returning
        // false leaves the event to the click listener, and disabled views get no fade.
        v.setOnTouchListener((view, ev) -> {
            if (!view.isEnabled()) return false;
            if (ev.getAction() == MotionEvent.ACTION_DOWN) view.animate().alpha(.6f).setDuration(60).start();
            else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) view.animate().alpha(1f).setDuration(120).start();
            return false;
        });
    }

    /**
     * Creates a framed row, adds it to parent with a 6dp top margin, and returns it for the caller
     * to fill. Disabled rows are drawn at 0.42 alpha with a weaker stroke. Click handling is left
     * to the caller.
     */
    private LinearLayout rowShell(LinearLayout parent, boolean enabled) {
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(14), dp(10), dp(12), dp(10));
        row.setMinimumHeight(dp(52));
        V2Chamfer rowFrame = new V2Chamfer(dp, 10, 8f, V2Theme.ROW, false);
        a.theme.register(rowFrame);
        rowFrame.setStrokeAlpha(enabled ? .45f : .15f);
        row.setBackground(rowFrame);
        row.setAlpha(enabled ? 1f : .42f);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.setMargins(0, dp(6), 0, 0);
        parent.addView(row, p);
        return row;
    }

    /**
     * Adds a title and an optional dim value line. With a null value no value view is made and
     * null is returned. An empty value still creates the view, hidden, so callers can fill it in
     * later; nav relies on this.
     */
    private TextView texts(LinearLayout row, String title, String value) {
        LinearLayout txt = new LinearLayout(a);
        txt.setOrientation(LinearLayout.VERTICAL);
        txt.addView(a.text(title, 16, true, 0xFFFFFFFF));
        TextView valueView = null;
        if (value != null) {
            valueView = a.text(value, 12, false, V2Theme.TEXT_DIM);
            valueView.setPadding(0, dp(3), 0, 0);
            // Hidden rather than omitted, so a later setText has somewhere to go. Callers that
            // fill it in later must also make it visible.
            if (value.isEmpty()) valueView.setVisibility(View.GONE);
            txt.addView(valueView);
        }
        row.addView(txt, new LinearLayout.LayoutParams(0, -2, 1));
        return valueView;
    }

    /**
     * Because a null value is passed on as "", nav always returns a value view. renderSettings
     * keeps that view as kennelValue. Without an action, or when disabled, the row is set disabled
     * and gets no press feedback.
     */
    private TextView nav(LinearLayout parent, String title, String value, boolean enabled, Runnable action) {
        LinearLayout row = rowShell(parent, enabled);
        TextView v = texts(row, title, value == null ? "" : value);
        TextView arrow = a.text("›", 26, true, 0xFFFFFFFF);
        a.theme.register(arrow::setTextColor);
        row.addView(arrow);
        if (enabled && action != null) {
            row.setOnClickListener(x -> action.run());
            pressFeedback(row);
        } else row.setEnabled(false);
        return v;
    }

    /**
     * The title row and the switch both lead to the same action. A row click toggles the switch,
     * which fires the checked listener. When disabled, both the switch and the row ignore input.
     */
    private Switch toggle(LinearLayout parent, String title, String desc, boolean def, boolean enabled, Consumer<Boolean> action) {
        LinearLayout row = rowShell(parent, enabled);
        texts(row, title, desc == null ? "" : desc);
        Switch sw = themedSwitch(def, enabled);
        sw.setOnCheckedChangeListener((b, c) -> action.accept(c));
        row.addView(sw);
        if (enabled) {
            // Toggling through the switch, rather than calling action directly, keeps the switch
            // state and the stored value in step.
            row.setOnClickListener(x -> sw.toggle());
            pressFeedback(row);
        }
        return sw;
    }

    /**
     * The first matching state set wins. Checked uses the accent color, and the empty set catches
     * unchecked, which uses fixed neutral colors. The tints are rebuilt whenever the accent
     * changes.
     */
    private Switch themedSwitch(boolean def, boolean enabled) {
        Switch sw = new Switch(a);
        sw.setChecked(def); sw.setEnabled(enabled);
        a.theme.register(c -> {
            sw.setThumbTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}}, new int[]{c, 0xFF8796A6}));
            sw.setTrackTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}}, new int[]{V2Theme.withAlpha(c, 120), 0x55607080}));
        });
        return sw;
    }

    /**
     * Accent-colored uppercase section caption with extra space above it, used between groups of
     * rows.
     */
    private void label(LinearLayout parent, String text) {
        TextView t = a.text(text.toUpperCase(), 12, true, 0xFFFFFFFF);
        a.theme.register(t::setTextColor);
        t.setLetterSpacing(.12f);
        t.setPadding(dp(4), dp(14), 0, dp(2));
        parent.addView(t);
    }

    /**
     * Key and value on one line in a 2:3 width split, with the value right-aligned. It is not
     * clickable.
     */
    private void info(LinearLayout parent, String key, String value) {
        LinearLayout row = new LinearLayout(a);
        row.setPadding(dp(14), dp(6), dp(12), dp(6));
        row.addView(a.text(key, 14, true, 0xFFFFFFFF), new LinearLayout.LayoutParams(0, -2, 2));
        TextView v = a.text(value, 14, false, 0xFFDDE3EA);
        v.setGravity(Gravity.END);
        row.addView(v, new LinearLayout.LayoutParams(0, -2, 3));
        parent.addView(row);
    }

    /**
     * Returns the view so callers can update it in place; the compressor keeps its status and
     * current-file lines this way.
     */
    private TextView paragraph(LinearLayout parent, String text, int color, float sp) {
        TextView t = a.text(text, sp, false, color);
        t.setLineSpacing(0, 1.15f);
        t.setPadding(dp(6), dp(6), dp(6), dp(4));
        parent.addView(t);
        return t;
    }

    /** Two side-by-side columns inside the scrolling content. */
    private LinearLayout[] columns() {
        LinearLayout row = new LinearLayout(a);
        LinearLayout left = new LinearLayout(a);
        left.setOrientation(LinearLayout.VERTICAL);
        LinearLayout right = new LinearLayout(a);
        right.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 on both sides makes the columns share the width equally,
        // whatever their content.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        lp.setMargins(0, 0, dp(6), 0);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(0, -2, 1);
        rp.setMargins(dp(6), 0, 0, 0);
        row.addView(left, lp);
        row.addView(right, rp);
        content.addView(row);
        return new LinearLayout[]{left, right};
    }

    /** Titled sub-card; the optional value line takes the accent color. */
    private LinearLayout card(LinearLayout parent, String title, String value, boolean enabled) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        V2Chamfer f = new V2Chamfer(dp, 10, 10f, V2Theme.ROW, false);
        a.theme.register(f);
        f.setStrokeAlpha(enabled ? .6f : .2f);
        box.setBackground(f);
        box.setPadding(dp(14), dp(10), dp(14), dp(12));
        box.setAlpha(enabled ? 1f : .5f);
        TextView t = a.text(title.toUpperCase(), 13, true, 0xFFFFFFFF);
        t.setLetterSpacing(.08f);
        box.addView(t);
        // Null or empty values leave out the accent line completely.
        if (value != null && !value.isEmpty()) {
            TextView v = a.text(value, 13, true, 0xFFFFFFFF);
            a.theme.register(v::setTextColor);
            v.setPadding(0, dp(3), 0, dp(2));
            box.addView(v);
        }
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.setMargins(0, dp(10), 0, 0);
        parent.addView(box, p);
        return box;
    }

    /** Rectangular option pill; selected gets the settings accent. */
    private TextView chip(String text, boolean selected, boolean enabled, Runnable action) {
        TextView t = a.text(text, 13, true, 0xFFFFFFFF);
        t.setGravity(Gravity.CENTER);
        t.setMaxLines(2); // labels wrap instead of truncating
        // Labels with "\n" (e.g. "Lossless\n8,6 GB") are summary cells, not long
        // names: keep them intact so the description stays next to the option.
        t.setEllipsize(null);
        t.setPadding(dp(6), dp(8), dp(6), dp(8));
        // Shrinks text from 13sp down to 9sp in 1sp steps to fit the chip, which matters in the
        // narrow cells of three-per-row grids.
        t.setAutoSizeTextTypeUniformWithConfiguration(9, 13, 1, TypedValue.COMPLEX_UNIT_SP);
        // The selected fill marks the active option. Unselected chips use a fixed translucent dark
        // fill with a weaker stroke.
        V2Chamfer f = new V2Chamfer(dp, 10, 6f, selected ? V2Theme.ROW_SELECTED : 0x40101820, false);
        a.theme.register(f);
        f.setStrokeAlpha(selected ? 1f : .3f);
        t.setBackground(f);
        t.setAlpha(enabled ? 1f : .45f);
        t.setEnabled(enabled);
        // Disabled chips and chips with a null action get no listener, so they are display-only.
        // renderGraphics uses that for a custom DXVK entry.
        if (enabled && action != null) {
            t.setOnClickListener(v -> action.run());
            pressFeedback(t);
        }
        return t;
    }

    /** Lays chips out perRow per row. */
    private void chipRows(LinearLayout parent, List<TextView> chips, int perRow) {
        LinearLayout row = null;
        for (int i = 0; i < chips.size(); i++) {
            if (i % perRow == 0) {
                row = new LinearLayout(a);
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
                rp.setMargins(0, dp(6), 0, 0);
                parent.addView(row, rp);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            lp.setMargins(i % perRow == 0 ? 0 : dp(6), 0, 0, 0);
            row.addView(chips.get(i), lp);
        }
        // Pad the last row with spacers so its chips keep the same width.
        if (row != null) for (int i = chips.size() % perRow; i != 0 && i < perRow; i++) {
            // Adds weighted empty slots after the last chip. With 5 chips and perRow 3, i starts
            // at 5 % 3 = 2 and adds one spacer, so the last two chips keep a third of the width
            // each. When the count divides evenly, i starts at 0 and the loop stops at once.
            row.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1));
        }
    }

    // ---- sections: main ----

    private TextView button(LinearLayout parent, String text, Runnable action) {
        // A full-width chip that is always selected and enabled, with uppercased text and an 8dp
        // top margin. It is used for primary actions inside cards.
        TextView t = chip(text.toUpperCase(), true, true, action);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.setMargins(0, dp(8), 0, 0);
        parent.addView(t, p);
        return t;
    }

    // ---- compressor section ----
    private T6Compressor compressor;
    /**
     * Cached scan of the source folder. Null means not scanned yet or invalidated, and the next
     * renderCompressor starts a new scan.
     */
    private List<T6Compressor.Entry> compEntries;
    /**
     * compScanned is the source path the cache belongs to. A different path triggers a rescan.
     * compScanning stops a second scan thread while one is running.
     */
    private String compScanned = ""; // path of the cached scan
    private boolean compScanning;
    /**
     * One of "lossless", "medium" or "maximum". It picks the COMP_RATIOS row, the destination
     * suffix and the descriptions.
     */
    private String compLevel = "lossless";
    /**
     * Mode ids chosen for compression. It is reset from the scan each time a scan completes.
     */
    private final Set<String> compModes = new LinkedHashSet<>();
    /**
     * An empty string means "use the game folder". Otherwise it holds a directory path checked by
     * askCompSource.
     */
    private String compCustomSource = "";
    private boolean compInPlace;
    // Progress state and live views, kept across re-renders of the page.
    private double compFraction;
    private String compStatus = "", compCurrent = "";
    private final List<String> compLog = new ArrayList<>();
    private ProgressBar compBar;
    private TextView compStatusView, compCurrentView;
    private LinearLayout compLogBox;

    /** Where the compressor works: the game folder by default, anything else
     *  on explicit "other folder". */
    private File compSource() {
        if (!compCustomSource.isEmpty()) return new File(compCustomSource);
        final String game = a.launch.config().gameDirPath;
        return game == null || game.isEmpty() ? null : new File(game);
    }

    /**
     * In place, the destination is the source itself. Otherwise it is a sibling folder named after
     * the level, for example source /x/game at "medium" gives /x/game-medium.
     */
    private File compDestination(File source) {
        return compInPlace ? source : new File(source.getParentFile(),
                source.getName() + "-" + compLevel);
    }

    /**
     * Estimates the output size for one level by summing e.size × ratio over the scanned entries.
     * Entries of unselected modes are skipped, while entries with no mode always count.
     */
    private long compEstimate(String level) {
        long total = 0;
        final int li = T6CompressorPlan.ORDER.indexOf(level);
        for (T6Compressor.Entry e : compEntries) {
            if (e.mode != null && !compModes.contains(e.mode)) continue;
            final String kind = T6CompressorPlan.kindOf(e.rel);
            // Picks the COMP_RATIOS column from the file kind: ipak 0, sabs 1, anything else 2.
            final int codec = "ipak".equals(kind) ? 0 : "sabs".equals(kind) ? 1 : 2;
            final String[] args = T6CompressorPlan.argsFor(e.rel, e.packed, level);
            // A null argument list means argsFor would not recompress this file at this level, so
            // it counts at full size.
            double ratio = args == null ? 1.0 : COMP_RATIOS[li][codec];
            // already packed files: divide out the ratio of their current level
            final int was = e.packed == null ? -1
                    : T6CompressorPlan.ORDER.indexOf(e.packed);
            // An already packed file is first scaled back to its estimated original size. Example:
            // a 100 MB ipak at lossless (0.835) aimed at maximum (0.186) counts as 100 × 0.186 /
            // 0.835 ≈ 22 MB. A packed value that ORDER does not contain gives -1 and skips the
            // division.
            if (args != null && was >= 0) ratio /= COMP_RATIOS[was][codec];
            // Truncates each entry's estimate to whole bytes before adding it.
            total += (long) (e.size * ratio);
        }
        return total;
    }

    // Estimated size ratios: [lossless, medium, maximum] × [ipak, sabs, other].
    private static final double[][] COMP_RATIOS = {
            {0.835, 1.000, 0.830},
            {0.526, 0.706, 0.697},
            {0.186, 0.346, 0.391}};

    /**
     * Uses decimal units. Below 1e9 bytes it shows whole megabytes, never less than 1: 450,600,000
     * gives "451 MB" and 0 gives "1 MB". From 1e9 up it shows two-decimal gigabytes with a
     * ROOT-locale dot: 8,600,000,000 gives "8.60 GB".
     */
    private static String formatSize(long v) {
        return v < 1e9 ? Math.max(1, Math.round(v / 1e6)) + " MB"
                : String.format(java.util.Locale.ROOT, "%.2f GB", v / 1e9);
    }

    /**
     * Builds the left column (source, modes, level) and the right column (destination, run card
     * with progress, actions and log). While a run is busy, most cards and chips are disabled, but
     * the run card stays enabled so Cancel can be used.
     */
    private void renderCompressor() {
        LinearLayout[] col = columns();
        final File src = compSource();
        final boolean busy = compressor != null && compressor.isRunning();
        LinearLayout srcCard = card(col[0], s(R.string.v2_comp_source),
                src == null ? s(R.string.v2_comp_no_source) : src.getPath(), true);
        // Scan on open (cached until the source changes); the wait shows as
        // status text, never as a blocking overlay.
        if (src != null && !compScanning && (compEntries == null || !compScanned.equals(src.getPath()))) {
            // Set before the thread starts, so renders during the scan show the scanning text and
            // do not start another scan.
            compScanning = true;
            new Thread(() -> {
                final List<T6Compressor.Entry> scanned = T6Compressor.scan(src);
                // Re-pack awareness: the manifest is read here, on the scan thread.
                for (T6Compressor.Entry e : scanned) {
                    // Looks up each entry in the source folder's .t6installer.json "files" map. A
                    // recorded level is trusted only when its stored "out" size equals the current
                    // file size. Otherwise a T6ZB header marks the file as packed at an "unknown"
                    // level, and any other header leaves it unpacked.
                    final JSONObject prev = T6Compressor.readManifest(
                            new java.io.File(src, ".t6installer.json")).optJSONObject("files");
                    final JSONObject pe = prev == null ? null : prev.optJSONObject(e.rel);
                    // Files whose kind is "copy" keep whatever packed value the scan gave them.
                    if ("copy".equals(T6CompressorPlan.kindOf(e.rel))) continue;
                    final String fromMarker = pe != null && pe.optLong("out", -1) == e.size
                            ? T6CompressorPlan.levelOfKey(pe.optString("key")) : null;
                    e.packed = fromMarker != null ? fromMarker
                            : T6Compressor.magic(e.file) == T6CompressorPlan.T6ZB ? "unknown" : null;
                }
                // Cache fields are only touched here on the UI thread, so render never sees a
                // half-updated scan.
                a.runOnUiThread(() -> {
                    compScanning = false;
                    compEntries = scanned;
                    compScanned = src.getPath();
                    compModes.clear();
                    // SP stays out of the default selection: ZM/MP only,
                    // the user opts into SP.
                    for (String m : T6Compressor.modesPresent(scanned)) {
                        // Rebuilds the mode selection from what the scan found, every time a scan
                        // completes.
                        if (!m.equals("sp")) compModes.add(m);
                    }
                    if (page == SEC_COMPRESSOR) render();
                });
            }, "t6-compressor-scan").start();
        }

        final boolean validSource = compEntries != null
                && T6Compressor.looksLikeGame(compEntries);
        final List<TextView> srcChips = new ArrayList<>();
        // Choosing the game folder clears the custom path and the cache, which makes this render
        // start a rescan of the game folder.
        srcChips.add(chip(s(R.string.v2_comp_game_folder), compCustomSource.isEmpty(),
                !busy, () -> { compCustomSource = ""; compEntries = null; render(); }));
        srcChips.add(chip(s(R.string.v2_comp_other_folder), !compCustomSource.isEmpty(),
                !busy, this::askCompSource));
        chipRows(srcCard, srcChips, 2);
        if (src == null)
            paragraph(srcCard, s(R.string.v2_comp_no_source_hint), V2Theme.TEXT_DIM, 13);
        else if (compScanning || compEntries == null)
            paragraph(srcCard, s(R.string.v2_comp_scanning), V2Theme.TEXT_DIM, 13);
        else if (!validSource)
            paragraph(srcCard, s(R.string.v2_comp_bad_source), 0xFFFF8A80, 13);
        else {
            // Shows the total file count and size, plus a second line when some files are already
            // packed.
            long total = 0;
            int alreadyPacked = 0;
            for (T6Compressor.Entry e : compEntries) {
                total += e.size;
                if (e.packed != null) alreadyPacked++;
            }
            paragraph(srcCard, s(R.string.v2_comp_found,
                    compEntries.size(), formatSize(total)), V2Theme.TEXT_DIM, 13);
            if (alreadyPacked > 0)
                paragraph(srcCard, s(R.string.v2_comp_already, alreadyPacked), V2Theme.TEXT_DIM, 13);
        }

        // Mode chips appear only for modes the scan found, and only once the source looks like the
        // game.
        if (validSource) {
            final Set<String> present = T6Compressor.modesPresent(compEntries);
            LinearLayout modesCard = card(col[0], s(R.string.v2_comp_modes), null, !busy);
            final List<TextView> modeChips = new ArrayList<>();
            final String[] modeIds = {"zm", "mp", "sp"};
            final int[] modeRes = {R.string.v2_mode_zm, R.string.v2_mode_mp, R.string.v2_mode_sp};
            for (int i = 0; i < 3; i++) {
                final String id = modeIds[i];
                if (!present.contains(id)) continue;
                modeChips.add(chip(s(modeRes[i]), compModes.contains(id), !busy, () -> {
                    if (compModes.contains(id)) compModes.remove(id); else compModes.add(id);
                    render();
                }));
            }
            chipRows(modesCard, modeChips, 3);
            // At least one of zm or mp must be selected. canStart below checks the same thing, so
            // Start stays dimmed until it holds.
            if (!compModes.contains("zm") && !compModes.contains("mp"))
                paragraph(modesCard, s(R.string.v2_comp_need_mode), 0xFFFF8A80, 12);
        }

        LinearLayout levelCard = card(col[0], s(R.string.v2_comp_level), null, !busy);
        final List<TextView> levelChips = new ArrayList<>();
        final String[] levels = {"lossless", "medium", "maximum"};
        final int[] levelRes = {R.string.v2_comp_lossless, R.string.v2_comp_medium, R.string.v2_comp_maximum};
        for (int i = 0; i < 3; i++) {
            final String id = levels[i];
            // When the source is valid, each level label gets a second line with that level's
            // estimated output size, calculated for the currently selected modes.
            final String label = s(levelRes[i])
                    + (validSource ? "\n" + formatSize(compEstimate(id)) : "");
            levelChips.add(chip(label, compLevel.equals(id), !busy, () -> { compLevel = id; render(); }));
        }
        chipRows(levelCard, levelChips, 3);
        // The description below the level chips follows the selected level. Any value other than
        // maximum or medium falls back to the lossless text.
        paragraph(levelCard, s("maximum".equals(compLevel)
                ? R.string.v2_comp_maximum_desc
                : "medium".equals(compLevel)
                ? R.string.v2_comp_medium_desc : R.string.v2_comp_lossless_desc), V2Theme.TEXT_DIM, 12);

        LinearLayout destCard = card(col[1], s(R.string.v2_comp_destination),
                src == null ? null : compDestination(src).getPath(), !busy);
        final List<TextView> destChips = new ArrayList<>();
        destChips.add(chip(s(R.string.v2_comp_new_folder), !compInPlace, !busy,
                () -> { compInPlace = false; render(); }));
        destChips.add(chip(s(R.string.v2_comp_in_place), compInPlace, !busy,
                () -> { compInPlace = true; render(); }));
        chipRows(destCard, destChips, 2);
        paragraph(destCard, s(compInPlace
                ? R.string.v2_comp_in_place_desc : R.string.v2_comp_new_folder_desc), V2Theme.TEXT_DIM, 12);

        // Progress + actions follow the right column: slim progress bar, status
        // line, current file, Start/Cancel — then the persistent log.
        LinearLayout runCard = card(col[1], s(R.string.v2_comp_run), null, true);
        // Max 1000 gives steps of a tenth of a percent: a fraction of 0.4567 shows as 456. The bar
        // is rebuilt from compFraction on every render.
        compBar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        compBar.setMax(1000);
        compBar.setProgress((int) (compFraction * 1000));
        a.theme.register(c -> compBar.setProgressTintList(android.content.res.ColorStateList.valueOf(c)));
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(-1, dp(10));
        barLp.setMargins(0, dp(8), 0, dp(4));
        runCard.addView(compBar, barLp);
        compStatusView = paragraph(runCard, compStatus, 0xFFFFFFFF, 13);
        compCurrentView = paragraph(runCard, compCurrent, V2Theme.TEXT_DIM, 12);
        // Start needs a valid source, no run in progress, and zm or mp selected.
        final boolean canStart = validSource && !busy
                && (compModes.contains("zm") || compModes.contains("mp"));

        // Cancel updates the status text at once. The final status comes later from onFinished.
        if (busy)
            button(runCard, s(R.string.v2_comp_cancel), () -> { compressor.cancel();
                compStatus = s(R.string.v2_comp_cancelling);
                if (compStatusView != null) compStatusView.setText(compStatus); });
        else {
            // Start always goes through the confirmation dialog. When disabled it is only dimmed,
            // and its action stays attached.
            final TextView startBtn = button(runCard, s(R.string.v2_comp_start),
                    () -> confirmCompress(src));
            startBtn.setEnabled(canStart);
            startBtn.setAlpha(canStart ? 1f : .45f);
        }
        compLogBox = new LinearLayout(a);
        compLogBox.setOrientation(LinearLayout.VERTICAL);
        runCard.addView(compLogBox);
        // Shows at most the last 12 log lines: with 30 lines in compLog, it shows indexes 18 to
        // 29. The full list stays in memory until the next start.
        for (int i = Math.max(0, compLog.size() - 12); i < compLog.size(); i++)
            paragraph(compLogBox, compLog.get(i), V2Theme.TEXT_DIM, 11);
    }

    private void askCompSource() {
        final EditText input = new EditText(a);
        input.setSingleLine(true);
        input.setText(compCustomSource.isEmpty() ? "/storage/emulated/0/"
                : compCustomSource);
        new android.app.AlertDialog.Builder(a)
                .setTitle(R.string.v2_comp_other_folder)
                .setMessage(R.string.v2_comp_other_folder_desc)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String p = input.getText().toString().trim();
                    // Removes one trailing slash unless the path is just "/": "/storage/x/"
                    // becomes "/storage/x".
                    if (p.endsWith("/") && p.length() > 1) p = p.substring(0, p.length() - 1);
                    // A path that is not an existing directory is rejected with a toast, and the
                    // previous source is kept.
                    if (!new File(p).isDirectory()) {
                        toast(s(R.string.v2_comp_bad_path, p));
                        return;
                    }
                    compCustomSource = p;
                    compEntries = null; // rescan
                    render();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Does nothing without a source. The message shows the folder that will change: the source
     * when in place, the new destination otherwise.
     */
    private void confirmCompress(File src) {
        if (src == null) return;
        final File dest = compDestination(src);
        final String msg = compInPlace
                ? s(R.string.v2_comp_confirm_in_place, src.getPath())
                : s(R.string.v2_comp_confirm_new, dest.getPath());
        new android.app.AlertDialog.Builder(a)
                .setTitle(R.string.v2_sec_compressor)
                .setMessage(msg)
                .setPositiveButton(R.string.v2_comp_start, (d, w) -> startCompress(src, dest))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void startCompress(File src, File dest) {
        // Created lazily and then reused, so renderCompressor's isRunning check sees the same
        // instance across renders.
        if (compressor == null) compressor = new T6Compressor(a);
        final T6Compressor.Options opt = new T6Compressor.Options();
        opt.source = src;
        opt.destination = dest;
        opt.level = compLevel;
        opt.modes.addAll(compModes);
        // Resets the shared progress state before starting, so the page does not show the previous
        // run's log or percentage.
        compLog.clear();
        compFraction = 0;
        compCurrent = "";
        compStatus = s(R.string.v2_comp_running, s(
                "maximum".equals(compLevel) ? R.string.v2_comp_maximum
                : "medium".equals(compLevel) ? R.string.v2_comp_medium : R.string.v2_comp_lossless));
        // Keeps the screen on for the whole run. Only onFinished clears the flag.
        a.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        compressor.start(opt, new T6Compressor.Listener() {
            @Override public void onProgress(double fraction, String file, String status) {
                compFraction = fraction;
                if (file != null && !file.isEmpty()) compCurrent = file;
                // Update the live views directly instead of re-rendering the page.
                if (compBar != null) compBar.setProgress((int) (fraction * 1000));
                if (compCurrentView != null) compCurrentView.setText(compCurrent);
                // Floors the percentage: a fraction of 0.999 shows as 99%, so 100% never appears
                // before the run finishes.
                if (compStatusView != null)
                    compStatusView.setText(compStatus + "  " + (int) Math.floor(fraction * 100) + "%");
            }
            @Override public void onNote(String line) {
                compLog.add(line);
                // The entry always goes into compLog. It is only added to the box while the box is
                // attached, since a detached box belongs to a page that is no longer shown.
                if (compLogBox != null && compLogBox.isAttachedToWindow())
                    paragraph(compLogBox, line, V2Theme.TEXT_DIM, 11);
            }
            @Override public void onFinished(String error, long beforeBytes,
                                             long afterBytes, double seconds) {
                a.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // Under 90 seconds the time shows in seconds, otherwise in rounded minutes: 75
                // gives "75 s" and 150 gives "3 min" (2.5 rounded up).
                final String dur = seconds < 90
                        ? Math.round(seconds) + " s" : Math.round(seconds / 60) + " min";
                // A null error means success and fills the progress to 1. The exact string
                // "cancelled" gives the cancelled message, and any other text is shown as an
                // error.
                if (error == null) {
                    compFraction = 1;
                    compStatus = s(R.string.v2_comp_done, formatSize(beforeBytes),
                            formatSize(afterBytes), dur);
                    compCurrent = compInPlace ? ""
                            : s(R.string.v2_comp_done_new, dest.getPath());
                } else if (error.equals("cancelled"))
                    compStatus = s(R.string.v2_comp_cancelled);
                else
                    compStatus = s(R.string.v2_comp_error, error);
                // The folder changed under the cached scan: rescan when the
                // page is showing.
                compEntries = null;
                // Rebuilds only while the compressor page is open. Otherwise the cleared cache is
                // picked up on the next visit.
                if (page == SEC_COMPRESSOR) render();
            }
        });
        // Rebuilds right away so the page reflects the new run state and the reset progress.
        render();
    }

    /**
     * Left column: renderer, resolution, DXVK and performance cards. Right column: drivers, the
     * "turnip" debug flags, HUD items and the env summary. Each chip writes its setting straight
     * away and re-renders.
     */
    private void renderGraphics() {
        LinearLayout[] col = columns();
        final String selRenderer = T6Renderer.selected(a.getFilesDir());
        final boolean vulkanSel = "vulkan".equals(selRenderer);
        // ---- renderer as a unit ----
        LinearLayout render = card(col[0], s(R.string.v2_render), null, true);
        final List<TextView> renderChips = new ArrayList<>();
        renderChips.add(chip(s(R.string.v2_render_vulkan), vulkanSel, true, () -> setRenderer("vulkan")));
        renderChips.add(chip(s(R.string.v2_render_dx11), !vulkanSel, true, () -> setRenderer("dx11")));
        chipRows(render, renderChips, 2);
        // ---- resolution ----
        final String resSel = T6Ui.getString(a, "resolution", "1280x720");
        final String nativeRes = T6Ui.nativeResolution(a);
        LinearLayout resCard = card(col[0], s(R.string.v2_resolution),
                T6Ui.resolvedResolution(a).replace("x", " × "), true);
        final List<TextView> resChips = new ArrayList<>();
        for (final String res : T6Ui.RESOLUTIONS) {
            // A stored "native" also highlights the preset chip whose size equals the device's
            // native resolution.
            final boolean sel = res.equals(resSel) || ("native".equals(resSel) && res.equals(nativeRes));
            resChips.add(chip(res.replace("x", "×"), sel, true, () -> setResolution(res)));
        }
        // A separate native chip is added only when the native size is not one of the presets, so
        // native is never offered twice.
        if (nativeRes != null && find(T6Ui.RESOLUTIONS, nativeRes) < 0)
            resChips.add(chip(s(R.string.v2_native_short, nativeRes.replace("x", "×")), "native".equals(resSel), true, () -> setResolution("native")));
        chipRows(resCard, resChips, 3);
        // ---- DXVK ----
        final T6DxvkStore dxvk = new T6DxvkStore(a.getFilesDir());
        final String dxvkSel = dxvk.selected();
        LinearLayout dxvkCard = card(col[0], s(R.string.v2_dxvk),
                vulkanSel ? s(R.string.v2_dxvk_disabled) : null, !vulkanSel);
        final List<TextView> dxvkChips = new ArrayList<>();
        // Three bundled choices, each an id with its display label. The version arguments only
        // fill in the label strings.
        for (String[] dl : new String[][] {
                {"builtin", s(R.string.settings_dxvk_builtin, "2.6.0")},
                {"dxvk-1.9.2-legacy", s(R.string.settings_dxvk_bundled, "1.9.2")},
                {"dxvk-3.1.1", s(R.string.settings_dxvk_upstream3, "3.1.1")}})
            dxvkChips.add(chip(dl[1], dl[0].equals(dxvkSel), !vulkanSel, () -> setDxvk(dl[0])));
        // A selected id that is neither builtin nor a bundled APK set gets an extra,
        // always-selected chip with no action, so the active choice is still visible.
        if (!"builtin".equals(dxvkSel) && !T6DxvkStore.isApkSet(dxvkSel))
            dxvkChips.add(chip(dxvk.label(dxvkSel), true, !vulkanSel, null));
        chipRows(dxvkCard, dxvkChips, 1);
        LinearLayout perfCard = card(col[0], s(R.string.v2_perf), null, true);
        final LinearLayout perfRow = new LinearLayout(a);
        perfRow.setGravity(Gravity.CENTER_VERTICAL);
        final TextView perfDesc = a.text(s(R.string.v2_perf_desc), 12, false, V2Theme.TEXT_DIM);
        perfRow.addView(perfDesc, new LinearLayout.LayoutParams(0, -2, 1));
        perfCard.addView(perfRow);
        perfCard.addView(perfLevelChooser(), new LinearLayout.LayoutParams(-1, -2));
        // ---- right column ----
        renderDrivers(col[1]);
        final T6DriverStore driversForTurnip = new T6DriverStore(a.getFilesDir());
        // The flags card is enabled only when the selected driver's text mentions "turnip" (see
        // isTurnip).
        final boolean turnipMode = isTurnip(driversForTurnip.find(driversForTurnip.selected()));
        final String tuNow = readTuDebug();
        LinearLayout tuCard = card(col[1], s(R.string.v2_turnip),
                turnipMode ? tuDebugLabel(tuNow) : s(R.string.v2_turnip_disabled), turnipMode);
        final java.util.Set<String> tuSel = new java.util.HashSet<>();
        // Parses the stored comma list, trimming each flag and dropping blanks: " sysmem, ,gmem"
        // becomes {sysmem, gmem}.
        if (tuNow != null) for (String f : tuNow.split(",")) if (!f.trim().isEmpty()) tuSel.add(f.trim());
        final List<TextView> tuChips = new ArrayList<>();
        for (final String flag : TU_FLAGS) tuChips.add(chip(flag, tuSel.contains(flag), turnipMode, () -> {
            final java.util.Set<String> next = new java.util.LinkedHashSet<>();
            // Keeps each flag whose membership differs from "is the clicked flag", which flips
            // only the clicked one and writes the result in TU_FLAGS order. Example: with {gmem}
            // stored, clicking sysmem writes "sysmem,gmem".
            for (String f : TU_FLAGS) if (tuSel.contains(f) != f.equals(flag)) next.add(f);
            writeTuDebug(TextUtils.join(",", next));
            render(); // flag edit
        }));
        chipRows(tuCard, tuChips, 3);
        final List<TextView> tuModeChips = new ArrayList<>();
        // Auto means the options file does not exist (null). None means the file holds an empty
        // value. With auto, no flag chip and no none chip is selected.
        tuModeChips.add(chip(s(R.string.settings_tu_debug_auto), tuNow == null, turnipMode, () -> {
            writeTuDebug(null);
            render(); // flag edit
        }));
        tuModeChips.add(chip(s(R.string.settings_tu_debug_none), tuNow != null && tuNow.isEmpty(), turnipMode, () -> {
            writeTuDebug("");
            render(); // flag edit
        }));
        chipRows(tuCard, tuModeChips, 2);
        LinearLayout hudCard = card(col[1], s(R.string.v2_fps_hud), hudSummary(), true);
        final List<TextView> hudChips = new ArrayList<>();
        final String[] hudNames = hudNames();
        // Each HUD chip flips its own key, using the value captured at render time.
        for (int i = 0; i < HUD_KEYS.length; i++) {
            final String key = HUD_KEYS[i];
            final boolean on = T6Ui.getBool(a, key, false);
            hudChips.add(chip(hudNames[i], on, true, () -> {
                T6Ui.setBool(a, key, !on);
                // Mark the per-item HUD keys as migrated and turn the legacy FPS switch off.
                T6Ui.setBool(a, "perf_hud_migrated", true);
                T6Ui.setBool(a, "show_fps", false);
                render(); // dedicated section
            }));
        }
        chipRows(hudCard, hudChips, 3);
        // Summarises the saved variables after T6EnvVars.effective, so the card may list fewer
        // entries than the file holds.
        final Map<String, String> envAll = T6EnvVars.effective(
                T6EnvVars.load(a.getFilesDir()));
        LinearLayout envCard = card(col[1], s(R.string.v2_env_title),
                envAll.isEmpty() ? s(R.string.settings_env_none)
                        : s(R.string.settings_env_count, envAll.size(),
                                TextUtils.join(", ", envAll.keySet())), true);
        button(envCard, s(R.string.v2_open), () -> showSection(PAGE_ENV));
    }

    /**
     * Shows the restart notice only when select succeeds and the renderer actually changed. The
     * page is re-rendered in every case.
     */
    private void setRenderer(String id) {
        final String current = T6Renderer.selected(a.getFilesDir());
        if (T6Renderer.select(a.getFilesDir(), id) && !id.equals(current))
            toast(s(R.string.settings_renderer_restart));
        Log.i(TAG, "launcher v2: renderer=" + id);
        render();
    }

    private void setResolution(String value) {
        T6Ui.setString(a, "resolution", value);
        Log.i(TAG, "launcher v2: resolution=" + value);
        render();
    }

    private void setDxvk(String id) {
        // The two non-builtin sets are first made sure to exist from the APK assets. If that
        // reports a problem, it is shown and the selection is left unchanged.
        final T6DxvkStore store = new T6DxvkStore(a.getFilesDir()).withApkStamp(T6DxvkStore.apkStamp(a));
        if ("dxvk-1.9.2-legacy".equals(id)) {
            final String problem = store.ensureBundled(a.getAssets());
            if (problem != null) {
                toast(problem);
                return;
            }
        } else if ("dxvk-3.1.1".equals(id)) {
            final String problem = store.ensureUpstream3(a.getAssets());
            if (problem != null) {
                toast(problem);
                return;
            }
        }
        final String current = store.selected();
        if (store.select(id) && !id.equals(current)) toast(s(R.string.settings_dxvk_restart));
        Log.i(TAG, "launcher v2: dxvk=" + id);
        render();
    }

    /**
     * Parallel to hudNames(): index i names key i in chips and in the summary.
     */
    private static final String[] HUD_KEYS = {
            "perf_hud_render", "perf_hud_gpui", "perf_hud_cpu", "perf_hud_gpu",
            "perf_hud_ram", "perf_hud_fps"};

    private String[] hudNames() {
        return new String[] {s(R.string.v2_hud_render),
                "GPUI (GPU INFO)", "CPU", "GPU", "RAM", "FPS"};
    }

    /**
     * Joins the names of enabled HUD items with " · ": CPU and FPS on gives "CPU · FPS". With none
     * enabled it returns the "off" string.
     */
    private String hudSummary() {
        final StringBuilder sb = new StringBuilder();
        final String[] names = hudNames();
        for (int i = 0; i < HUD_KEYS.length; i++) {
            if (!T6Ui.getBool(a, HUD_KEYS[i], false)) continue;
            if (sb.length() > 0) sb.append(" · ");
            sb.append(names[i]);
        }
        return sb.length() == 0 ? s(R.string.v2_off) : sb.toString();
    }

    private static final String[] TU_FLAGS = {
        "noconform", "sysmem", "gmem", "nolrz", "noubwc", "flushall", "syncdraw", "forcebin", "nobin"
    };

    private File tuDebugFile() { return new File(a.getFilesDir(), "vulkan_driver_options.cfg"); }

    /**
     * Returns null when the file is missing, unreadable, or does not start with "TU_DEBUG=".
     * Otherwise it returns the rest after those 9 characters, trimmed. "TU_DEBUG=sysmem,gmem\n"
     * gives "sysmem,gmem", and "TU_DEBUG=" alone gives "".
     */
    private String readTuDebug() {
        final File file = tuDebugFile();
        if (!file.exists()) return null;
        try { final String v = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
            return v.startsWith("TU_DEBUG=") ? v.substring(9) : null; } catch (IOException e) { return null; }
    }

    /**
     * Null deletes the file, which readTuDebug then reports as auto. Any other value rewrites the
     * file as one "TU_DEBUG=value" line. Write failures are only logged.
     */
    private void writeTuDebug(String value) {
        final File file = tuDebugFile();
        if (value == null) {
            if (file.exists() && !file.delete())
                Log.w(TAG, "launcher v2: could not remove " + file);
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("TU_DEBUG=" + value + "\n").getBytes(StandardCharsets.UTF_8));
            Log.i(TAG, "launcher v2: TU_DEBUG=" + value);
        } catch (IOException e) {
            Log.w(TAG, "launcher v2: TU_DEBUG not saved: " + e.getMessage());
        }
    }

    /**
     * Maps the three states to header text: null is auto, "" is none, anything else is shown as
     * the raw flag list.
     */
    private String tuDebugLabel(String value) {
        if (value == null) return s(R.string.settings_tu_debug_auto);
        if (value.isEmpty()) return s(R.string.settings_tu_debug_none);
        return value;
    }

    // ---- environment variables page ----

    private void renderEnv() {
        // Loads only once per visit. Later renders keep the edited copies in envEdit, including
        // rows not yet saved.
        if (!envLoaded) {
            envSaved = T6EnvVars.load(a.getFilesDir());
            envEdit.clear();
            for (T6EnvVars.Var v : envSaved) envEdit.add(v.copy());
            envLoaded = true;
        }
        LinearLayout[] col = columns();
        LinearLayout listCard = card(col[0], s(R.string.v2_env_list),
                envSameAsSaved() ? null : s(R.string.env_status_unsaved), true);
        // Replacing the layout params drops the 10dp top margin that card() gave this card.
        listCard.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        if (envEdit.isEmpty())
            paragraph(listCard, s(R.string.env_empty), V2Theme.TEXT_DIM, 13);
        // The add chip appends a blank, enabled row and re-renders. Blank rows are dropped again
        // by saveEnv.
        for (T6EnvVars.Var v : new ArrayList<>(envEdit)) envRow(listCard, v);
        LinearLayout actions = new LinearLayout(a);
        listCard.addView(actions);
        TextView add = chip(s(R.string.env_add).toUpperCase(), false, true,
                () -> { envEdit.add(new T6EnvVars.Var("", "", true)); render(); });
        TextView save = chip(s(R.string.env_save).toUpperCase(), true, true,
                this::saveEnv);
        LinearLayout.LayoutParams ap1 = new LinearLayout.LayoutParams(0, -2, 1);
        ap1.setMargins(0, dp(8), dp(6), 0);
        LinearLayout.LayoutParams ap2 = new LinearLayout.LayoutParams(0, -2, 1);
        ap2.setMargins(dp(6), dp(8), 0, 0);
        actions.addView(add, ap1);
        actions.addView(save, ap2);

        // Column 2: what starts next, plus the standing external-host notice.
        final Map<String, String> next = T6EnvVars.effective(envSaved);
        // The status column shows the saved list after T6EnvVars.effective, so unsaved edits never
        // appear under "next start".
        final StringBuilder sb = new StringBuilder();
        if (next.isEmpty()) sb.append(s(R.string.env_status_none));
        else {
            sb.append(s(R.string.env_status_next));
            for (Map.Entry<String, String> e : next.entrySet())
                sb.append("\n").append(e.getKey()).append('=').append(e.getValue());
        }
        // Adds the restart notice when pendingRestart reports that the running game differs from
        // what was saved.
        if (T6EnvVars.pendingRestart(gameRunning(), T6EnvVars.applied(a.getFilesDir()), envSaved))
            sb.append("\n\n").append(s(R.string.env_status_restart));
        final LinearLayout statusCard = card(col[1], s(R.string.v2_env_next), null, true);
        paragraph(statusCard, sb.toString(), 0xFFDDE3EA, 13);
        final LinearLayout hostCard = card(col[1], s(R.string.v2_env_host), null, true);
        paragraph(hostCard, s(R.string.v2_env_host_desc), V2Theme.TEXT_DIM, 12);
        final LinearLayout noteCard = card(col[1], s(R.string.env_title), null, true);
        paragraph(noteCard, s(R.string.env_note), V2Theme.TEXT_DIM, 12);
    }

    private void envRow(LinearLayout parent, T6EnvVars.Var v) {
        // The dot marks rows whose exact name, value and enabled state match no saved entry.
        final boolean changed = !envSaved.contains(v)
                && !isSavedEqual(v); // only rows whose saved content differs
        final LinearLayout row = rowShell(parent, true);
        row.setPadding(dp(8), dp(6), dp(8), dp(6));
        final EditText name = envEdit(v.name, s(R.string.env_name_hint), true);
        final EditText value = envEdit(v.value, s(R.string.env_value_hint), false);
        // Watchers write straight into the Var held in envEdit, so typing changes the working copy
        // without a re-render. Names are trimmed, values are kept as typed.
        name.addTextChangedListener(new Watcher(t -> v.name = t.trim()));
        value.addTextChangedListener(new Watcher(t -> v.value = t));
        row.addView(name, new LinearLayout.LayoutParams(0, -2, 4));
        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(0, -2, 5);
        vp.setMargins(dp(6), 0, dp(6), 0);
        row.addView(value, vp);
        if (changed) {
            final TextView dot = a.text("●", 14, true, 0xFFFFFFFF);
            a.theme.register(dot::setTextColor);
            dot.setContentDescription(s(R.string.v2_env_modified));
            dot.setPadding(0, 0, dp(4), 0);
            row.addView(dot);
        }
        final Switch on = themedSwitch(v.enabled, true);
        on.setOnCheckedChangeListener((b, c) -> v.enabled = c);
        row.addView(on);
        final TextView del = a.text("✕", 18, true, 0xFFE57373);
        del.setPadding(dp(10), dp(4), dp(4), dp(4));
        del.setContentDescription(s(R.string.env_remove));
        // Removing a row re-renders the page, so the unsaved marker and the dots are recalculated.
        del.setOnClickListener(x -> { envEdit.remove(v); render(); });
        row.addView(del);
    }

    /**
     * True when any saved entry has the same name, value and enabled flag. String.valueOf makes
     * two null values compare equal.
     */
    private boolean isSavedEqual(T6EnvVars.Var v) {
        for (T6EnvVars.Var saved : envSaved) if (saved.name.equals(v.name)
                && String.valueOf(saved.value).equals(String.valueOf(v.value))
                && saved.enabled == v.enabled) return true;
        return false;
    }

    /**
     * Builds a monospace single-line field. Name fields capitalise letters, suggestions are off,
     * and the keyboard shows Done without switching to its full-screen extract mode.
     */
    private EditText envEdit(String value, String hint, boolean nameField) {
        final EditText e = new EditText(a);
        e.setText(value);
        e.setHint(hint);
        e.setSingleLine(true);
        e.setTextColor(0xFFFFFFFF);
        e.setHintTextColor(0x88A9B6C4);
        e.setTextSize(14);
        e.setTypeface(Typeface.MONOSPACE);
        e.setInputType(InputType.TYPE_CLASS_TEXT
                | (nameField ? InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS : 0)
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        e.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        e.setBackgroundColor(0x33000000);
        e.setPadding(dp(8), dp(6), dp(8), dp(6));
        return e;
    }

    /**
     * Compares position by position, so reordered but otherwise equal lists count as changed.
     * Before the env page has loaded it returns true, so the leave guard in showSection does
     * nothing.
     */
    private boolean envSameAsSaved() {
        if (!envLoaded) return true;
        if (envEdit.size() != envSaved.size()) return false;
        for (int i = 0; i < envEdit.size(); i++) {
            final T6EnvVars.Var x = envEdit.get(i), y = envSaved.get(i);
            if (!x.name.equals(y.name) || !String.valueOf(x.value).equals(
                    String.valueOf(y.value))
                    || x.enabled != y.enabled) return false;
        }
        return true;
    }

    /** Leaving with unsaved edits: save, discard or stay. */
    private void confirmLeaveEnv(Runnable go) {
        // Save moves on only when saveEnv actually wrote. Discard clears envLoaded and moves on.
        // The neutral button closes the dialog and keeps the page and the edits.
        new android.app.AlertDialog.Builder(a)
                .setMessage(R.string.env_leave_unsaved)
                .setPositiveButton(R.string.env_save, (d, w) -> { if (saveEnv()) go.run(); })
                .setNegativeButton(R.string.env_discard,
                        (d, w) -> { envLoaded = false; go.run(); })
                .setNeutralButton(R.string.action_cancel, null)
                .show();
    }

    /** Validates the edited list and persists it; false when nothing was saved. */
    private boolean saveEnv() {
        final List<T6EnvVars.Var> copy = new ArrayList<>();
        // Drops blank rows, those with an empty name and an empty or null value, and saves copies
        // so later edits cannot change the saved list.
        for (T6EnvVars.Var v : envEdit) // blank row = no entry
            if (!v.name.isEmpty() || v.value != null && !v.value.isEmpty()) copy.add(v.copy());
        final int[] bad = {0};
        final T6EnvVars.Problem p = T6EnvVars.listProblem(copy, bad);
        if (p != T6EnvVars.Problem.OK) {
            // Names the offending row. Unnamed rows are identified by position in the filtered
            // list, for example "#3" for the third kept row.
            final String who = copy.get(bad[0]).name.isEmpty()
                    ? "#" + (bad[0] + 1) : copy.get(bad[0]).name;
            toast(s(R.string.env_invalid, who, envProblem(p)));
            return false;
        }
        if (copy.size() > T6EnvVars.MAX_VARS) {
            toast(s(R.string.env_too_many, T6EnvVars.MAX_VARS));
            return false;
        }
        // Length and count checks come before this write, so an invalid list never reaches disk.
        try { T6EnvVars.save(a.getFilesDir(), copy); }
        catch (IOException e) {
            toast(s(R.string.env_save_failed, e.getMessage()));
            return false;
        }
        // After saving, envSaved is the written list and envEdit holds fresh copies, so
        // envSameAsSaved becomes true.
        envSaved = copy;
        envEdit.clear();
        for (T6EnvVars.Var v : envSaved) envEdit.add(v.copy());
        Log.i(TAG, "launcher v2: env vars saved: "
                + T6EnvVars.effective(copy));
        toast(s(gameRunning() ? R.string.env_saved_restart
                : R.string.env_saved));
        // Re-renders only on the env page. When called from the leave dialog, the page is still
        // env here, and go.run then opens the next page.
        if (page == PAGE_ENV) render();
        return true;
    }

    private String envProblem(T6EnvVars.Problem p) {
        switch (p) {
            case EMPTY_NAME: return s(R.string.env_problem_empty);
            case NAME_TOO_LONG: return s(R.string.env_problem_name_long);
            case NAME_SYNTAX: return s(R.string.env_problem_syntax);
            case LINKER: return s(R.string.env_problem_linker);
            case ANDROID_RUNTIME: return s(R.string.env_problem_android);
            case DXVK_WSI: return s(R.string.env_problem_wsi);
            case VALUE_TOO_LONG: return s(R.string.env_problem_value_long);
            case VALUE_LINE_BREAK: return s(R.string.env_problem_line_break);
            case DUPLICATE: return s(R.string.env_problem_duplicate);
            default: return "";
        }
    }

    /** Ground truth for "the game is running": its dedicated process. */
    private boolean gameRunning() {
        // Scans the processes the system reports for a name ending in ":game". No activity manager
        // or no process list counts as not running.
        final android.app.ActivityManager am = (android.app.ActivityManager)
                a.getSystemService(Context.ACTIVITY_SERVICE);
        final List<android.app.ActivityManager.RunningAppProcessInfo> procs =
                am == null ? null : am.getRunningAppProcesses();
        if (procs == null) return false;
        for (android.app.ActivityManager.RunningAppProcessInfo p : procs)
            if (p.processName != null && p.processName.endsWith(":game")) return true;
        return false;
    }

    // ---- settings ----

    private void renderSettings() {
        final T6Config config = a.launch.config();
        // Shows the folder's display name, falling back to its URI, with the raw path on a second
        // line when one is known.
        final String folder = !config.hasFolder() ? s(R.string.v2_folder_none)
                : (config.gameDirDisplay.isEmpty() ? config.gameDirUri : config.gameDirDisplay)
                        + (config.gameDirPath.isEmpty() ? "" : "\n" + config.gameDirPath);
        nav(content, s(R.string.v2_folder), folder, true, this::pickFolder);
        // Summarises all-files access and microphone permission in one value line. Tapping it goes
        // to requestPermissions.
        final boolean files = T6TreeAccess.hasAllFilesAccess();
        final boolean mic = a.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        nav(content, s(R.string.v2_permissions),
                s(R.string.v2_permissions_value, s(files ? R.string.v2_granted : R.string.v2_missing),
                        s(mic ? R.string.v2_granted : R.string.v2_missing)), true, this::requestPermissions);
        nav(content, s(R.string.v2_logs), null, true,
                () -> a.startInternal(new Intent(a, LogsV2Activity.class)
                        .putExtra(V2Theme.EXTRA_ACCENT, a.theme.accent())));
        // The row starts with the "checking" text. refreshKennel then fills in the real state from
        // a background thread.
        kennelValue = nav(content, s(R.string.v2_kennel), s(R.string.kennel_home_checking), true,
                this::kennelCheckAndInstall);
        refreshKennel(config);
        toggle(content, s(R.string.v2_low_latency), s(R.string.v2_low_latency_desc),
                T6Ui.getBool(a, "wifi_low_latency", true), true, on -> T6Ui.setBool(a, "wifi_low_latency", on));
        toggle(content, s(R.string.v2_vibration), null, T6Ui.getBool(a, "vibration", true), true,
                on -> T6Ui.setBool(a, "vibration", on));
        label(content, s(R.string.v2_device));
        info(content, s(R.string.v2_model), (Build.MANUFACTURER + " " + Build.MODEL).trim());
        // The first render shows a loading CPU line and starts one read thread. Its result
        // re-renders only if Settings is still the current page.
        if (deviceInfo == null) {
            info(content, "CPU", s(R.string.v2_loading));
            new Thread(() -> {
                final T6DeviceInfo.Info read = T6DeviceInfo.read(a);
                a.runOnUiThread(() -> {
                    deviceInfo = read;
                    if (page == SEC_SETTINGS) render();
                });
            }, "v2-device-info").start();
        } else {
            info(content, "CPU", T6DeviceInfo.orUnavailable(deviceInfo.cpu));
            info(content, "GPU", T6DeviceInfo.orUnavailable(deviceInfo.gpu));
            info(content, "RAM", T6DeviceInfo.orUnavailable(deviceInfo.ram));
            info(content, s(R.string.v2_vulkan_version), T6DeviceInfo.orUnavailable(deviceInfo.vulkan));
        }
    }

    // ---- sections ----

    /** Turnip-only debug controls: hidden for any other driver. */
    static boolean isTurnip(T6DriverStore.Entry driver) {
        // Case-insensitive search for "turnip" across the driver's id, name, description and
        // library name. A null entry is false.
        if (driver == null) return false;
        final String text = (driver.id + " " + driver.meta.name + " "
                + driver.meta.description + " " + driver.meta.libraryName)
                .toLowerCase(java.util.Locale.ROOT);
        return text.contains("turnip");
    }

    private void renderDrivers(LinearLayout parent) {
        final T6DriverStore store = new T6DriverStore(a.getFilesDir());
        final String selected = store.selected();
        // Reads the keys loaded, device, driver_name, api and reason from the last status the
        // store recorded.
        final Map<String, String> last = store.lastStatus();
        final List<T6DriverStore.Entry> drivers = store.list();
        final LinearLayout driverCard = card(parent, s(R.string.v2_driver),
                driverLabel(selected, drivers), true);
        final String loadedId = last.get("loaded");
        final String loadedDeviceUsed = last.get("device");
        final String loadedDriver = last.get("driver_name");
        // Names the loaded driver only when both its id and the device it used are known, adding
        // the Vulkan API version when recorded.
        final String activeLine = loadedId != null && loadedDeviceUsed != null
                ? s(R.string.driver_active_line, driverLabel(loadedId, drivers),
                        loadedDriver + (last.containsKey("api")
                                ? " · Vulkan " + last.get("api") : ""))
                : s(R.string.driver_active_unknown);
        final String reason = last.get("reason");
        // An empty status means no attempt has been recorded yet. A non-empty reason means the
        // last start fell back.
        final String attempt = last.isEmpty()
                ? s(R.string.driver_last_none)
                : reason != null && !reason.isEmpty()
                ? s(R.string.driver_last_fallback, reason)
                : s(R.string.driver_last_ok);
        // No loaded id is treated as "system". A selection different from that adds the restart
        // note.
        final String activeId = loadedId == null ? "system" : loadedId;
        final String pending = selected.equals(activeId) ? attempt
                : attempt + "\n" + s(R.string.driver_restart_needed);
        paragraph(driverCard,
                activeLine + "\n" + s(R.string.driver_gpu_line,
                        loadedDeviceUsed != null && !loadedDeviceUsed.isEmpty()
                                ? loadedDeviceUsed : "—") + "\n" + pending,
                V2Theme.TEXT_DIM, 12);
        driverRow(driverCard, "system", s(R.string.driver_system),
                s(R.string.driver_system_desc), selected);
        for (T6DriverStore.Entry entry : drivers) {
            final String detail = entry.meta.driverVersion
                    + (entry.meta.author.isEmpty() ? "" : " · " + entry.meta.author);
            driverRow(driverCard, entry.id,
                    entry.meta.name.isEmpty() ? entry.id : entry.meta.name,
                    detail, selected);
        }
        // Opens the document picker for zip files. The chosen document comes back in
        // onActivityResult under REQUEST_DRIVER_IMPORT.
        button(driverCard, s(R.string.driver_action_import), () -> {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            i.putExtra(Intent.EXTRA_MIME_TYPES,
                    new String[] {"application/zip", "application/x-zip-compressed",
                            "application/octet-stream"});
            a.startInternalForResult(i, REQUEST_DRIVER_IMPORT);
        });
    }

    private void driverRow(LinearLayout parent, String id, String title,
                           String detail, String selected) {
        final boolean chosen = id.equals(selected);
        final LinearLayout row = rowShell(parent, true);
        texts(row, title, detail);
        final TextView select = chip(s(chosen
                ? R.string.driver_row_selected : R.string.driver_row_select), chosen,
                !chosen, () -> chooseDriver(id));
        // The chip of the chosen row is selected and disabled, so selecting the current driver
        // again does nothing.
        row.addView(select, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The system driver has no remove chip. Other rows remove only after a confirmation
        // dialog.
        if (!"system".equals(id)) {
            final TextView remove = chip(s(R.string.driver_row_remove),
                    false, true, () -> new android.app.AlertDialog.Builder(a)
                    .setMessage(s(R.string.driver_row_remove) + ": " + title + "?")
                    .setPositiveButton(R.string.driver_row_remove, (d, w) -> {
                        new T6DriverStore(a.getFilesDir()).remove(id);
                        Log.i(TAG, "launcher v2: driver removed " + id);
                        render();
                    })
                    .setNegativeButton(R.string.action_cancel, null).show());
            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(dp(6), 0, 0, 0);
            row.addView(remove, lp);
        }
    }

    /**
     * Selection takes effect on the next game start, which is why the success toast is the restart
     * notice.
     */
    private void chooseDriver(String id) {
        if (new T6DriverStore(a.getFilesDir()).select(id)) {
            Log.i(TAG, "launcher v2: driver selected for the next start: " + id);
            toast(s(R.string.driver_restart_needed));
        } else toast(s(R.string.driver_select_failed));
        render();
    }

    /**
     * Null and "system" give the system label. Installed ids give their name, or the id when the
     * name is empty, and unknown ids are shown raw.
     */
    private String driverLabel(String id, List<T6DriverStore.Entry> drivers) {
        if (id == null || "system".equals(id)) return s(R.string.driver_system);
        for (T6DriverStore.Entry entry : drivers)
            if (entry.id.equals(id)) return entry.meta.name.isEmpty() ? entry.id : entry.meta.name;
        return id;
    }

    /**
     * Copies the document into a fixed cache file on a worker thread, then imports it and reports
     * on the UI thread. A null result after copying means the copy worked and importZip should
     * run.
     */
    private void importDriver(Uri uri) {
        toast(s(R.string.driver_importing));
        new Thread(() -> {
            final T6DriverStore store = new T6DriverStore(a.getFilesDir());
            final File copy = new File(a.getCacheDir(), "driver-import.zip");
            T6DriverPackage.Result result;
            try (InputStream in = a.getContentResolver().openInputStream(uri);
                 FileOutputStream out = new FileOutputStream(copy)) {
                if (in == null) result = T6DriverPackage.refused(
                        T6DriverPackage.Problem.CANNOT_READ, "cannot open the document");
                else {
                    final byte[] buffer = new byte[65536];
                    long total = 0;
                    int count;
                    boolean tooLarge = false;
                    // Reads in 64 KiB chunks and stops as soon as the running total exceeds
                    // MAX_ZIP_BYTES. The chunk that crosses the limit is not written.
                    while ((count = in.read(buffer)) > 0) {
                        total += count;
                        if (total > T6DriverPackage.MAX_ZIP_BYTES) {
                            tooLarge = true;
                            break;
                        }
                        out.write(buffer, 0, count);
                    }
                    result = tooLarge ? T6DriverPackage.refused(
                            T6DriverPackage.Problem.TOO_LARGE, "zip too large") : null;
                }
            } catch (IOException | SecurityException exception) {
                result = T6DriverPackage.refused(T6DriverPackage.Problem.CANNOT_READ,
                        String.valueOf(exception.getMessage()));
            }
            final T6DriverPackage.Result outcome;
            try {
                // A refusal from the copy step skips importZip entirely.
                outcome = result != null ? result
                        : T6DriverPackage.importZip(copy, store.driversDir(),
                                Build.VERSION.SDK_INT, "driver.zip");
            } finally {
                // Deletes the cache copy even when importZip throws. The exception still leaves
                // the thread and no toast is shown.
                copy.delete();
            }
            a.runOnUiThread(() -> {
                if (outcome.ok) {
                    Log.i(TAG, "launcher v2: driver imported " + outcome.id);
                    toast(s(R.string.driver_imported, outcome.meta.name.isEmpty()
                            ? outcome.id : outcome.meta.name));
                } else {
                    Log.i(TAG, "launcher v2: driver import refused: " + outcome.reason);
                    toast(s(R.string.driver_import_refused, driverProblem(outcome.problem)));
                }
                render();
            });
        }, "v2-driver-import").start();
    }

    /**
     * Null and unlisted problems both fall back to the "corrupt" message.
     */
    private String driverProblem(T6DriverPackage.Problem problem) {
        if (problem == null) return s(R.string.driver_problem_corrupt);
        switch (problem) {
            case CANNOT_READ: return s(R.string.driver_problem_cannot_read);
            case TOO_LARGE: return s(R.string.driver_problem_too_large);
            case BAD_ENTRIES: return s(R.string.driver_problem_bad_entries);
            case NOT_A_DRIVER: return s(R.string.driver_problem_not_a_driver);
            case NEEDS_NEWER_ANDROID: return s(R.string.driver_problem_needs_newer_android);
            case BAD_LIBRARY: return s(R.string.driver_problem_bad_library);
            case INSTALL_FAILED: return s(R.string.driver_problem_install_failed);
            default: return s(R.string.driver_problem_corrupt);
        }
    }

    // ---- controls ----

    private void renderControls() {
        // The first row opens the layout sub-page. The pad row opens the tester activity and
        // passes the current accent color.
        nav(content, s(R.string.v2_layout_title), touchProfileName(T6Ui.touchProfile(a)), true,
                () -> showSection(PAGE_LAYOUT));
        final String pad = T6Ui.firstControllerName(a);
        nav(content, s(R.string.v2_ext_pad), pad.isEmpty() ? s(R.string.v2_ext_none) : pad, true,
                () -> a.startActivity(new Intent(a, GamepadTesterActivity.class)
                        .putExtra(V2Theme.EXTRA_ACCENT, a.theme.accent())));
        toggle(content, s(R.string.v2_auto_sprint), null, T6Ui.getBool(a, "touch_stick_sprint", true), true,
                on -> T6Ui.setBool(a, "touch_stick_sprint", on));
        toggle(content, s(R.string.v2_free_aim), null, T6Ui.getBool(a, "touch_aim_drag", true), true,
                on -> T6Ui.setBool(a, "touch_aim_drag", on));
        // Without a stored flag, the limit counts as on exactly when a threshold other than "85"
        // is stored.
        final boolean limitOn = T6Ui.getBool(a, KEY_SPRINT_LIMIT_ON,
                !"85".equals(T6Ui.getString(a, "touch_sprint_threshold", "85")));
        final int value = sprintThreshold();
        toggle(content, s(R.string.v2_sprint_limit), s(R.string.settings_touch_sprint_threshold_value, value),
                limitOn, true, on -> {
                    T6Ui.setBool(a, KEY_SPRINT_LIMIT_ON, on);
                    // Turning the limit off also resets the threshold to 85. The re-render then
                    // shows or hides the slider.
                    if (!on) T6Ui.setString(a, "touch_sprint_threshold", "85");
                    render();
                });
        if (limitOn) {
            final LinearLayout row = rowShell(content, true);
            final SeekBar seek = new SeekBar(a);
            // The slider runs from 0 to 50 and is offset by 50, covering 50 to 100%. A progress of
            // 20 shows and stores 70.
            seek.setMax(50);
            seek.setProgress(value - 50);
            a.theme.register(c -> {
                seek.setProgressTintList(ColorStateList.valueOf(c));
                seek.setThumbTintList(ColorStateList.valueOf(c));
            });
            final TextView valueText = a.text(value + "%", 15, true, 0xFFFFFFFF);
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar b, int p, boolean user) {
                    valueText.setText(p + 50 + "%");
                    // Only user drags are saved. The initial setProgress above updates the label
                    // without writing.
                    if (user) T6Ui.setString(a, "touch_sprint_threshold", Integer.toString(p + 50));
                }
                @Override public void onStartTrackingTouch(SeekBar b) {}
                @Override public void onStopTrackingTouch(SeekBar b) {}
            });
            row.addView(seek, new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(valueText);
        }
        // The combined switch is on only when both keys are true, with the smart key defaulting to
        // true. Toggling writes the same value to both.
        final boolean combined = T6Ui.getBool(a, "touch_ads_fire", false)
                && T6Ui.getBool(a, "touch_ads_fire_smart", true);
        toggle(content, s(R.string.v2_aim_fire), s(R.string.v2_aim_fire_desc), combined, true, on -> {
            T6Ui.setBool(a, "touch_ads_fire", on);
            T6Ui.setBool(a, "touch_ads_fire_smart", on);
        });
        label(content, s(R.string.v2_gyro));
        final boolean gyro = T6Ui.getBool(a, "gyro_enabled", false);
        // Re-renders so the three gyro rows below become enabled or disabled with the switch.
        toggle(content, s(R.string.v2_gyro_enable), null, gyro, true, on -> {
            T6Ui.setBool(a, "gyro_enabled", on);
            render();
        });
        // Stored as tenths and shown with one decimal: 10 shows "1.0x", and the ADS default of 6
        // shows "0.6x".
        nav(content, s(R.string.v2_gyro_sens),
                String.format(Locale.ROOT, "%.1fx", T6Ui.getInt(a, "gyro_sens", 10) / 10f), gyro,
                () -> chooseGyroSens("gyro_sens"));
        nav(content, s(R.string.v2_gyro_sens_ads),
                String.format(Locale.ROOT, "%.1fx", T6Ui.getInt(a, "gyro_sens_ads", 6) / 10f), gyro,
                () -> chooseGyroSens("gyro_sens_ads"));
        final String[] modeNames = {s(R.string.v2_gyro_always), s(R.string.v2_gyro_aim), s(R.string.v2_gyro_noaim)};
        // An unknown stored mode falls back to index 0, always.
        final int m = Math.max(0, find(GYRO_MODES, T6Ui.getString(a, "gyro_mode", "always")));
        nav(content, s(R.string.v2_gyro_mode), modeNames[m], gyro,
                () -> new AlertDialog.Builder(a).setTitle(R.string.v2_gyro_mode)
                        .setSingleChoiceItems(modeNames, m, (d, w) -> {
                            d.dismiss();
                            T6Ui.setString(a, "gyro_mode", GYRO_MODES[w]);
                            render();
                        }).setNegativeButton(R.string.action_cancel, null).show());
    }

    /**
     * Clamps the stored value to 50..100 and falls back to 85 when it is not a number: "120" gives
     * 100, "abc" gives 85.
     */
    private int sprintThreshold() {
        try {
            return Math.max(50, Math.min(100,
                    Integer.parseInt(T6Ui.getString(a, "touch_sprint_threshold", "85"))));
        } catch (NumberFormatException e) {
            return 85;
        }
    }

    /**
     * Shows the fixed sensitivity list with the stored value checked. A stored value not in
     * GYRO_SENS_X10 leaves checked at -1, so nothing is preselected. Picking writes the tenths and
     * re-renders.
     */
    private void chooseGyroSens(String key) {
        final String[] labels = new String[GYRO_SENS_X10.length];
        final int current = T6Ui.getInt(a, key, "gyro_sens".equals(key) ? 10 : 6);
        int checked = -1;
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.format(Locale.ROOT, "%.1fx", GYRO_SENS_X10[i] / 10f);
            if (GYRO_SENS_X10[i] == current) checked = i;
        }
        new AlertDialog.Builder(a)
                .setTitle("gyro_sens".equals(key) ? R.string.v2_gyro_sens : R.string.v2_gyro_sens_ads)
                .setSingleChoiceItems(labels, checked, (d, w) -> {
                    d.dismiss();
                    T6Ui.setInt(a, key, GYRO_SENS_X10[w]);
                    render();
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    // ---- touch layout: the two card columns ----

    private void renderLayout() {
        // Left column: profile presets and the editor launcher. Right column: touch mode and
        // behaviour toggles. The two built-in profiles come first, then the custom ones in the
        // order T6Ui returns them.
        LinearLayout[] col = columns();
        final String profile = T6Ui.touchProfile(a);
        LinearLayout profileCard = card(col[0], s(R.string.v2_layout_presets),
                touchProfileName(profile), true);
        final List<String> ids = new ArrayList<>();
        ids.add("codm");
        ids.add("x360");
        ids.addAll(T6Ui.customTouchProfiles(a));
        final List<TextView> chips = new ArrayList<>();
        for (final String id : ids)
            chips.add(chip(touchProfileName(id), id.equals(profile), true, () -> {
                T6Ui.setTouchProfile(a, id);
                Log.i(TAG, "launcher v2: touch profile=" + id);
                render();
            }));
        chipRows(profileCard, chips, 2);
        paragraph(profileCard, s(R.string.v2_layout_presets_note), V2Theme.TEXT_DIM, 12);
        final LinearLayout edit = card(col[0], s(R.string.v2_layout_editor), null, true);
        paragraph(edit, s(R.string.v2_layout_editor_desc), V2Theme.TEXT_DIM, 12);
        button(edit, s(R.string.v2_layout_editor), () -> {
            a.startInternal(new Intent(a, TouchControlsActivity.class)); });
        // Stored touch_mode values, parallel to names.
        final String[] modes = {
                "auto",
                "on",
                "off"
        };
        final int[] names = {
                R.string.touch_mode_auto,
                R.string.touch_mode_on,
                R.string.touch_mode_off
        };
        final String mode = T6Ui.getString(a, "touch_mode", "auto");
        final LinearLayout modeCard = card(col[1],
                s(R.string.settings_touch_mode_label), null, true);
        final List<TextView> modeChips = new ArrayList<>();
        for (int i = 0; i < modes.length; i++) {
            final String value = modes[i];
            modeChips.add(chip(s(names[i]), value.equals(mode), true, () -> {
                T6Ui.setString(a, "touch_mode", value);
                render();
            }));
        }
        chipRows(modeCard, modeChips, 3);
        LinearLayout behCard = card(col[1], s(R.string.v2_layout_behaviour), null, true);
        toggle(behCard, s(R.string.settings_touch_toggle_lean), null,
                T6Ui.getBool(a, "touch_toggle_lean", true), true,
                on -> T6Ui.setBool(a, "touch_toggle_lean", on));
        toggle(behCard, s(R.string.v2_auto_sprint), null,
                T6Ui.getBool(a, "touch_stick_sprint", true), true,
                on -> T6Ui.setBool(a, "touch_stick_sprint", on));
        toggle(behCard, s(R.string.v2_free_aim), null,
                T6Ui.getBool(a, "touch_aim_drag", true), true,
                on -> T6Ui.setBool(a, "touch_aim_drag", on));
    }

    /**
     * Custom profiles show their saved name, or "Custom" when it is empty. Every non-custom id
     * other than "x360" shows the codm name.
     */
    private String touchProfileName(String profile) {
        if (T6TouchLayout.isCustom(profile)) {
            String n = T6Ui.loadTouchLayout(a, profile).name;
            return n == null || n.isEmpty() ? "Custom" : n;
        }
        return s("x360".equals(profile)
                ? R.string.touch_profile_x360 : R.string.touch_profile_codm);
    }

    // ---- controls -> external ----

    private void openPadTest() {
        // padTestLog is non-null only while this dialog is open. The dismiss listener nulls it,
        // after which onPadKey and onPadMotion return false and leave events to the activity.
        padTestLog = a.text(s(R.string.v2_ext_test_hint), 15, false, 0xFFFFFFFF);
        padTestLog.setPadding(dp(20), dp(12), dp(20), dp(12));
        padTestLog.setMinLines(8);
        new android.app.AlertDialog.Builder(a)
                .setTitle(s(R.string.v2_ext_test_title) + " — " + T6Ui.firstControllerName(a))
                .setView(padTestLog)
                .setPositiveButton(R.string.v2_close, null)
                .setOnDismissListener(d -> padTestLog = null)
                .show();
    }

    /** Called by the Activity for pad key events while the pad test is open. */
    boolean onPadKey(android.view.KeyEvent event) {
        // Returning true consumes the event, which happens only while the test dialog is open and
        // the event comes from a pad.
        if (padTestLog == null || !fromPad(event.getSource())) return false;
        // Shortens key names for display, for example KEYCODE_BUTTON_A becomes BUTTON_A.
        final String name = android.view.KeyEvent.keyCodeToString(event.getKeyCode())
                .replace("KEYCODE_", "");
        // Down adds the key and up removes it. Other actions change nothing but still refresh the
        // text.
        if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) held.add(name);
        else if (event.getAction() == android.view.KeyEvent.ACTION_UP) held.remove(name);
        updatePadTest();
        return true;
    }

    /** Called by the Activity for pad axis motion while the pad test is open. */
    boolean onPadMotion(android.view.MotionEvent event) {
        if (padTestLog == null || !fromPad(event.getSource())) return false;
        // Formats both sticks to two signed decimals, the triggers as the larger of the trigger
        // and brake or gas axes, and the D-pad hat as whole signed numbers.
        axes = String.format(java.util.Locale.ROOT,
                "L ( %+.2f , %+.2f )   R ( %+.2f , %+.2f )\nLT %.2f   RT %.2f   D-pad ( %+.0f , %+.0f )",
                event.getAxisValue(android.view.MotionEvent.AXIS_X),
                event.getAxisValue(android.view.MotionEvent.AXIS_Y),
                event.getAxisValue(android.view.MotionEvent.AXIS_Z),
                event.getAxisValue(android.view.MotionEvent.AXIS_RZ),
                Math.max(event.getAxisValue(android.view.MotionEvent.AXIS_LTRIGGER),
                         event.getAxisValue(android.view.MotionEvent.AXIS_BRAKE)),
                Math.max(event.getAxisValue(android.view.MotionEvent.AXIS_RTRIGGER),
                         event.getAxisValue(android.view.MotionEvent.AXIS_GAS)),
                event.getAxisValue(android.view.MotionEvent.AXIS_HAT_X),
                event.getAxisValue(android.view.MotionEvent.AXIS_HAT_Y));
        updatePadTest();
        return true;
    }

    /**
     * Buttons are joined with " + " in press order, or shown as a dash when none are held. The
     * axis block falls back to the hint until motion has been seen.
     */
    private void updatePadTest() {
        if (padTestLog == null) return;
        padTestLog.setText(s(R.string.v2_ext_test_buttons) + ": "
                + (held.isEmpty() ? "–" : TextUtils.join(" + ", held)) + "\n\n"
                + (axes.isEmpty() ? s(R.string.v2_ext_test_hint) : axes));
    }

    // ---- language ----

    static final String[] LANGUAGE_TAGS = {"en-US", "pt-BR", "es", "fr", "id"};
    /**
     * Parallel to LANGUAGE_TAGS: index i is the display name for tag i.
     */
    static final int[] LANGUAGE_NAMES = {R.string.language_en_us, R.string.language_pt_br,
            R.string.language_es, R.string.language_fr, R.string.language_id};

    private void renderLanguage() {
        String current = T6Ui.getString(a, "language", "en-US");
        // A stored tag not in the list is treated as en-US, so exactly one row is marked.
        if (find(LANGUAGE_TAGS, current) < 0) current = "en-US";
        for (int i = 0; i < LANGUAGE_TAGS.length; i++) {
            final String tag = LANGUAGE_TAGS[i];
            final boolean on = tag.equals(current);
            LinearLayout row = rowShell(content, true);
            texts(row, s(LANGUAGE_NAMES[i]),
                    "en-US".equals(tag) ? s(R.string.v2_default) : null);
            TextView radio = a.text(on ? "●" : "○", 20, true, 0xFFFFFFFF);
            if (on) a.theme.register(radio::setTextColor);
            row.addView(radio);
            pressFeedback(row);
            final String old = current;
            row.setOnClickListener(v -> {
                // Tapping the current language does nothing. Any other row stores the tag and
                // recreates the activity, which rebuilds the whole UI in the new language.
                if (tag.equals(old)) return;
                T6Ui.setString(a, "language", tag);
                Log.i(TAG, "launcher v2: language=" + tag);
                a.recreate();
            });
        }
    }

    // ---- about ----

    private void renderAbout() {
        // Four outbound link rows, then a framed block of three notice lines and the version line.
        link(R.drawable.ic_discord, true, s(R.string.v2_discord), "https://chat-invite.example/");
        link(R.drawable.ic_v2_youtube, false, s(R.string.v2_youtube), YOUTUBE_URL);
        link(R.drawable.ic_v2_android, false, s(R.string.v2_gh_android), "https://android-port.example/releases");
        link(R.drawable.ic_v2_switch, false, s(R.string.v2_gh_switch), GITHUB_SWITCH_URL);
        label(content, s(R.string.v2_notice_title));
        LinearLayout notice = new LinearLayout(a);
        notice.setOrientation(LinearLayout.VERTICAL);
        V2Chamfer rowFrame = new V2Chamfer(dp, 10, 10f, V2Theme.ROW, false);
        a.theme.register(rowFrame);
        notice.setBackground(rowFrame);
        notice.setPadding(dp(10), dp(8), dp(10), dp(10));
        final int[] lines = {R.string.v2_notice_1, R.string.v2_notice_2, R.string.v2_notice_3};
        for (int l : lines) {
            TextView t = a.text(s(l), 14, false, 0xFFE3E8EE);
            t.setLineSpacing(0, 1.15f);
            t.setPadding(0, dp(4), 0, dp(4));
            notice.addView(t);
        }
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.setMargins(0, dp(6), 0, 0);
        content.addView(notice, p);
        paragraph(content, s(R.string.v2_version, BuildConfig.VERSION_NAME), V2Theme.TEXT_DIM, 12);
    }

    private void link(int icon, boolean tintWhite, String title, String url) {
        LinearLayout row = rowShell(content, true);
        ImageView ic = new ImageView(a);
        ic.setImageResource(icon);
        if (tintWhite) ic.setColorFilter(0xFFFFFFFF);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(28), dp(28));
        ip.setMargins(0, 0, dp(14), 0);
        row.addView(ic, ip);
        texts(row, title, url.replaceFirst("^https?://", ""));
        TextView arrow = a.text("›", 26, true, 0xFFFFFFFF);
        a.theme.register(arrow::setTextColor);
        row.addView(arrow);
        pressFeedback(row);
        row.setOnClickListener(v -> {
            try {
                // With no app able to open the link, a toast is shown instead of the exception.
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                Log.i(TAG, "launcher v2: link opened " + url);
            } catch (ActivityNotFoundException e) {
                toast(s(R.string.discord_unavailable));
            }
        });
    }

    // ---- kennel ----

    /** Fills the kennel entry in Settings off the main thread. */
    private void refreshKennel(T6Config config) {
        // Captures the current value view. If render runs again meanwhile, this view is detached
        // and its result is dropped at the isAttachedToWindow check.
        final TextView value = kennelValue;
        if (value == null) return;
        final String gamePath = config.gameDirPath;
        new Thread(() -> {
            String text;
            try {
                if (gamePath == null || gamePath.isEmpty()) {
                    text = s(R.string.kennel_no_folder);
                } else {
                    final File saved = new File(a.getFilesDir(), "kennel.json");
                    // When no manifest is cached and the updater is configured, fetches it once
                    // and caches it in kennel.json for later checks.
                    if (!saved.isFile() && T6Updater.configured()) {
                        final String json = new T6Updater(a.getFilesDir(), a.getCacheDir(), BuildConfig.VERSION_CODE)
                                .kennelManifestText();
                        Files.write(saved.toPath(), json.getBytes(StandardCharsets.UTF_8));
                    }
                    if (!saved.isFile()) {
                        text = s(R.string.kennel_home_missing);
                    } else {
                        final T6KennelPackage.Manifest m = T6KennelPackage.parse(new String(
                                Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
                        // Verifies the game folder against the cached manifest, showing the
                        // installed version or the download size when it is missing.
                        text = T6KennelPackage.verify(new File(gamePath), m,
                                a.getSharedPreferences(T6Ui.PREFS, Context.MODE_MULTI_PROCESS))
                                ? s(R.string.kennel_state_installed, m.version)
                                : s(R.string.kennel_state_missing, Formatter.formatFileSize(a, m.size));
                    }
                }
            } catch (Exception e) {
                // Any failure, including a failed fetch or parse, shows the "missing" text and
                // logs the message.
                text = s(R.string.kennel_home_missing);
                Log.w(TAG, "launcher v2: kennel check: " + e.getMessage());
            }
            final String result = text;
            a.runOnUiThread(() -> {
                // Leaves the text alone while an install is running, so the check does not
                // overwrite progress.
                if (!kennelBusy && value.isAttachedToWindow()) value.setText(result);
            });
        }, "v2-kennel-check").start();
    }

    private void kennelStatus(String text) {
        // Posts to the UI thread and writes into whichever kennelValue is current then. Nothing is
        // shown if Settings has been re-rendered away from the row.
        a.runOnUiThread(() -> { if (kennelValue != null) kennelValue.setText(text); });
    }

    /** Fetches the kennel manifest and installs the package when it is
     *  missing. Runs off the main thread. */
    private void kennelCheckAndInstall() {
        // Ignores taps while an install runs. A missing game folder is reported without starting a
        // thread.
        if (kennelBusy) return;
        final T6Config config = a.launch.config();
        if (config.gameDirPath == null || config.gameDirPath.isEmpty()) {
            kennelStatus(s(R.string.kennel_no_folder));
            return;
        }
        kennelBusy = true;
        final File gameDir = new File(config.gameDirPath);
        new Thread(() -> {
            try {
                final T6Updater updater = new T6Updater(a.getFilesDir(), a.getCacheDir(), BuildConfig.VERSION_CODE);
                // The sequence is: fetch the manifest, cache it, compare the installed state,
                // download with progress, install, record the version, delete the zip. Any
                // exception stops the sequence and is reported.
                final String manifestText = updater.kennelManifestText();
                final T6KennelPackage.Manifest manifest = T6KennelPackage.parse(manifestText);
                // Cache the manifest for the Settings entry.
                java.nio.file.Files.write(new File(a.getFilesDir(), "kennel.json").toPath(),
                        manifestText.getBytes(StandardCharsets.UTF_8));
                // The installed version is read from shared preferences, with -1 when none has
                // been recorded.
                final int installed = a.getSharedPreferences(T6Ui.PREFS, Context.MODE_MULTI_PROCESS)
                        .getInt("kennel_version", -1);
                final T6KennelPackage.State state = T6KennelPackage.state(gameDir, installed, manifest);
                final String size = android.text.format.Formatter.formatFileSize(a, manifest.size);
                if (state == T6KennelPackage.State.INSTALLED) {
                    kennelStatus(s(R.string.kennel_state_installed, manifest.version));
                    return;
                }
                // The progress percentage uses long arithmetic: 30 done of 120 gives 25. An
                // unknown total (0) shows 0%.
                final File zip = updater.downloadKennel(manifest,
                        (what, done, total) -> kennelStatus(
                                s(R.string.kennel_progress, total > 0 ? (int) (done * 100 / total) : 0, size)));
                kennelStatus(s(R.string.kennel_installing));
                // The installed version is recorded only after install returns without an
                // exception.
                T6KennelPackage.install(zip, gameDir, manifest);
                a.getSharedPreferences(T6Ui.PREFS, Context.MODE_MULTI_PROCESS).edit()
                        .putInt("kennel_version", manifest.version).apply();
                //noinspection ResultOfMethodCallIgnored
                zip.delete();
                kennelStatus(s(R.string.kennel_state_installed, manifest.version));
            } catch (Exception e) {
                Log.w(TAG, "launcher v2: kennel: " + e.getMessage());
                kennelStatus(s(R.string.kennel_failed, String.valueOf(e.getMessage())));
            } finally {
                // Runs on every path, including the early return for an installed package, so
                // later taps are accepted again.
                kennelBusy = false;
            }
        }, "v2-kennel-install").start();
    }

    /** TextWatcher as a single-method lambda target. */
    private static final class Watcher implements android.text.TextWatcher {
        /**
         * Calls the single callback from afterTextChanged with the whole current text. The other
         * two TextWatcher methods do nothing.
         */
        private final V2Options.OnText w;
        Watcher(V2Options.OnText w) { this.w = w; }
        @Override public void beforeTextChanged(CharSequence s, int i, int c, int after) {}
        @Override public void onTextChanged(CharSequence s, int i, int b, int c) {}
        @Override public void afterTextChanged(android.text.Editable s) { w.changed(s.toString()); }
    }

    /**
     * Callback type for Watcher, so a lambda can take a field's full text.
     */
    private interface OnText { void changed(String value); }


    // ---- folder / permissions (SAF) ----

    private void toast(String message) {
        // Long toasts, used for every user-facing error and confirmation on this page.
        android.widget.Toast.makeText(a, message, android.widget.Toast.LENGTH_LONG).show();
    }

    private void pickFolder() {
        // ACTION_OPEN_DOCUMENT_TREE with a persistable grant; the result comes
        // back through onActivityResult below.
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        // Open where the user already picked: re-pointing at the same folder
        // must not mean hunting for it again.
        final Uri previous = T6TreeAccess.parse(a.launch.config().gameDirUri);
        if (previous != null)
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, previous);
        try {
            // Devices without a folder picker get a toast instead of an exception.
            a.startInternalForResult(intent, REQUEST_PICK_TREE);
        } catch (ActivityNotFoundException e) {
            toast(s(R.string.settings_no_folder_picker));
        }
    }

    /**
     * Returns true when the request code belongs to this class, even for a cancelled pick, so the
     * activity stops handling it.
     */
    boolean onActivityResult(int request, int result, Intent data) {
        if (request == REQUEST_DRIVER_IMPORT) {
            if (result == android.app.Activity.RESULT_OK && data != null
                    && data.getData() != null) importDriver(data.getData());
            return true;
        }
        // Any code other than the two handled here is left to the caller.
        if (request != REQUEST_PICK_TREE) return false;
        if (result != android.app.Activity.RESULT_OK || data == null
                || data.getData() == null) {
            toast(s(R.string.folder_picker_cancelled));
            return true;
        }
        final Uri tree = data.getData();
        // The tree is applied only once the persistable read grant has been taken.
        if (!T6TreeAccess.takePersistableReadPermission(a, tree, data.getFlags())) {
            toast(s(R.string.v2_folder_no_grant));
            return true;
        }
        applyFolder(tree);
        return true;
    }

    /** Stores the picked tree with its raw path, state and detail. */
    private void applyFolder(Uri tree) {
        // Loads a probe copy of the config, points it at the new tree with no raw path, and
        // inspects it. The probe is inspected only and never saved. The real store is then updated
        // with the results.
        final T6ConfigStore store = a.launch.store();
        final T6Config probe = store.load();
        final T6SafStore oldStore = T6SafStore.forTree(a, probe.gameDirUri,
                probe.gameDirDisplay);
        // The nickname is read from the previous tree before the switch, so it can move to the new
        // one.
        final String carriedNick = T6PlayerName.load(oldStore, "");
        probe.gameDirUri = tree.toString();
        probe.gameDirPath = "";
        final T6FolderReader.Snapshot snap = T6FolderReader.inspect(a, probe);
        final String rawPath = snap.rawReadable ? snap.rawPath : "";
        // An unreadable raw path turns any non-FAIL result into WARN. Otherwise the level name is
        // stored.
        final String state = !snap.rawReadable && snap.result.level != T6GameData.Level.FAIL
                ? "WARN" : snap.result.level.name();
        final String displayName = T6TreeAccess.displayNameFor(tree);
        final String detail = T6FolderReader.describe(a, snap);
        try {
            // A failed write is reported, but the nickname sync and re-render still run.
            store.update(c -> {
                c.gameDirUri = tree.toString();
                c.gameDirDisplay = displayName;
                c.gameDirPath = rawPath;
                c.gameDirState = state;
                c.gameDirDetail = detail;
            });
        } catch (java.io.IOException e) {
            toast(s(R.string.menu_config_write_failed, e.getMessage()));
        }
        // Rebind the SAF store to the new tree and carry the nickname over.
        final String typed = a.typedNickname().trim();
        // A typed nickname takes precedence over the one carried from the previous tree.
        T6SafStore.syncInto(a, tree.toString(), displayName,
                typed.isEmpty() ? carriedNick : typed);
        Log.i(TAG, "launcher v2: folder " + displayName
                + " state=" + state + " path=" + rawPath);
        // Before Android 11 (R), a tree without a readable raw path triggers a storage read
        // permission request if that permission is missing. keepAcrossNavigation is called before
        // the system dialog appears.
        if (!snap.rawReadable
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                && a.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            a.music().keepAcrossNavigation();
            a.requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_PERMISSIONS);
        }
        render();
    }

    private void requestPermissions() {
        // Collects every missing runtime permission and asks for them in one request. On R and
        // later it opens the all-files access screen when needed, and then offers the folder
        // picker if no folder is set.
        final List<String> missing = new ArrayList<>();
        if (a.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED)
            missing.add(Manifest.permission.RECORD_AUDIO);
        // Storage permissions are only requested before R. From R on, all-files access comes from
        // the settings screen below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            for (String p : new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE})
                if (a.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
                    missing.add(p);
        }
        if (!missing.isEmpty()) {
            a.music().keepAcrossNavigation();
            a.requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && !T6TreeAccess.hasAllFilesAccess()) {
            try {
                // Tries the app-specific all-files screen first, then the general list. If neither
                // exists, a toast is shown.
                a.startInternal(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + a.getPackageName())));
            } catch (ActivityNotFoundException fallback) {
                try {
                    a.startInternal(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                } catch (ActivityNotFoundException none) {
                    toast(s(R.string.settings_no_files_access_screen));
                }
            }
        } else if (missing.isEmpty()) {
            // Reached before R, or on R and later when all-files access is already granted. It
            // confirms only when no permission was missing.
            toast(s(R.string.v2_permissions_ok));
        }
        // Opening the folder picker comes last, so it starts after any permission request above.
        if (!a.launch.config().hasFolder()) pickFolder();
    }
}

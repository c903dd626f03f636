package org.rendabex.bo2android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Launcher v2 — an intro video that cross-fades into three mode cards (Single Player /
 * Multiplayer / Zombies), a MENU bar opening the options sections, a nickname field, and
 * music / version buttons, all tinted by the selected mode's colour.
 */
public final class LauncherV2Activity extends Activity {

    private static final String TAG = "t6android";
    private static final String STATE_INTRO_DONE = "v2_intro_done";
    private static final String STATE_MODE = "v2_mode";
    private static final String STATE_SECTION = "v2_section";
    /** Duration of the intro → main screen cross-fade. */
    private static final long CROSSFADE_MS = 1000L;

    /** No mode selected: the neutral palette (see {@link #modeColor(String)}). */
    static final String MODE_NONE = "";
    static final String MODE_SP = "sp";   // Single Player
    static final String MODE_MP = "mp";   // Multiplayer
    static final String MODE_ZM = "zm";   // Zombies

    private FrameLayout root;
    /** Launch & update handling — see {@link V2Launch}. */
    V2Launch launch;

    /** The main screen: background, top bar, nickname, mode cards and bottom buttons. */
    private FrameLayout mainLayer;
    /** The options menu overlay. */
    private FrameLayout menuLayer;
    /** The menu sections, see {@link V2Options}. */
    V2Options options;
    private EditText nickField;
    private ImageView volume;
    private TextureView introView;
    private MediaPlayer introPlayer;
    /** The intro player's output, made from the TextureView's SurfaceTexture; released with it. */
    private Surface introSurface;
    private FrameLayout introHolder;
    /** True once the intro has started fading into the main screen. */
    private boolean introDone;
    private boolean resumed;
    /** Guards the one-shot cross-fade: completion, error and the timed tick can each fire it. */
    private boolean crossfading;

    /** The palette tinting the background, the frames and the lines. */
    final V2Theme theme = new V2Theme();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable introFadeTick = this::crossfade;

    /** Selected mode — MODE_NONE until the player picks one; back on the main screen resets it. */
    private String mode = MODE_NONE;
    private final View[] cards = new View[3];
    private final V2Chamfer[] cardFrames = new V2Chamfer[3];
    /**
     * -1 means no section is open.
     */
    private int openSection = -1;
    float dp;

    String currentMode() { return mode; }
    /** The nickname shown in the field (or the saved one before the screen is first built). */
    String typedNickname() { return nickField == null ? launch.nickname() : nickField.getText().toString(); }

    /** Trims the field and saves it as the nickname. */
    private void commitNickname() {
        if (nickField == null) return;
        String t = nickField.getText().toString().trim();
        // The text is rewritten only when trimming changed it, so plain edits leave the caret and
        // text alone.
        if (!t.equals(nickField.getText().toString())) nickField.setText(t);
        launch.saveNickname(t);
    }

    /** Focuses the nickname field and raises the keyboard. */
    void focusNickname() {
        EditText f = nickField;
        if (f == null) return;
        // Leave the menu first so the field is visible.
        if (menuLayer != null && menuLayer.getVisibility() == View.VISIBLE) closeMenu();
        f.requestFocus();
        // Puts the caret after the existing text.
        f.setSelection(f.getText().length());
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null) im.showSoftInput(f, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Hide the IME and clear the field's focus — the player finished the name. */
    private void hideKeyboard() {
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null && nickField != null) im.hideSoftInputFromWindow(nickField.getWindowToken(), 0);
        if (nickField != null) nickField.clearFocus();
        T6Ui.applyImmersive(this);
    }

    /** The background music. */
    V2Music music() { return V2Music.get(this); }

    @Override
    protected void attachBaseContext(Context base) {
        // A stored "system" language falls back to en-US.
        if ("system".equals(T6Ui.getString(base, "language", "en-US"))) {
            T6Ui.setString(base, "language", "en-US");
        }
        super.attachBaseContext(T6Ui.wrapLocale(base));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        org.lorvolin.port135257.Entry.show(this);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Lay the content out into the display cutout area.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        dp = getResources().getDisplayMetrics().density;
        T6Renderer.selected(getFilesDir());
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        setContentView(root);
        T6Ui.applyImmersive(this);

        launch = new V2Launch(this);
        options = new V2Options(this);
        // A recreated activity that already showed the intro goes straight to the main screen and
        // skips the video.
        introDone = state != null && state.getBoolean(STATE_INTRO_DONE, false);
        if (state != null) {
            mode = state.getString(STATE_MODE, MODE_NONE);
            openSection = state.getInt(STATE_SECTION, -1);
        }

        if (introDone) {
            showMain();
            launch.checkForUpdates();
        } else {
            playIntro();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean(STATE_INTRO_DONE, introDone);
        out.putString(STATE_MODE, mode);
        // A section is saved only while the menu is showing, so a closed menu is not reopened
        // after recreation.
        out.putInt(STATE_SECTION, menuLayer != null && menuLayer.getVisibility() == View.VISIBLE ? openSection : -1);
    }

    // ═══ INTRO — the video that precedes everything ══════════════════════════════

    private void playIntro() {
        // The menu is built BEHIND the intro, invisible, so it is ready for the reveal.
        // Music and the update check wait for the cross-fade.
        showMain(false);
        // The main screen and menu stay at alpha 0 behind the intro until crossfade() raises them.
        mainLayer.setAlpha(0f);
        menuLayer.setAlpha(0f);

        introHolder = new FrameLayout(this);
        introHolder.setBackgroundColor(0xFF000000);
        // The main layer under the intro is only transparent, not hidden, and transparent views
        // still get touches. The clickable holder keeps taps from reaching the cards during the
        // video.
        introHolder.setClickable(true);   // swallow taps
        root.addView(introHolder, new FrameLayout.LayoutParams(-1, -1));
        introView = new TextureView(this);
        introHolder.addView(introView, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        introView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) {
                introSurface = new Surface(s);
                startIntroPlayer(introSurface);
            }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) {}
            // Returning true lets the TextureView release the SurfaceTexture itself.
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture s) { return true; }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture s) {}
        });
        Log.i(TAG, "launcher v2: intro started (menu prepared behind it)");
    }

    /**
     * True when an H.264 decoder — a hardware one on API 29+, any but the stock software ones
     * (c2.android, OMX.google) below it — handles 3840x2160 at 30 fps and reports level 5.2 or
     * higher.
     */
    private static boolean introDecodes4k() {
        try {
            android.media.MediaCodecList list =
                    new android.media.MediaCodecList(android.media.MediaCodecList.REGULAR_CODECS);
            for (android.media.MediaCodecInfo info : list.getCodecInfos()) {
                if (info.isEncoder()) continue;
                // API 29+ tells hardware decoders apart; older releases skip the stock software
                // ones by name.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    if (!info.isHardwareAccelerated()) continue;
                } else if (info.getName().toLowerCase(java.util.Locale.ROOT)
                        .matches("(c2\\.android|omx\\.google)\\..*")) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if (!type.equalsIgnoreCase("video/avc")) continue;
                    android.media.MediaCodecInfo.CodecCapabilities caps =
                            info.getCapabilitiesForType(type);
                    android.media.MediaCodecInfo.VideoCapabilities v = caps.getVideoCapabilities();
                    if (v == null || !v.areSizeAndRateSupported(3840, 2160, 30)) continue;
                    for (android.media.MediaCodecInfo.CodecProfileLevel pl : caps.profileLevels) {
                        // AVC level constants grow with the level, so >= means level 5.2 or
                        // higher.
                        if (pl.level >= android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel52) {
                            Log.i(TAG, "launcher v2: 4K H.264 decoder " + info.getName());
                            return true;
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "launcher v2: intro decoder query: " + e.getMessage());
        }
        return false;
    }

    private void startIntroPlayer(Surface surface) {
        introPlayer = new MediaPlayer();
        // The 4K track only where the device can decode it (see introDecodes4k).
        int introRes = introDecodes4k() ? R.raw.v2_intro4k : R.raw.v2_intro_app;
        Log.i(TAG, "launcher v2: intro video " + (introRes == R.raw.v2_intro4k
                ? "v2_intro4k (3840x2160)" : "v2_intro_app (854x480, no 4K H.264 decoder)"));
        try {
            introPlayer.setDataSource(this,
                    Uri.parse("android.resource://" + getPackageName() + "/" + introRes));
        } catch (java.io.IOException e) {
            Log.w(TAG, "launcher v2: intro video: " + e.getMessage());
            crossfade();
            return;
        }
        introPlayer.setSurface(surface);
        introPlayer.setOnPreparedListener(mp -> {
            int vw = mp.getVideoWidth(), vh = mp.getVideoHeight();
            // Before the first layout pass root can measure 0, so the display size stands in.
            int w = root.getWidth() > 0 ? root.getWidth() : getResources().getDisplayMetrics().widthPixels;
            int h = root.getHeight() > 0 ? root.getHeight() : getResources().getDisplayMetrics().heightPixels;
            if (vw > 0 && vh > 0) {
                // Uniform scale that COVERS the screen: the larger of the two axis ratios, so
                // the centered view crops the overflow instead of letterboxing or distorting.
                float scale = Math.max((float) w / vw, (float) h / vh);
                introView.setLayoutParams(new FrameLayout.LayoutParams(
                        Math.round(vw * scale), Math.round(vh * scale), Gravity.CENTER));
                Log.i(TAG, "launcher v2: intro " + vw + "x" + vh + " scaled to cover " + w + "x" + h);
            }
            // When paused, playback waits for onResume. The timed fade is still scheduled from
            // now.
            if (resumed) mp.start();
            // Start the cross-fade CROSSFADE_MS before the end, minus 100 ms of slack, so it
            // finishes before playback runs out.
            long at = Math.max(0L, mp.getDuration() - CROSSFADE_MS - 100L);
            handler.postDelayed(introFadeTick, at);
        });
        introPlayer.setOnCompletionListener(mp -> crossfade());
        introPlayer.setOnErrorListener((mp, what, extra) -> {
            Log.w(TAG, "launcher v2: intro video error " + what + "/" + extra);
            crossfade();
            return true;
        });
        introPlayer.prepareAsync();
    }

    private boolean crossfadeDone() { return introPlayer == null; }

    /**
     * The reveal: fades the main screen in while the intro fades out, then releases the
     * player and checks for updates.
     */
    private void crossfade() {
        // Completion, the error listener, a failed setDataSource and the timed tick can all land
        // here. Only the first call runs; later calls return at once.
        if (crossfading) return;
        crossfading = true;
        introDone = true;
        // Drops the pending timed tick so it cannot fire after a completion- or error-triggered
        // fade has started.
        handler.removeCallbacks(introFadeTick);
        Log.i(TAG, "launcher v2: intro cross-fade into the main screen (" + CROSSFADE_MS + " ms)");
        // The music starts with the reveal, not during the video.
        music().ensure(modeMusic(mode));
        Interpolator ease = new AccelerateDecelerateInterpolator();
        mainLayer.animate().alpha(1f).setDuration(CROSSFADE_MS).setInterpolator(ease).start();
        // The menu layer has no fade of its own. It is still GONE here, so only its alpha needs
        // restoring.
        menuLayer.setAlpha(1f);
        // With no intro holder there is nothing to fade out, so the update check runs right away
        // rather than from the end action.
        if (introHolder == null) {
            launch.checkForUpdates();
            return;
        }
        // Clears the holder's black so the main screen shows through any area the scaled video
        // does not cover while the holder's alpha drops.
        introHolder.setBackgroundColor(0);

        // Kept in a local because the end action sets introHolder to null. The action must still
        // remove this exact view.
        FrameLayout holder = introHolder;
        holder.animate().alpha(0f).setDuration(CROSSFADE_MS)
                .setInterpolator(ease)
                .withEndAction(() -> {
                    // The player and its surface are released only after the fade ends, so the
                    // video keeps rendering while it fades out. Once introPlayer is null,
                    // crossfadeDone() turns true.
                    if (introPlayer != null) {
                        introPlayer.release();
                        introPlayer = null;
                        introSurface.release();
                    }
                    root.removeView(holder);
                    introHolder = null;
                    introView = null;
                    Log.i(TAG, "launcher v2: intro finished");
                    // The update check waits until the intro is fully gone.
                    launch.checkForUpdates();
                })
                .start();
    }

    // ═══ MAIN SCREEN — the cards + top bar + bottom buttons ══════════════════════

    int modeColor(String m) {
        switch (m) {
            case MODE_SP: return 0xFF3A9CC0;  // Single Player — blue
            case MODE_MP: return 0xFFFF7A18;  // Multiplayer — orange
            case MODE_ZM: return 0xFFE0252E;  // Zombies — red
            default:      return 0xFF61748A;  // no mode selected — neutral slate
        }
    }

    /** The per-mode menu track. */
    private int modeMusic(String m) {
        switch (m) {
            case MODE_SP: return R.raw.v2_menu_sp;
            case MODE_MP: return R.raw.v2_menu_mp;
            case MODE_ZM: return R.raw.v2_menu_zm;
            default:      return R.raw.v2_menu_sem_modo_selecionado;
        }
    }

    String modeName(String m) {
        switch (m) {
            case MODE_SP: return getString(R.string.v2_mode_sp);
            case MODE_MP: return getString(R.string.v2_mode_mp);
            case MODE_ZM: return getString(R.string.v2_mode_zm);
            default:      return "";
        }
    }

    private void showMain() { showMain(true); }

    private void showMain(boolean startMusic) {
        theme.set(modeColor(mode));
        mainLayer = new FrameLayout(this);
        root.addView(mainLayer, new FrameLayout.LayoutParams(-1, -1));
        ImageView bg = new ImageView(this);
        bg.setImageResource(R.drawable.v2_background);
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        theme.register(col -> bg.setColorFilter(V2Theme.glowFilter(col)));
        mainLayer.addView(bg, new FrameLayout.LayoutParams(-1, -1));

        // Top bar: hamburger + MENU.
        LinearLayout top = bar(true);
        top.addView(hamburger());
        TextView act = text(getString(R.string.v2_menu).toUpperCase(), 20, true, 0xFFFFFFFF);
        act.setPadding((int) (12 * dp), 0, (int) (28 * dp), 0);
        top.addView(act);
        // Reopens the last section, or the first one when none was open.
        top.setOnClickListener(v -> openMenu(openSection < 0 ? 0 : openSection));
        FrameLayout.LayoutParams topLp = new FrameLayout.LayoutParams(-2, (int) (46 * dp), Gravity.TOP | Gravity.START);
        topLp.setMargins((int) (16 * dp), (int) (12 * dp), 0, 0);
        mainLayer.addView(top, topLp);

        // Player nickname — top right.
        LinearLayout nameRow = new LinearLayout(this);
        nameRow.setGravity(Gravity.CENTER_VERTICAL);
        nameRow.setPadding((int) (16 * dp), 0, (int) (10 * dp), 0);
        V2Chamfer nf = new V2Chamfer(dp, 8, 11f, 0xEE0E141B, false);
        nf.setStrokeAlpha(0.9f);
        theme.register(nf);
        nameRow.setBackground(nf);
        // The name is saved on the IME action and on focus loss.
        nickField = new EditText(this);
        nickField.setSingleLine(true);
        nickField.setHint(getString(R.string.v2_nick_hint).toUpperCase());
        nickField.setHintTextColor(0x88A9B6C4);
        nickField.setTextColor(0xFFFFFFFF);
        nickField.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        nickField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        nickField.setBackground(null);            // no stock field chrome
        nickField.setPadding(0, 0, 0, 0);
        // Nicknames are capped at 15 characters as typed. Trimming happens on commit.
        nickField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        nickField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nickField.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        nickField.setText(launch.nickname());
        // Returning true consumes the Done action, so the IME does not handle it again.
        nickField.setOnEditorActionListener((tv, action, e) -> { commitNickname(); hideKeyboard(); return true; });
        // Losing focus another way (tapping away, a re-render) still saves the name.
        nickField.setOnFocusChangeListener((tv, has) -> { if (!has) commitNickname(); });
        nameRow.addView(nickField, new LinearLayout.LayoutParams((int) (140 * dp), -2));
        FrameLayout.LayoutParams nameLp = new FrameLayout.LayoutParams(-2, (int) (36 * dp),
                Gravity.TOP | Gravity.END);
        nameLp.setMargins(0, (int) (12 * dp), (int) (16 * dp), 0);
        mainLayer.addView(nameRow, nameLp);

        // Mode cards.
        LinearLayout cs = new LinearLayout(this);
        cs.setGravity(Gravity.CENTER);
        // This order must match the indexes used by cards, cardFrames and refreshCards().
        String[] modes = { MODE_SP, MODE_MP, MODE_ZM };
        int[] art = { R.drawable.v2_art_sp, R.drawable.v2_art_mp, R.drawable.v2_art_zm };
        // focusX = where to crop the wide art when fitting it to the tall card.
        float[] focus = { 0.64f, 0.5f, 0.5f };
        // Cards are 0.8 w/h and 58% of the screen height, capped at 26% of its width.
        int screenH = getResources().getDisplayMetrics().heightPixels;
        int screenW = getResources().getDisplayMetrics().widthPixels;
        int ch = (int) (screenH * 0.58f);
        // Example: a 2400x1080 landscape screen gives ch = 626 and cw = min(500, 624) = 500. On a
        // narrower screen the 26% width cap wins instead.
        int cw = Math.min((int) (ch * 0.80f), (int) (screenW * 0.26f));
        for (int i = 0; i < 3; i++) {
            View card = modeCard(i, modes[i], art[i], focus[i]);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cw, ch);
            lp.setMargins((int) (10 * dp), 0, (int) (10 * dp), 0);
            cs.addView(card, lp);
        }
        mainLayer.addView(cs, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));

        // Bottom-right: music toggle + version.
        LinearLayout br = new LinearLayout(this);
        br.setGravity(Gravity.CENTER_VERTICAL);
        volume = new ImageView(this);
        volume.setPadding((int) (8 * dp), (int) (6 * dp), (int) (8 * dp), (int) (6 * dp));
        volume.setOnClickListener(v -> { music().setMuted(!music().muted()); refreshVolumeIcon(); });
        br.addView(volume, new LinearLayout.LayoutParams((int) (48 * dp), (int) (42 * dp)));
        LinearLayout ver = bar(false);
        TextView verT = text(BuildConfig.VERSION_NAME.toUpperCase(), 13, false, 0xFFFFFFFF);
        verT.setLetterSpacing(0.18f);
        ver.setPadding(0, 0, 0, 0);
        ver.setGravity(Gravity.CENTER);
        verT.setGravity(Gravity.CENTER);
        verT.setPadding((int) (27 * dp), 0, (int) (27 * dp), 0);
        ver.addView(verT, new LinearLayout.LayoutParams(-2, -1));
        br.addView(ver, new LinearLayout.LayoutParams(-2, (int) (40 * dp)));
        FrameLayout.LayoutParams brLp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END);
        brLp.setMargins(0, 0, (int) (16 * dp), (int) (12 * dp));
        mainLayer.addView(br, brLp);
        refreshVolumeIcon();
        refreshCards();

        // The menu is prepared now, hidden, over the main screen.
        menuLayer = options.buildMenuLayer();
        menuLayer.setVisibility(View.GONE);
        root.addView(menuLayer, new FrameLayout.LayoutParams(-1, -1));

        if (startMusic) music().ensure(modeMusic(mode));
        // Reopens a section restored from saved state, once menuLayer exists.
        if (openSection >= 0) openMenu(openSection);
    }

    /** The speaker icon, with a red cross over it while the music is muted. */
    private void refreshVolumeIcon() {
        if (volume == null) return;
        // Mutated so the colour filter does not change other users of the same drawable.
        Drawable speaker = getDrawable(R.drawable.v2_ic_volume).mutate();
        speaker.setColorFilter(V2Theme.iconFilter(0xFFFFFFFF));
        boolean muted = music().muted();
        if (muted) {
            volume.setImageDrawable(new LayerDrawable(new Drawable[]{ speaker, new MuteCross(dp) }));
        } else {
            volume.setImageDrawable(speaker);
        }
        volume.setContentDescription(getString(muted ? R.string.v2_music_off : R.string.v2_music_on));
    }

    /** A chamfered, theme-tinted bar: the top MENU bar or the bottom version bar. */
    private LinearLayout bar(boolean top) {
        LinearLayout b = new LinearLayout(this);
        b.setGravity(Gravity.CENTER_VERTICAL);
        b.setPadding((int) (10 * dp), 0, 0, 0);
        V2Chamfer contour = new V2Chamfer(dp, top ? 4 : 2, 14f, 0xEE0E141B, false);
        contour.setStrokeAlpha(0.9f);
        theme.register(contour);
        b.setBackground(contour);
        return b;
    }

    /** Three theme-coloured lines. */
    private View hamburger() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < 3; i++) {
            View bar = new View(this);
            theme.register(bar::setBackgroundColor);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (26 * dp), (int) (4 * dp));
            lp.setMargins(0, i == 0 ? 0 : (int) (4 * dp), 0, 0);
            col.addView(bar, lp);
        }
        return col;
    }

    /** One mode card: a chamfered frame clipping the art, a dark scrim and the labels. */
    private View modeCard(int index, String cardMode, int artRes, float focusX) {
        V2Chamfer frame = new V2Chamfer(dp, 10, 16f, 0xFF050608, false);
        FrameLayout card = new FrameLayout(this) {
            @Override protected void dispatchDraw(Canvas canvas) {
                int save = canvas.save();
                // Clips the art and scrim to the chamfered outline so they don't spill past the
                // cut corners.
                canvas.clipPath(frame.outline());
                super.dispatchDraw(canvas);
                canvas.restoreToCount(save);
            }
        };
        theme.register(frame);
        card.setBackground(frame);
        cardFrames[index] = frame;
        int pad = (int) (3 * dp);
        // The 3 dp inset leaves the frame's stroke visible around the clipped art.
        card.setPadding(pad, pad, pad, pad);
        ImageView art = new FocusImageView(this, focusX);
        art.setImageResource(artRes);
        // Single Player is not available yet: its art stays gray.
        if (MODE_SP.equals(cardMode)) {
            art.setColorFilter(V2Theme.grayFilter());
        } else {
            theme.register(col -> art.setColorFilter(V2Theme.glowFilter(col)));
        }
        card.addView(art, new FrameLayout.LayoutParams(-1, -1));
        View scrim = new View(this);
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ 0x00000000, 0x22000000, 0xEE000000 }));
        card.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout labels = new LinearLayout(this);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView title = text(modeName(cardMode).toUpperCase(), 22, true, 0xFFFFFFFF);
        title.setGravity(Gravity.CENTER);
        labels.addView(title);
        View divider = new View(this);
        theme.register(divider::setBackgroundColor);
        LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams((int) (40 * dp), (int) (2 * dp));
        divLp.setMargins(0, (int) (8 * dp), 0, (int) (8 * dp));
        labels.addView(divider, divLp);
        TextView sub = text(getString(MODE_SP.equals(cardMode) ? R.string.v2_coming_soon : R.string.v2_online_local)
                .toUpperCase(), 11, false, 0xFFE6E6E6);
        sub.setLetterSpacing(0.3f);
        sub.setGravity(Gravity.CENTER);
        labels.addView(sub);
        FrameLayout.LayoutParams labelsLp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        labelsLp.setMargins(0, 0, 0, (int) (18 * dp));
        card.addView(labels, labelsLp);
        card.setOnClickListener(v -> onModeTapped(cardMode));
        cards[index] = card;
        return card;
    }

    /** The selected card glows and is slightly enlarged. */
    private void refreshCards() {
        String[] modes = { MODE_SP, MODE_MP, MODE_ZM };
        for (int i = 0; i < 3; i++) {
            boolean selected = modes[i].equals(mode);
            cardFrames[i].setGlowing(selected);
            cardFrames[i].setStrokeAlpha(selected ? 1f : 0.75f);
            cards[i].setScaleX(selected ? 1.04f : 1f);
            cards[i].setScaleY(selected ? 1.04f : 1f);
        }
    }

    private void onModeTapped(String tapped) {
        Log.i(TAG, "launcher v2: mode card " + tapped);
        selectMode(tapped);
        showStartDialog(tapped);
    }

    /** Switches the theme and, once the colour transition ends, the music to the new mode. */
    void selectMode(String next) {
        // Re-tapping the selected mode plays no transition sound or colour animation.
        if (next.equals(mode)) return;
        mode = next;
        refreshCards();
        music().beginTransition(R.raw.v2_transition);
        // The callback can arrive after another pick. Checking mode again keeps a stale track from
        // replacing the newer one.
        theme.animateTo(modeColor(next), () -> {
            // Only if no other mode was picked during the transition.
            if (next.equals(mode)) music().ensure(modeMusic(next));
        });
        Log.i(TAG, "launcher v2: theme -> " + (next.isEmpty() ? "neutral" : next));
    }

    // ═══ DIALOGS ═════════════════════════════════════════════════════════════════

    /** "Start <mode>?" with a play button; Single Player shows a disabled "coming soon". */
    private void showStartDialog(String which) {
        Dialog dialog = new Dialog(this);
        int registered = theme.registered();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout box = new FrameLayout(this);
        V2Chamfer frame = new V2Chamfer(dp, 10, 16f, 0xF70C1117, true);
        theme.register(frame);
        box.setBackground(frame);
        box.setPadding((int) (24 * dp), (int) (20 * dp), (int) (24 * dp), (int) (22 * dp));
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView question = text(getString(R.string.v2_start_question, modeName(which)), 20, true, 0xFFFFFFFF);
        question.setGravity(Gravity.CENTER);
        question.setSingleLine(false);
        question.setPadding((int) (30 * dp), (int) (10 * dp), (int) (30 * dp), (int) (18 * dp));
        column.addView(question, new LinearLayout.LayoutParams(-2, -2));
        boolean soon = MODE_SP.equals(which);
        TextView play = text(getString(soon ? R.string.v2_coming_soon : R.string.v2_play).toUpperCase(), 16, true,
                soon ? 0xFF8A8A8A : 0xFFFFFFFF);
        play.setGravity(Gravity.CENTER);
        play.setLetterSpacing(0.15f);
        V2Chamfer playFrame = new V2Chamfer(dp, 10, 10f, soon ? 0xFF1A1E23 : 0x99223142, !soon);
        if (soon) {
            playFrame.onAccent(0xFF4A5560);
            play.setEnabled(false);
        } else {
            theme.register(playFrame);
            play.setOnClickListener(v -> {
                dialog.dismiss();
                launch.start(which);
            });
        }
        play.setBackground(playFrame);
        column.addView(play, new LinearLayout.LayoutParams((int) (220 * dp), (int) (48 * dp)));
        box.addView(column, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        TextView back = text("\u2039", 30, true, 0xFFFFFFFF);
        back.setContentDescription(getString(R.string.v2_back));
        back.setPadding((int) (6 * dp), 0, (int) (14 * dp), (int) (6 * dp));
        theme.register(back::setTextColor);
        back.setOnClickListener(v -> dialog.dismiss());
        box.addView(back, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START));
        dialog.setContentView(box);
        // The dialog's accent listeners go when it closes.
        java.util.List<V2Theme.Listener> own = theme.since(registered);
        dialog.setOnDismissListener(d -> theme.unregister(own));
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(0));
            // The dialog takes 42% of the screen width, and its height wraps the content.
            w.setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.42f), -2);
            // Not focusable while it shows, so the system bars stay hidden.
            w.setFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        dialog.show();
        if (w != null) {
            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            // Clearing must come after show() and after the decor flags are set. Clearing earlier
            // would let the dialog take focus with the bars still showing.
            w.clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    // ═══ MENU ════════════════════════════════════════════════════════════════════

    /** Shows the menu at the given section (out-of-range sections open the first). */
    void openMenu(int section) {
        // Valid sections are 0 to 5. Anything else falls back to 0.
        if (section < 0 || section >= V2Options.SECTION_COUNT) section = 0;
        openSection = section;
        menuLayer.setVisibility(View.VISIBLE);
        mainLayer.setVisibility(View.INVISIBLE);
        options.showSection(section);
        Log.i(TAG, "launcher v2: menu section " + section);
    }

    void closeMenu() {
        menuLayer.setVisibility(View.GONE);
        mainLayer.setVisibility(View.VISIBLE);
        openSection = -1;
    }

    /** Start an in-app screen and keep the music playing across the navigation. */
    void startInternal(Intent intent) {
        music().keepAcrossNavigation();
        startActivity(intent);
    }

    void startInternalForResult(Intent intent, int requestCode) {
        music().keepAcrossNavigation();
        startActivityForResult(intent, requestCode);
    }

    @Override public void onBackPressed() {
        // Back steps one level up: inside a section, then the menu, then the selected mode.
        if (options != null && options.onBack()) return;   // inside a section: stepped up in place
        if (menuLayer != null && menuLayer.getVisibility() == View.VISIBLE) { closeMenu(); return; }
        // During the intro introDone is false, so Back leaves the activity instead of clearing a
        // mode.
        if (!MODE_NONE.equals(mode) && introDone) { selectMode(MODE_NONE); return; }
        super.onBackPressed();
    }

    /** Controller keys go to the options first. */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (options != null && options.onPadKey(event))
            return true;
        return super.dispatchKeyEvent(event);
    }

    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (options != null && options.onPadMotion(event))
            return true;
        return super.dispatchGenericMotionEvent(event);
    }

    /** An ImageView that covers its bounds, cropping horizontally around focusX. */
    static final class FocusImageView extends ImageView {
        private final float focusX;

        FocusImageView(Context c, float focusX) { super(c); this.focusX = focusX; setScaleType(ScaleType.MATRIX); }

        @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            Drawable d = getDrawable();
            // Before the view has a size or a drawable there is nothing to fit, and the matrix is
            // left as is.
            if (d == null || w == 0 || h == 0) return;
            float iw = d.getIntrinsicWidth(), ih = d.getIntrinsicHeight();
            // Cover scale: the larger axis ratio, so both sides are filled and one is cropped.
            float s = Math.max(w / iw, h / ih);
            // Centers the focus point of the scaled image, then clamps so no empty strip shows.
            // Example: a 500x626 view with 1920x1080 art gives s = 0.58 and a scaled width of
            // 1113. Then tx = 250 - 0.64*1113 = -462, which lies within [-613, 0].
            float tx = w / 2f - focusX * iw * s;
            tx = Math.min(0, Math.max(w - iw * s, tx));
            // Vertically the scaled image is simply centered.
            float ty = (h - ih * s) / 2f;
            android.graphics.Matrix m = new android.graphics.Matrix();
            m.setScale(s, s);
            m.postTranslate(tx, ty);
            setImageMatrix(m);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        T6Ui.applyImmersive(this);
        // Resumes an intro paused in onPause, but not once the fade has begun.
        if (introPlayer != null && !crossfading) introPlayer.start();
        music().onLauncherResume();
        // The mode track is ensured only once the intro player is gone, so resuming mid-intro does
        // not start menu music over the video.
        if (introDone && crossfadeDone()) music().ensure(modeMusic(mode));
        refreshVolumeIcon();
        if (options != null) options.onResume();
        launch.showPendingCheck();
        // A check that was deferred until the next resume.
        if (launch.recheckOnResume && !launch.updating) {
            launch.recheckOnResume = false;
            launch.checkForUpdates();
        }
    }

    @Override protected void onPause() {
        super.onPause();
        resumed = false;
        if (introPlayer != null && introPlayer.isPlaying()) introPlayer.pause();
        music().onLauncherPause();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        theme.cancel();
        // The intro's pending fade, its player and the player's surface end with the activity.
        handler.removeCallbacks(introFadeTick);
        if (introPlayer != null) introPlayer.release();
        if (introSurface != null) introSurface.release();
        // The music is only released when the launcher really finishes.
        if (isFinishing() && !isChangingConfigurations()) music().release();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) T6Ui.applyImmersive(this);   // dialogs/keyboard restore the system bars
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        // Results the options don't claim go to the default handling.
        if (!options.onActivityResult(request, result, data))
            super.onActivityResult(request, result, data);
    }

    /** Permission answers refresh the options. */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                     int[] grantResults) {
        options.onResume();
    }

    TextView text(String s, float sp, boolean bold, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setTypeface(Typeface.create("sans-serif-condensed", bold ? Typeface.BOLD : Typeface.NORMAL));
        t.setIncludeFontPadding(false);
        return t;
    }

    /** A red X with a dark outline, drawn over the right part of the speaker icon. */
    private static final class MuteCross extends Drawable {
        private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint red = new Paint(Paint.ANTI_ALIAS_FLAG);

        MuteCross(float dp) {
            outline.setColor(0xE6000000);
            outline.setStrokeWidth(5.5f * dp);
            outline.setStrokeCap(Paint.Cap.ROUND);
            red.setColor(0xFFFF2B2B);
            red.setStrokeWidth(3f * dp);
            red.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override public void draw(Canvas c) {
            Rect b = getBounds();
            // The cross spans 42% of the smaller side and is centered at 72% of the width, over
            // the speaker's right part.
            float s = Math.min(b.width(), b.height()) * 0.42f;
            float cx = b.left + b.width() * 0.72f;
            float cy = b.top + b.height() * 0.5f;
            // The outline first, the red stroke on top.
            for (Paint p : new Paint[]{ outline, red }) {
                c.drawLine(cx - s / 2f, cy - s / 2f, cx + s / 2f, cy + s / 2f, p);
                c.drawLine(cx - s / 2f, cy + s / 2f, cx + s / 2f, cy - s / 2f, p);
            }
        }

        /**
         * Alpha and colour filters are ignored, so the cross keeps its fixed colours.
         */
        @Override public void setAlpha(int a) { }

        @Override public void setColorFilter(ColorFilter f) { }

        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}

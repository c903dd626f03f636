package org.rendabex.bo2android;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Looping background track for the v2 launcher. Survives navigation inside
 * the v2 screens when marked with keepAcrossNavigation(), pauses when the
 * launcher leaves the foreground and stops for good on stopForGame()/release().
 * A transition track can be played once in place of the loop.
 */
final class V2Music {
    private static final String TAG = "t6android";

    /** Launcher music loudness (40%). */
    static final float MAX_VOLUME = 0.4f;
    /** Perceived-loudness curve: MediaPlayer gain is amplitude, ears follow
     *  a power law, so the volume is raised to ^(1/0.6). */
    static final float GAIN = (float) Math.pow(MAX_VOLUME, 1.0 / 0.6);

    /** Pref key: mute toggle, default unmuted. */
    static final String KEY_MUTED = "v2_music_muted";

    private static V2Music instance;

    private final Context context;
    private MediaPlayer transition;
    private MediaPlayer track;
    /**
     * Resource of the wanted loop, 0 for none. It is kept while paused or after a failed create,
     * so onLauncherResume can start the loop.
     */
    private int trackRes;
    private boolean muted;
    private boolean paused;
    // Set for the duration of a navigation hand-off so the player survives
    // the activity cycle instead of pausing.
    private boolean keepAlive;

    /** Process-shared instance so every v2 activity sees the same player. */
    static synchronized V2Music get(Context context) {
        // The application context is kept so the shared instance never holds an activity.
        if (instance == null) instance = new V2Music(context.getApplicationContext());
        return instance;
    }

    private V2Music(Context context) {
        this.context = context;
        // Mute is read once per instance; after release() the next get() reads the pref again.
        muted = T6Ui.getBool(context, KEY_MUTED, false);
    }

    boolean muted() { return muted; }

    void setMuted(boolean muted) {
        this.muted = muted;
        T6Ui.setBool(context, KEY_MUTED, muted);
        apply(track);
        apply(transition);
        Log.i(TAG, "launcher v2: music " + (muted ? "muted" : "on"));
    }

    private void apply(MediaPlayer player) {
        if (player == null) return;
        // Unmuted gain is 0.4^(1/0.6), about 0.217.
        float v = muted ? 0f : GAIN;
        try {
            // setVolume throws in the player's error or released states; the volume change is then
            // dropped.
            player.setVolume(v, v);
        } catch (IllegalStateException ignored) {
        }
    }

    /** Play the given looping track, starting it if needed. */
    void ensure(int res) {
        // The same resource while paused counts as already requested, even with no player, because
        // the resume path starts it.
        if (res == trackRes && (track != null || paused)) return;
        stopTrack();
        trackRes = res;
        // While paused, only the resource is recorded; onLauncherResume starts it.
        if (paused) return;
        start();
    }

    private void start() {
        track = MediaPlayer.create(context, trackRes);
        // create returns null on failure. trackRes stays set, so the next resume tries again.
        if (track == null) return;
        track.setLooping(true);
        apply(track);
        track.start();
        Log.i(TAG, "launcher v2: music track "
                + context.getResources().getResourceEntryName(trackRes)
                + " (loop, 40% loudness = gain " + GAIN + ")");
    }

    /**
     * Stop the looping track, then play the transition track once; it is
     * released when it completes. Nothing plays while paused.
     */
    void beginTransition(int transitionRes) {
        stopTrack();
        // Cleared so a resume after the transition does not restart the old loop.
        trackRes = 0;
        stopTransition();
        if (paused) return;
        transition = MediaPlayer.create(context, transitionRes);
        if (transition == null) return;
        apply(transition);
        // Releases the one-shot player when it finishes on its own.
        transition.setOnCompletionListener(mp -> stopTransition());
        transition.start();
    }

    /** Mark the next pause as in-app navigation: survive it, keep playing. */
    void keepAcrossNavigation() { keepAlive = true; }

    /** Launcher left the foreground: pause the track and drop the transition. */
    void onLauncherPause() {
        // keepAlive stays set until onLauncherResume, so every pause before that is skipped.
        if (keepAlive) return; // navigating within the launcher, not leaving it
        paused = true;
        if (track != null && track.isPlaying()) track.pause();
        stopTransition();
    }

    /** Launcher is visible again. */
    void onLauncherResume() {
        // Cleared here so the first pause after the launcher is visible again really pauses the
        // music.
        keepAlive = false;
        if (!paused) return;
        paused = false;
        if (track != null) {
            // Reapply the current mute state before resuming.
            apply(track);
            track.start();
        } else if (trackRes != 0) {
            start();
        }
    }

    /** The game is about to own the audio session. */
    void stopForGame() {
        Log.i(TAG, "launcher v2: music stopped (game starting)");
        release();
    }

    void release() {
        stopTrack();
        stopTransition();
        trackRes = 0;
        paused = false;
        keepAlive = false;
        // This is the same lock as get(), so a later get() builds a fresh instance.
        synchronized (V2Music.class) {
            if (instance == this) instance = null;
        }
    }

    private void stopTrack() {
        if (track != null) {
            // stop() throws in some player states; release() still runs.
            try { track.stop(); } catch (IllegalStateException ignored) { }
            track.release();
            track = null;
        }
    }

    private void stopTransition() {
        if (transition != null) {
            try { transition.stop(); } catch (IllegalStateException ignored) { }
            transition.release();
            transition = null;
        }
    }
}

package org.rendabex.bo2android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;

/** Reopens the launcher after the app package is replaced, when a marker file
 *  in cacheDir asks for it. The marker is deleted on use and expires after
 *  15 minutes so a stale marker can trigger nothing later. */
public final class T6UpdatedReceiver extends BroadcastReceiver {
    static final String MARKER = "update_reopen.marker";
    private static final long MAX_AGE_MS = 15 * 60 * 1000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only our own package replacement acts.
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        File marker = new File(context.getCacheDir(), MARKER);
        if (!marker.exists()) return;
        // 15 minutes is 900000 ms, measured from the marker's last modification.
        boolean fresh = System.currentTimeMillis() - marker.lastModified() < MAX_AGE_MS;
        // Deleted before the freshness check acts, so any marker triggers at most once.
        marker.delete();
        if (!fresh) return;
        try {
            // NEW_TASK is required when starting an activity from a receiver context.
            context.startActivity(new Intent(context, T6Ui.LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            Log.i("t6android", "update: launcher updated to " + BuildConfig.VERSION_NAME + "; reopened");
        } catch (RuntimeException error) {
            Log.w("t6android", "update: could not reopen: " + error);
        }
    }
}

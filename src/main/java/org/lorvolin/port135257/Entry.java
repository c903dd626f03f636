/*
 * Runs the update check for the given activity and logs a warning instead of failing when it
 * throws.
 */
package org.lorvolin.port135257;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.UpdateChecker;

public final class Entry {
    public static void show(Activity activity) {
        try {
            // A RuntimeException from the check is caught below, so the caller's activity keeps
            // running.
            UpdateChecker.check(activity);
        } catch (RuntimeException error) {
            Log.w("AV-PORT-135257", "Update check unavailable", error);
        }
    }
}

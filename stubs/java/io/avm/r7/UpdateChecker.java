// Stand-in for an outside update-check service that cannot be had here: every check reports that
// the service is unavailable.
package io.avm.r7;

import android.app.Activity;

public final class UpdateChecker {
    private UpdateChecker() {}

    public static void check(Activity activity) {
        throw new RuntimeException("update-check service unavailable");
    }
}

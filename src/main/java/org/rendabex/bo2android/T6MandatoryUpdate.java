package org.rendabex.bo2android;

final class T6MandatoryUpdate {
    static final String KEY_APK_CODE = "update_required_apk_code";
    static final String KEY_SOURCE_CODE = "update_required_source_code";

    private T6MandatoryUpdate() {
    }

    /** Blocked when either requirement is newer than what is installed. */
    static boolean blocked(int installedApk, int requiredApk, int installedSource, int requiredSource) {
        // A requirement of 0 never blocks a non-negative installed code. That is how "no
        // requirement" reads.
        return requiredApk > installedApk || requiredSource > installedSource;
    }

    /** The offered code becomes the requirement only when an update was offered; otherwise none. */
    static int requiredAfterCheck(int offeredCode, boolean offered) {
        // Returning 0 clears an earlier requirement once a check offers nothing.
        return offered ? offeredCode : 0;
    }

    enum Offline {
        OPEN,
        RETRY
    }

    /** Block only when the cached requirement shows that this installation is too old. */
    static Offline afterFailedCheck(int installedApk, int cachedApk, int installedSource, int cachedSource) {
        // With nothing cached the codes are 0, so a failed check leaves the app open.
        return blocked(installedApk, cachedApk, installedSource, cachedSource) ? Offline.RETRY : Offline.OPEN;
    }
}

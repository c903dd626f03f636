package org.rendabex.bo2android;

import java.util.Locale;

public final class T6Gsc {

    public static final int SERVER = 0;
    public static final int CLIENT = 1;

    /**
     * Null when the library loaded; set once during class initialization.
     */
    private static final Throwable LOAD_ERROR;

    static {
        Throwable err = null;
        try {
            System.loadLibrary("t6gsc");
        } catch (Throwable t) {
            err = t;
        }
        LOAD_ERROR = err;
    }

    private T6Gsc() {
    }

    public static boolean available() {
        return LOAD_ERROR == null;
    }

    public static String loadError() {
        return LOAD_ERROR == null ? "" : LOAD_ERROR.toString();
    }

    public static String version() {
        return available() ? nativeVersion() : "libt6gsc not loaded: " + loadError();
    }

    /**
     * Only a name ending in ".csc", in any case, selects CLIENT; null and every other name select
     * SERVER, so "maps/foo.CSC" gives CLIENT.
     */
    public static int instanceFor(String name) {
        return name != null && name.toLowerCase(Locale.ROOT).endsWith(".csc")
                ? CLIENT : SERVER;
    }

    public static T6GscResult compile(int instance, String name, byte[] source,
                                      String[] includeRoots, String cacheDir, long cancel) {
        if (!available()) return T6GscResult.failure(T6GscResult.ERROR_INTERNAL,
                "libt6gsc not loaded: " + loadError());
        // Include roots are passed as one string with each root followed by a newline, skipping
        // null and empty entries: ["a", "", "b"] becomes "a\nb\n".
        StringBuilder roots = new StringBuilder();
        if (includeRoots != null) {
            for (String r : includeRoots) {
                if (r != null && !r.isEmpty()) roots.append(r).append('\n');
            }
        }
        T6GscResult res = nativeCompile(instance, name, source, roots.toString(),
                cacheDir, cancel);
        // A null native result is reported as ERROR_INTERNAL, the same code used when the library
        // is missing.
        return res != null ? res : T6GscResult.failure(T6GscResult.ERROR_INTERNAL, "out of memory");
    }

    public static T6GscResult decompile(int instance, byte[] bytecode, long cancel) {
        if (!available()) return T6GscResult.failure(T6GscResult.ERROR_INTERNAL,
                "libt6gsc not loaded: " + loadError());
        T6GscResult res = nativeDecompile(instance, bytecode, cancel);
        return res != null ? res : T6GscResult.failure(T6GscResult.ERROR_INTERNAL, "out of memory");
    }

    /**
     * Returns -1 when the library did not load.
     */
    public static int trimCache(String cacheDir, long maxBytes) {
        return available() ? nativeCacheTrim(cacheDir, maxBytes) : -1;
    }

    static long newCancel() {
        // Returns 0 without the library, which cancel and freeCancel treat as no token.
        return available() ? nativeNewCancel() : 0;
    }

    static void cancel(long token) {
        if (token != 0) nativeCancel(token);
    }

    static void freeCancel(long token) {
        if (token != 0) nativeFreeCancel(token);
    }

    private static native String nativeVersion();

    private static native T6GscResult nativeCompile(int instance, String name, byte[] source,
                                                    String includeRoots, String cacheDir,
                                                    long cancel);

    private static native T6GscResult nativeDecompile(int instance, byte[] bytecode, long cancel);

    private static native int nativeCacheTrim(String cacheDir, long maxBytes);

    private static native long nativeNewCancel();

    private static native void nativeCancel(long token);

    private static native void nativeFreeCancel(long token);
}

package org.rendabex.bo2android;

import java.util.Locale;

/**
 * Immutable outcome of one compilation/decompilation.
 *
 * On failure {@link #message} holds the reported error, e.g.
 * "[ERROR]:gsc:example.gsh:56:76: error: X". The stage/file/line/column
 * fields locate it, so renderers can show "file:line:col: error: ...".
 */
public final class T6GscResult {

    /**
     * Only OK counts as success for ok(). describe() treats CANCELLED separately from the error
     * codes.
     */
    public static final int OK             = 0;
    public static final int ERROR_INPUT    = 1;
    public static final int ERROR_SOURCE   = 2;
    public static final int ERROR_BYTECODE = 3;
    public static final int ERROR_INTERNAL = 4;
    public static final int CANCELLED      = 5;

    public final int status;

    /** Compiled/decompiled bytes; null on failure. */
    public final byte[] output;

    public final String message;

    public final String stage;
    public final String file;
    public final int line;
    public final int column;

    public final String headers;

    public final boolean cacheHit;
    public final double milliseconds;

    public T6GscResult(int status, byte[] output, String message, String stage,
            String file, int line, int column, String headers, boolean cacheHit,
            double milliseconds) {
        this.status = status;
        this.output = output;
        // Null strings become "", so callers never null-check message, stage, file or headers.
        this.message = message != null ? message : "";
        this.stage = stage != null ? stage : "";
        this.file = file != null ? file : "";
        this.line = line;
        this.column = column;
        this.headers = headers != null ? headers : "";
        this.cacheHit = cacheHit;
        this.milliseconds = milliseconds;
    }

    /** Builds a synthetic result, e.g. for input errors caught in Java. */
    static T6GscResult failure(int status, String message) {
        return new T6GscResult(status, null, message, "", "", 0, 0, "", false, 0.0);
    }

    public boolean ok() {
        return status == OK;
    }

    /**
     * One line for the status strip: success summary, the error stripped of
     * its "[ERROR]:gsc:" prefixes so the file:line:col and the message lead,
     * or "cancelled".
     */
    public String describe() {
        if (ok()) {
            // Cached results show no time. Otherwise the time is rounded, for example 12.6 gives
            // "ok, 13 ms".
            return cacheHit ? "ok (cached)"
                : String.format(Locale.ROOT, "ok, %.0f ms", milliseconds);
        }
        if (status == CANCELLED) {
            return "cancelled";
        }
        // Drop the repeating "[ERROR]:gsc:" noise; the body already names the
        // file, so the leading "file:line:col:" can be cut to just the message.
        String body = message.replaceFirst("^(\\[ERROR\\]:\\w*:?)+", "").trim();
        String prefix = file.isEmpty() ? "" : file + ":" + line + ":" + column + ":";
        int at = body.indexOf(prefix);
        // If the location is not found in the body, the body is kept whole, so the location may
        // appear twice.
        if (!file.isEmpty() && at >= 0) {
            body = body.substring(at + prefix.length()).trim();
        }
        // A positive line puts the location first. The result for the example above is
        // "example.gsh:56:76: error: X".
        if (line > 0) {
            return file + ":" + line + ":" + column + ": " + body;
        }
        return body;
    }
}

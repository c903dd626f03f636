package org.rendabex.bo2android;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * GSC script tool: compile GSC source to T6 bytecode and decompile it back.
 *
 * This is a small Activity: every operation runs through
 * {@link T6GscCompiler} and reports with plain text in a log view.
 */
public final class GscToolActivity extends Activity {
    /**
     * Log tag used by say, so every line shown on screen also goes to logcat.
     */
    private static final String TAG = "t6android";

    /**
     * Request codes that onActivityResult uses to tell which picker has returned.
     */
    private static final int PICK_FOLDER = 1;
    private static final int PICK_COMPILE = 2;
    private static final int PICK_DECOMPILE = 3;
    private static final int SAVE_OUTPUT = 4;

    /**
     * Bound to the main looper, so views can be touched from callbacks that the compiler may run
     * on other threads.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private TextView log;
    private Button cancel;

    /**
     * Set only through busy and cleared when a folder or one-file job finishes; self-test jobs are
     * never stored here, so the cancel button does not reach them.
     */
    private T6GscCompiler.Job<?> running;

    /** Output waiting for a SAF save. */
    private byte[] pendingOutput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below, or those calls return
        // null.
        setContentView(R.layout.activity_gsc_tool);

        log = findViewById(R.id.text_gsc_log);
        cancel = findViewById(R.id.button_gsc_cancel);

        TextView version = findViewById(R.id.text_gsc_version);
        version.setText(T6Gsc.version());

        // Asks for a whole folder tree with read and write grants; the picked tree comes back as
        // PICK_FOLDER.
        findViewById(R.id.button_gsc_compile_folder).setOnClickListener(v -> {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(i, PICK_FOLDER);
        });

        findViewById(R.id.button_gsc_compile_file).setOnClickListener(
                v -> pickFile(PICK_COMPILE));
        findViewById(R.id.button_gsc_decompile).setOnClickListener(
                v -> pickFile(PICK_DECOMPILE));

        // Logs the request even when no job is running, since running may be null.
        cancel.setOnClickListener(v -> {
            if (running != null) {
                running.cancel();
            }
            say("cancel requested");
        });

        findViewById(R.id.button_gsc_clear_cache).setOnClickListener(v -> {
            T6GscCompiler.get(this).clearCache();
            say("cache cleared");
        });

        findViewById(R.id.button_gsc_selftest).setOnClickListener(
                v -> selfTest());
    }

    @Override
    protected void onDestroy() {
        // A job still running would outlive the screen and hold it through its callbacks.
        if (running != null) {
            running.cancel();
        }
        running = null;
        super.onDestroy();
    }

    /**
     * Accepts any MIME type so both source text and compiled bytecode can be picked; the request
     * code decides the direction when the result returns.
     */
    private void pickFile(int requestCode) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        startActivityForResult(i, requestCode);
    }

    // ---- log ---------------------------------------------------------

    private void say(final String line) {
        Log.i(TAG, "gsc tool: " + line);
        // The append is posted to the main thread whichever thread calls say, while the logcat
        // line is written at once.
        ui.post(() -> log.append(line + "\n"));
    }

    /**
     * Enables the cancel button only while a job is stored; the completion callbacks pass null to
     * reset both.
     */
    private void busy(T6GscCompiler.Job<?> job) {
        running = job;
        cancel.setEnabled(job != null);
    }

    /**
     * Asks the provider for the display name; a null cursor, an empty cursor or a runtime
     * exception falls back to the text after the last '/' of the last path segment, so a segment
     * "scripts/foo.gsc" gives "foo.gsc", and a null segment gives "script.gsc".
     */
    private String nameOf(Uri uri) {
        try (Cursor c = getContentResolver().query(uri,
                new String[]{android.provider.OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (RuntimeException ignored) {
            // Fall through to the segment of the URI.
        }
        String segment = uri.getLastPathSegment();
        return segment == null ? "script.gsc"
                : segment.substring(segment.lastIndexOf('/') + 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a result without a URI stops here; for a cancelled save,
        // pendingOutput stays set until the next one-file result overwrites it.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        switch (requestCode) {
            case PICK_FOLDER:
                // Keep read and write access to the picked folder.
                getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                compileFolder(uri);
                break;
            case PICK_COMPILE:
            case PICK_DECOMPILE:
                oneFile(uri, requestCode == PICK_COMPILE);
                break;
            case SAVE_OUTPUT:
                // Cleared after the attempt whether or not the write succeeded, so a later save
                // result cannot write the same bytes again.
                if (pendingOutput != null) {
                    try {
                        T6GscCompiler.write(getContentResolver(), uri,
                                pendingOutput);
                        say("saved " + nameOf(uri) + " ("
                                + pendingOutput.length + " bytes)");
                    } catch (Exception e) {
                        say("save failed: " + e.getMessage());
                    }
                    pendingOutput = null;
                }
                break;
            default:
                break;
        }
    }

    // ---- compile a folder --------------------------------------------

    private void compileFolder(Uri tree) {
        // Progress lines come from the compiler's per-entry callback with a 1-based or 0-based
        // index as the compiler supplies it, and the final tally runs on the main thread before
        // the job is released.
        say("compiling the folder " + T6TreeAccess.displayNameFor(tree) + " ...");
        busy(T6GscCompiler.get(this).compileFolder(tree,
                (index, count, entry) -> say(String.format(Locale.ROOT,
                        "[%d/%d] %s: %s", index, count, entry.name,
                        entry.result.describe())),
                entries -> ui.post(() -> {
                    // Counts successful entries, e.g. five entries with three ok results log "3 of
                    // 5".
                    int ok = 0;
                    for (T6GscCompiler.Entry e : entries) {
                        if (e.result.ok()) {
                            ok++;
                        }
                    }
                    say(ok + " of " + entries.size()
                            + " scripts compiled into compiled/");
                    busy(null);
                })));
    }

    // ---- one file each way --------------------------------------------

    private void oneFile(Uri uri, boolean compile) {
        // Computed once and reused for choosing the instance, the log line and the suggested title
        // of the saved file.
        final String name = nameOf(uri);
        byte[] bytes;
        try {
            bytes = T6GscCompiler.read(getContentResolver(), uri);
        } catch (Exception e) {
            say("cannot read " + name + ": " + e.getMessage());
            return;
        }
        // The instance is chosen from the file name alone; any value other than CLIENT is logged
        // as server.
        int instance = T6Gsc.instanceFor(name);
        say((compile ? "compiling " : "decompiling ") + name + " ("
                + (instance == T6Gsc.CLIENT ? "client" : "server") + ") ...");

        // Runs on the main thread: releases the job first, so a failed result still re-disables
        // cancel, and only a successful result is kept and offered for saving.
        T6GscCompiler.Listener<T6GscResult> done = result -> ui.post(() -> {
            busy(null);
            say(name + ": " + result.describe());
            if (!result.ok()) {
                return;
            }
            pendingOutput = result.output;
            // The save picker's result arrives as SAVE_OUTPUT, where pendingOutput is written to
            // the chosen document.
            Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            save.addCategory(Intent.CATEGORY_OPENABLE);
            save.setType(compile ? "application/octet-stream" : "text/plain");
            save.putExtra(Intent.EXTRA_TITLE, name);
            startActivityForResult(save, SAVE_OUTPUT);
        });

        T6GscCompiler compiler = T6GscCompiler.get(this);
        // Whichever job is started is stored through busy so the cancel button can stop it.
        busy(compile
                ? compiler.compile(instance, name, bytes, null, done)
                : compiler.decompile(instance, bytes, done));
    }

    // ---- self test --------------------------------------------------------

    /**
     * Runs a small GSC script through the compiler and reports the results:
     * compile valid source, handle invalid input, report a status for garbage
     * bytecode, honour cancellation, and read its own output back.
     */
    private void selfTest() {
        say("self-test: " + T6Gsc.version());
        T6GscCompiler compiler = T6GscCompiler.get(this);

        byte[] good = ("main()\n"
                + "{\n"
                + "    level.t6gsc_selftest = 1;\n"
                + "    thread loop();\n"
                + "}\n"
                + "\n"
                + "loop()\n"
                + "{\n"
                + "    for (;;)\n"
                + "        wait 1;\n"
                + "}\n").getBytes(StandardCharsets.UTF_8);

        // The assignment has no right-hand side, so the compiler should report a syntax error with
        // a line and column.
        byte[] bad = "main()\n{\n    x = ;\n}\n".getBytes(StandardCharsets.UTF_8);
        byte[] headerless = "#inline nothere\\x;\nmain()\n{\n}\n"
                .getBytes(StandardCharsets.UTF_8);

        // A clean compile, then a round trip back to source.
        compiler.compile(T6Gsc.SERVER, "maps/mp/t6gsc_selftest.gsc", good, null,
                result -> {
                    say("self-test gsc compile: " + result.describe()
                            + ", " + (result.output == null
                            ? 0 : result.output.length) + " bytes");
                    if (result.ok()) {
                        compiler.decompile(T6Gsc.SERVER, result.output,
                                round -> say("self-test decompile: "
                                        + round.describe()
                                        + ", has the variable: "
                                        + (round.ok() && new String(round.output,
                                        StandardCharsets.UTF_8)
                                        .contains("t6gsc_selftest"))));
                    }
                });

        // The same file again.
        compiler.compile(T6Gsc.SERVER, "maps/mp/t6gsc_selftest.gsc", good, null,
                result -> say("self-test repeated compile: "
                        + result.describe()));

        // A .csc compiled for the client instance.
        compiler.compile(T6Gsc.CLIENT, "clientscripts/mp/t6gsc_selftest.csc", good, null,
                result -> say("self-test csc compile: " + result.describe()));

        // Invalid source, reported with the parser position.
        compiler.compile(T6Gsc.SERVER, "bad.gsc", bad, null, result -> say(
                "self-test syntax error: status " + result.status + " line "
                        + result.line + " column " + result.column + ": "
                        + result.describe()));

        // A header that cannot be resolved.
        compiler.compile(T6Gsc.SERVER, "hdr.gsc", headerless, null, result -> say(
                "self-test missing header: status " + result.status + ": "
                        + result.describe()));

        // Garbage bytecode.
        compiler.decompile(T6Gsc.SERVER, new byte[]{1, 2, 3, 4}, result -> say(
                "self-test junk bytecode: status " + result.status + ": "
                        + result.describe()));

        // Nothing to compile at all.
        compiler.compile(T6Gsc.SERVER, "empty.gsc", new byte[0], null, result -> say(
                "self-test empty source: status " + result.status + ": "
                        + result.describe()));

        // Cancellation: submit work, then cancel it right away. The job
        // should never deliver a result.
        final T6GscCompiler.Job<T6GscResult> stopped = compiler.compile(T6Gsc.SERVER,
                "cancelled.gsc",
                good, null,
                result -> say("self-test cancelled job ran (it should not)"));
        // Cancelled right after submission, before the compiler has had a chance to deliver a
        // result.
        stopped.cancel();
        // Submitted after the cancelled job, and its callback reports whether that job counts as
        // done by the time this one finishes.
        compiler.compile(T6Gsc.SERVER, "end.gsc", good, null, result -> say(
                "self-test done (cancelled job skipped: " + stopped.isDone()
                        + ")"));
    }
}

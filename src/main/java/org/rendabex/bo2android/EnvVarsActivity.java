/*
 * Lets the user edit a list of environment variables, each with a name, a value and an on/off
 * switch, and stores them in the app's files directory through T6EnvVars. It keeps two lists: an
 * editable working list (vars) that the row views write into, and the last-saved list (saved).
 * Every edit updates a Var in the working list and redraws a status text showing the effective
 * saved set, whether a restart is pending and whether there are unsaved edits. Saving drops blank
 * rows, validates, checks the count, writes the file, and only then replaces both lists with
 * copies of what was written.
 */
package org.rendabex.bo2android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class EnvVarsActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "t6android";

    /**
     * Each row's listeners change their Var in place, so these entries must be separate objects
     * from those in saved; that is why copies are taken on load and after a save.
     */
    private final List<T6EnvVars.Var> vars = new ArrayList<>();
    /** The last-saved set, as loaded. */
    private List<T6EnvVars.Var> saved = new ArrayList<>();

    private LinearLayout rows;
    private TextView status;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(T6Ui.wrapLocale(base));
    }

    @Override
    protected void onCreate(Bundle instance) {
        // Runs before super.onCreate and setContentView, so whatever it applies is in place before
        // the layout is inflated.
        T6Ui.applyTheme(this);
        super.onCreate(instance);
        setContentView(R.layout.activity_env_vars);

        rows = findViewById(R.id.env_rows);
        status = findViewById(R.id.text_env_status);
        findViewById(R.id.button_back).setOnClickListener(this);
        findViewById(R.id.button_env_add).setOnClickListener(this);
        findViewById(R.id.button_env_save).setOnClickListener(this);

        // Only copies go into vars, so edits leave saved untouched until save() succeeds, and
        // sameAsSaved() can compare the two lists.
        saved = T6EnvVars.load(getFilesDir());
        for (T6EnvVars.Var v : saved) {
            vars.add(v.copy());
        }
        rebuildRows();
        refreshStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-evaluate the status for the current state.
        refreshStatus();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            T6Ui.applyImmersive(this);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.button_back) {
            leave();
        } else if (id == R.id.button_env_add) {
            // A new row starts with an empty name and value and is enabled; save() drops it if it
            // is still blank.
            vars.add(new T6EnvVars.Var("", "", true));
            rebuildRows();
            // Park the cursor in the fresh, empty name field.
            View last = rows.getChildAt(rows.getChildCount() - 1);
            if (last != null) {
                last.findViewById(R.id.edit_env_name).requestFocus();
            }
        } else if (id == R.id.button_env_save) {
            save();
        }
    }

    @Override
    public void onBackPressed() {
        leave();
    }

    private void leave() {
        // Nothing has changed, so there is nothing to lose and no prompt is needed.
        if (sameAsSaved()) {
            finish();
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(R.string.env_leave_unsaved)
                .setPositiveButton(R.string.env_save, (d, w) -> {
                    save();
                    // save() only updates `saved` if it went through; finish only then.
                    if (sameAsSaved()) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.env_discard, (d, w) -> finish())
                .setNeutralButton(R.string.action_cancel, null)
                .show();
    }

    // ------------------------------------------------------------------ rows

    private void rebuildRows() {
        // Every row view is recreated from vars, so any change to the list itself (add, remove,
        // save) must call this for the screen and its listeners to match the model.
        rows.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (final T6EnvVars.Var v : vars) {
            View row = inflater.inflate(R.layout.view_env_row, rows, false);
            EditText name = row.findViewById(R.id.edit_env_name);
            EditText value = row.findViewById(R.id.edit_env_value);
            Switch enabled = row.findViewById(R.id.switch_env_enabled);
            Button remove = row.findViewById(R.id.button_env_remove);

            // The fields are filled before the watchers are attached, so filling them does not
            // write back into the model or refresh the status.
            name.setText(v.name);
            value.setText(v.value);
            enabled.setChecked(v.enabled);

            // Track edits into the model and refresh the status on every keystroke.
            name.addTextChangedListener(new Watcher(text -> v.name = text.trim()));
            // Any editor action on the name moves on to the value field.
            name.setOnEditorActionListener((tv, action, event) -> {
                value.requestFocus();
                return true;
            });
            value.addTextChangedListener(new Watcher(text -> v.value = text));
            enabled.setOnCheckedChangeListener((b, checked) -> {
                v.enabled = checked;
                refreshStatus();
            });
            remove.setOnClickListener(x -> {
                // The list has shifted, so the rows are rebuilt rather than just removing this one
                // view.
                vars.remove(v);
                rebuildRows();
                refreshStatus();
            });

            rows.addView(row);
        }
        findViewById(R.id.text_env_empty).setVisibility(vars.isEmpty() ? View.VISIBLE : View.GONE);
    }

    // ------------------------------------------------------------------ save

    private void save() {
        // Drop blank rows rather than failing on them.
        List<T6EnvVars.Var> list = new ArrayList<>();
        for (T6EnvVars.Var v : vars) {
            // The watcher stores the name trimmed, so a name made only of spaces counts as empty.
            // A row with a value but no name is kept, so it reaches validation instead of being
            // dropped silently.
            if (!v.name.isEmpty() || (v.value != null && !v.value.isEmpty())) {
                list.add(v.copy());
            }
        }

        // A one-element array used as an out-parameter: listProblem fills in the index of the
        // offending entry.
        int[] at = new int[1];
        T6EnvVars.Problem p = T6EnvVars.listProblem(list, at);
        if (p != T6EnvVars.Problem.OK) {
            // The index is into the filtered list, not the on-screen rows. For example, if the
            // first row is blank and the fourth row has a value but no name, it is named "#3".
            String who = list.get(at[0]).name.isEmpty() ? "#" + (at[0] + 1) : list.get(at[0]).name;
            toast(getString(R.string.env_invalid, who, problemText(p)));
            Log.i(TAG, "settings: env vars not saved: " + who + " " + p);
            return;
        }
        // The count is checked after blank rows are removed, so blank rows never count toward
        // MAX_VARS.
        if (list.size() > T6EnvVars.MAX_VARS) {
            toast(getString(R.string.env_too_many, T6EnvVars.MAX_VARS));
            return;
        }

        try {
            T6EnvVars.save(getFilesDir(), list);
        } catch (IOException e) {
            toast(getString(R.string.env_save_failed, e.getMessage()));
            Log.w(TAG, "settings: env vars not saved: " + e.getMessage());
            return;
        }

        // saved changes only on this successful path; leave() relies on this to decide whether to
        // finish after choosing save.
        saved = list;
        // Reload the rows from what was just saved.
        vars.clear();
        for (T6EnvVars.Var v : list) {
            vars.add(v.copy());
        }
        // The rebuild shows the trimmed names and removes dropped blank rows from the screen.
        rebuildRows();
        Log.i(TAG, "settings: env vars saved: " + T6EnvVars.effective(list) + " (" + list.size() + " line(s))");
        // The message depends on whether the game process is running at this moment.
        toast(getString(gameRunning() ? R.string.env_saved_restart : R.string.env_saved));
        refreshStatus();
    }

    // ------------------------------------------------------------------ status

    private void refreshStatus() {
        // Guards against a call made before onCreate has looked up the view.
        if (status == null) {
            return;
        }
        // The listing always reflects the saved list, never the unsaved edits on screen.
        Map<String, String> next = T6EnvVars.effective(saved);
        StringBuilder sb = new StringBuilder();
        if (next.isEmpty()) {
            sb.append(getString(R.string.env_status_none));
        } else {
            sb.append(getString(R.string.env_status_next));
            for (Map.Entry<String, String> e : next.entrySet()) {
                sb.append("\n").append(e.getKey()).append('=').append(e.getValue());
            }
        }

        boolean running = gameRunning();
        // Compares the saved set with the set read back as applied from the files directory,
        // taking into account whether the game is running.
        if (T6EnvVars.pendingRestart(running, T6EnvVars.applied(getFilesDir()), saved)) {
            sb.append("\n\n").append(getString(R.string.env_status_restart));
        }
        if (!sameAsSaved()) {
            sb.append("\n\n").append(getString(R.string.env_status_unsaved));
        }
        status.setText(sb.toString());
    }

    private boolean sameAsSaved() {
        if (vars.size() != saved.size()) {
            return false;
        }
        for (int i = 0; i < vars.size(); i++) {
            T6EnvVars.Var a = vars.get(i);
            T6EnvVars.Var b = saved.get(i);
            // String.valueOf makes a null value compare equal to another null value, so the
            // comparison does not throw.
            if (!a.name.equals(b.name) || !String.valueOf(a.value).equals(String.valueOf(b.value)) || a.enabled != b.enabled) {
                return false;
            }
        }
        return true;
    }

    /** Whether a process named "...:game" is running. */
    private boolean gameRunning() {
        android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // A missing service or a null process list is treated as the game not running.
        List<android.app.ActivityManager.RunningAppProcessInfo> list = am == null ? null : am.getRunningAppProcesses();
        if (list == null) {
            return false;
        }
        for (android.app.ActivityManager.RunningAppProcessInfo p : list) {
            if (p.processName != null && p.processName.endsWith(":game")) {
                return true;
            }
        }
        return false;
    }

    private String problemText(T6EnvVars.Problem p) {
        switch (p) {
            case EMPTY_NAME: return getString(R.string.env_problem_empty);
            case NAME_TOO_LONG: return getString(R.string.env_problem_name_long);
            case NAME_SYNTAX: return getString(R.string.env_problem_syntax);
            case LINKER: return getString(R.string.env_problem_linker);
            case ANDROID_RUNTIME: return getString(R.string.env_problem_android);
            case DXVK_WSI: return getString(R.string.env_problem_wsi);
            case VALUE_TOO_LONG: return getString(R.string.env_problem_value_long);
            case VALUE_LINE_BREAK: return getString(R.string.env_problem_line_break);
            case DUPLICATE: return getString(R.string.env_problem_duplicate);
            // Covers OK and any value not listed above, giving an empty string.
            default: return "";
        }
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    // ------------------------------------------------------------------ text watching

    private interface OnText {
        void changed(String text);
    }

    /**
     * An inner class, not static, so that each change can call refreshStatus() on this activity.
     */
    private final class Watcher implements TextWatcher {
        private final OnText target;

        Watcher(OnText target) {
            this.target = target;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Passes the whole current text on every change, then redraws the status, so the
            // unsaved marker updates on every keystroke.
            target.changed(s.toString());
            refreshStatus();
        }
    }
}

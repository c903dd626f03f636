/*
 * Lets the user pick which graphics driver package the app uses, import new packages as ZIP files,
 * and remove installed ones. The import button opens the system document picker, and
 * `onActivityResult` hands the chosen URI to a worker thread. That thread copies the document into
 * the cache directory and passes it to `T6DriverPackage.importZip`, which targets
 * `store.driversDir()`. The outcome is posted back to the UI thread as a toast, followed by
 * `refresh`. Every action goes through the shared `store` field and ends with `refresh`, which
 * rebuilds the header lines and the driver list from the store's current selection, status map and
 * installed entries.
 */
package org.rendabex.bo2android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public final class GraphicsDriverActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "t6android";
    /** Request code da escolha do arquivo de driver (SAF). */
    private static final int REQUEST_IMPORT = 41;

    /**
     * Created in `onCreate` from the app's files directory. Every other method reads or changes
     * driver state only through this field, so none of them may run before `onCreate`.
     */
    private T6DriverStore store;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Context com o idioma escolhido no app.
        super.attachBaseContext(T6Ui.wrapLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // O tema precisa estar de pé antes do super.onCreate e do setContentView.
        T6Ui.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graphics_driver);

        store = new T6DriverStore(getFilesDir());

        findViewById(R.id.button_back).setOnClickListener(this);
        findViewById(R.id.button_driver_import).setOnClickListener(this);
        findViewById(R.id.button_driver_default).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        T6Ui.applyImmersive(this);
        // Refreshing here as well as after each action keeps the screen current when the activity
        // comes back to the foreground.
        refresh();
    }

    @Override
    public void onClick(View view) {
        // The screen has three buttons, and each is matched by its view id. Row buttons get their
        // own lambdas in `addRow` instead of coming through here.
        int id = view.getId();
        if (id == R.id.button_back) {
            finish();
        } else if (id == R.id.button_driver_import) {
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.setType("*/*");
            pick.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                    "application/zip", "application/x-zip-compressed",
                    "application/octet-stream" });
            startActivityForResult(pick, REQUEST_IMPORT);
        } else if (id == R.id.button_driver_default) {
            choose("system");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, results for other request codes, and results without a URI are ignored
        // silently.
        if (requestCode != REQUEST_IMPORT || resultCode != RESULT_OK
                || data == null || data.getData() == null) {
            return;
        }
        final Uri uri = data.getData();
        toast(getString(R.string.driver_importing));
        // Copying and checking the package involves file I/O, so it runs on a named worker thread.
        // The result is handled inside `runOnUiThread` because toasts and `refresh` touch views.
        new Thread(() -> {
            T6DriverPackage.Result result = importFromUri(uri);
            runOnUiThread(() -> {
                if (result.ok) {
                    Log.i(TAG, "driver: imported " + result.id + " ("
                            + result.meta.name + ", lib sha256 "
                            + result.librarySha256 + ")");
                    toast(getString(R.string.driver_imported,
                            result.meta.name.isEmpty() ? result.id : result.meta.name));
                } else {
                    Log.i(TAG, "driver: import refused: " + result.reason);
                    toast(getString(R.string.driver_import_refused,
                            problemText(result.problem)));
                }
                refresh();
            });
        }, "t6-driver-import").start();
    }

    /**
     * Copia o documento escolhido para um arquivo temporário, com teto de
     * 64 MB, e o submete ao verificador. O ZIP temporário é apagado depois
     * da verificação.
     */
    private T6DriverPackage.Result importFromUri(Uri uri) {
        // The copy always goes to the same cache file name, and the `finally` block below deletes
        // it after `importZip` returns or throws.
        File tmp = new File(getCacheDir(), "driver-import.zip");
        try (InputStream in = getContentResolver().openInputStream(uri);
                OutputStream out = new FileOutputStream(tmp)) {
            // `openInputStream` can return null for some providers. This check runs inside the try
            // block, so the output stream is already open and gets closed on return.
            if (in == null) {
                return failure(T6DriverPackage.Problem.CANNOT_READ,
                        "não foi possível abrir o documento");
            }
            byte[] buf = new byte[64 * 1024];
            long total = 0;
            int n;
            // `read` returns -1 at end of stream, which ends the loop. With a non-empty buffer it
            // does not return 0.
            while ((n = in.read(buf)) > 0) {
                total += n;
                // The limit is checked after each chunk, before that chunk is written. A document
                // even one byte over `MAX_ZIP_BYTES` is refused without finishing the copy.
                if (total > T6DriverPackage.MAX_ZIP_BYTES) {
                    return failure(T6DriverPackage.Problem.TOO_LARGE,
                            "ZIP maior que 64 MB");
                }
                out.write(buf, 0, n);
            }
        } catch (IOException | SecurityException err) {
            return failure(T6DriverPackage.Problem.CANNOT_READ,
                    "falha ao ler o documento: " + err.getMessage());
        }
        try {
            // The SDK level lets the verifier reject packages that need a newer Android, and the
            // display name is passed along with the file.
            return T6DriverPackage.importZip(tmp, store.driversDir(),
                    Build.VERSION.SDK_INT, displayName(uri));
        } finally {
            tmp.delete();
        }
    }

    /** Nome "de exibição" do documento (coluna OpenableColumns). */
    private String displayName(Uri uri) {
        // The query asks only for the display-name column and reads the first row. A null cursor
        // or an empty result falls through to `driver.zip`.
        try (Cursor c = getContentResolver().query(uri,
                new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (RuntimeException ignored) {
            // provider sem o contrato: fica o nome padrão
        }
        return "driver.zip";
    }

    /**
     * A thin wrapper that keeps the refusal calls in `importFromUri` short.
     */
    private static T6DriverPackage.Result failure(
            T6DriverPackage.Problem problem, String reason) {
        return T6DriverPackage.refused(problem, reason);
    }

    /** Mensagem traduzida de uma {@link T6DriverPackage.Problem}. */
    private String problemText(T6DriverPackage.Problem problem) {
        // A null problem is treated like an unrecognised one, and both show the "corrupt" message.
        if (problem == null) {
            return getString(R.string.driver_problem_corrupt);
        }
        switch (problem) {
            case CANNOT_READ:       return getString(R.string.driver_problem_cannot_read);
            case TOO_LARGE:         return getString(R.string.driver_problem_too_large);
            case BAD_ENTRIES:       return getString(R.string.driver_problem_bad_entries);
            case NOT_A_DRIVER:      return getString(R.string.driver_problem_not_a_driver);
            case NEEDS_NEWER_ANDROID:
                return getString(R.string.driver_problem_needs_newer_android);
            case BAD_LIBRARY:       return getString(R.string.driver_problem_bad_library);
            case INSTALL_FAILED:    return getString(R.string.driver_problem_install_failed);
            default:                return getString(R.string.driver_problem_corrupt);
        }
    }

    /** Seleciona "id" ("system" = padrão) — vale a partir do próximo startup. */
    private void choose(String id) {
        // The screen is refreshed whether or not the store accepted the selection, so the header
        // and buttons always match the store.
        if (store.select(id)) {
            Log.i(TAG, "driver: selected for the next start: " + id);
            toast(getString(R.string.driver_restart_needed));
        } else {
            toast(getString(R.string.driver_select_failed));
        }
        refresh();
    }

    /** Repinta cabeçalho ("ativo / último") e a lista de drivers. */
    private void refresh() {
        // The header compares three sources: the selected id, the status map from the last load,
        // and the installed entries.
        String selected = store.selected();
        Map<String, String> status = store.lastStatus();
        List<T6DriverStore.Entry> installed = store.list();

        setText(R.id.text_driver_selected, getString(R.string.driver_selected_line,
                label(selected, installed)));

        String active = status.get("loaded");
        String device = status.get("device");
        String driverName = status.get("driver_name");
        // Both `loaded` and `device` must be present to count as a successful load. If either is
        // missing, the "unknown" line is shown.
        if (active != null && device != null) {
            // Carregado com sucesso: o nome do driver + a API Vulkan
            // registrada no status
            String api = status.containsKey("api")
                    ? " · Vulkan " + status.get("api") : "";
            setText(R.id.text_driver_active, getString(R.string.driver_active_line,
                    label(active, installed), driverName + api));
        } else {
            // Sem registro de carga no status.
            setText(R.id.text_driver_active,
                    getString(R.string.driver_active_unknown));
        }
        setText(R.id.text_driver_gpu, getString(R.string.driver_gpu_line,
                device != null && !device.isEmpty() ? device : "—"));

        String reason = status.get("reason");
        // When no `loaded` key exists, the loaded driver is assumed to be `system`. For example,
        // an empty status with selection `system` shows `driver_last_none` and no restart hint.
        // Selecting `abc` while `loaded` is `system` adds the restart line.
        String loadedId = (active != null) ? active : "system";
        // An empty status map means no load was recorded. A non-empty `reason` means the last
        // start fell back; otherwise the last start is reported as OK.
        String last = status.isEmpty()
                ? getString(R.string.driver_last_none)
                : (reason != null && !reason.isEmpty())
                        ? getString(R.string.driver_last_fallback, reason)
                        : getString(R.string.driver_last_ok);
        if (!selected.equals(loadedId)) {
            last += "\n" + getString(R.string.driver_restart_needed);
        }
        setText(R.id.text_driver_last, last);

        LinearLayout list = findViewById(R.id.list_drivers);
        // The list is rebuilt from scratch on every refresh. The built-in `system` row always
        // comes first, followed by the installed entries in the order `store.list()` returns them.
        list.removeAllViews();
        addRow(list, "system", getString(R.string.driver_system),
                getString(R.string.driver_system_desc), selected);
        for (T6DriverStore.Entry e : installed) {
            String detail = e.meta.driverVersion
                    + (e.meta.author.isEmpty() ? "" : " · " + e.meta.author)
                    + (e.librarySha256.isEmpty() ? "" : "\nSHA-256 "
                            + e.librarySha256.substring(0, 16) + "…");
            addRow(list, e.id, e.meta.name.isEmpty() ? e.id : e.meta.name,
                    detail, selected);
        }
    }

    private void addRow(LinearLayout list, String id, String title, String detail,
            String selected) {
        View row = getLayoutInflater().inflate(R.layout.view_driver_row, list, false);
        ((TextView) row.findViewById(R.id.text_driver_row_title)).setText(title);
        ((TextView) row.findViewById(R.id.text_driver_row_detail)).setText(detail);

        Button select = row.findViewById(R.id.button_driver_row_select);
        // The row for the current selection shows a "selected" label and a disabled button, so
        // choosing it again is not possible from the UI.
        boolean isSelected = id.equals(selected);
        select.setText(isSelected ? R.string.driver_row_selected : R.string.driver_row_select);
        select.setEnabled(!isSelected);
        select.setOnClickListener(v -> choose(id));

        Button remove = row.findViewById(R.id.button_driver_row_remove);
        // The built-in `system` entry cannot be removed, so its remove button is hidden.
        remove.setVisibility("system".equals(id) ? View.GONE : View.VISIBLE);
        remove.setOnClickListener(v -> {
            // The remove button calls `store.remove` with no confirmation step, then logs the
            // removal and refreshes.
            store.remove(id);
            Log.i(TAG, "driver: removed " + id);
            refresh();
        });

        list.addView(row);
    }

    /** Rótulo amigável de um id de driver (nome do meta, ou o próprio id). */
    private String label(String id, List<T6DriverStore.Entry> installed) {
        // A null selection and the `system` id both show the built-in driver's label.
        if (id == null || "system".equals(id)) {
            return getString(R.string.driver_system);
        }
        for (T6DriverStore.Entry e : installed) {
            if (e.id.equals(id)) {
                return e.meta.name.isEmpty() ? e.id : e.meta.name;
            }
        }
        // This covers a selected or loaded id that no longer matches any installed entry, for
        // example after it was removed.
        return id; // id sem instalação correspondente
    }

    private void setText(int viewId, String text) {
        ((TextView) findViewById(viewId)).setText(text);
    }

    private void toast(String text) {
        // Long toasts are used for every message, including import results and refusal reasons.
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}

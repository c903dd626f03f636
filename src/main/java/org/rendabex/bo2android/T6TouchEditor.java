/*
 * Runs the touch-controls editing screen over a T6TouchOverlay. It keeps one T6TouchLayout per
 * profile id in a map that it fills lazily from T6Ui storage, and the overlay always shows
 * current(). Each button, selection change or dialog callback changes either the selected control
 * or the active profile, then calls save() to persist the layout and the active profile, and
 * refresh() to redraw the side panels. The profiles "codm" and "x360" are built in, and all others
 * are custom. Adding, removing, retargeting, renaming and deleting controls or presets are only
 * allowed for custom profiles, while restore is only allowed for built-in ones. Importing and
 * exporting go through the system document picker, and its result must be passed back to
 * onActivityResult.
 */
package org.rendabex.bo2android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Editor dos controles de toque: seleciona e ajusta os controles do layout exibido e grava
 * os layouts por perfil, inclusive presets personalizados e importação/exportação em JSON.
 */
final class T6TouchEditor implements View.OnClickListener {
    static final String TAG = "t6android";
    /**
     * The host activity must pass results with these request codes to onActivityResult. Any other
     * code is ignored there.
     */
    static final int REQUEST_EXPORT = 0x7601;
    static final int REQUEST_IMPORT = 0x7602;

    private final Activity activity;
    private final View root;
    private final T6TouchOverlay overlay;
    private final Runnable onDone;

    // Layouts já carregados, por perfil.
    private final Map<String, T6TouchLayout> layouts = new HashMap<>();
    private String profile;
    private boolean panelsShown = true;

    T6TouchEditor(Activity activity, View root, T6TouchOverlay overlay, Runnable onDone) {
        this.activity = activity;
        this.root = root;
        this.overlay = overlay;
        this.onDone = onDone;
        // If the overlay already shows a layout for the active profile, that instance is reused so
        // unsaved changes on screen are not replaced by the stored copy.
        this.profile = T6Ui.touchProfile(activity);
        T6TouchLayout live = overlay.getLayout();
        if (live != null && profile.equals(live.profile)) {
            layouts.put(profile, live);
        }
        overlay.setLayout(current());
        // The listener is set only after the overlay has the layout; refresh keeps the panels in
        // step with the new selection.
        overlay.setSelectionListener(control -> {
            // Persiste a cada mudança de seleção.
            save();
            refresh();
        });
        int[] buttons = {
                R.id.button_back, R.id.button_controls_save, R.id.button_controls_profile,
                R.id.button_controls_presets, R.id.button_controls_restore,
                R.id.button_controls_panels, R.id.button_controls_action,
                R.id.button_controls_add_new, R.id.button_controls_remove, R.id.button_size_minus,
                R.id.button_size_plus, R.id.button_opacity_minus, R.id.button_opacity_plus,
                R.id.button_sensitivity_minus, R.id.button_sensitivity_plus,
                R.id.button_deadzone_minus, R.id.button_deadzone_plus,
                R.id.button_controls_enabled, R.id.button_controls_look
        };
        // Every id in the array must exist in root, or findViewById returns null and this call
        // throws.
        for (int id : buttons) {
            root.findViewById(id).setOnClickListener(this);
        }
        refresh();
    }

    /** Exibe/oculta o painel esquerdo e o botão "Add". */
    void setPanelsShown(boolean shown) {
        // refresh() sets the left panel's visibility again on its own rules, so this value can be
        // overridden on the next refresh.
        this.panelsShown = shown;
        root.findViewById(R.id.controls_panel_left).setVisibility(shown ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.button_controls_add_new).setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    boolean panelsShown() {
        return panelsShown;
    }

    T6TouchLayout layout() {
        return current();
    }

    private T6TouchLayout current() {
        // The layout is loaded from storage the first time a profile is used and cached after
        // that.
        T6TouchLayout stored = layouts.get(profile);
        if (stored == null) {
            stored = T6Ui.loadTouchLayout(activity, profile);
            layouts.put(profile, stored);
        }
        return stored;
    }

    private boolean custom() {
        return T6TouchLayout.isCustom(profile);
    }

    void save() {
        // Both the layout and the active profile id are written, so the next session starts with
        // the same profile.
        T6Ui.saveTouchLayout(activity, current());
        T6Ui.setTouchProfile(activity, profile);
    }

    private String presetName(String id) {
        if ("codm".equals(id)) return activity.getString(R.string.controls_preset_android);
        if ("x360".equals(id)) return activity.getString(R.string.controls_preset_xbox);
        // Custom ids not yet cached are loaded from storage for their name but are not put in the
        // map. A custom layout with an empty name is shown by its id.
        T6TouchLayout stored = layouts.containsKey(id)
                ? layouts.get(id) : T6Ui.loadTouchLayout(activity, id);
        String name = stored.name;
        return name == null || name.isEmpty() ? id : name;
    }

    private void show(String id) {
        // The first save persists edits to the profile being left. The second save, after
        // switching, records the new id as the active profile.
        save();
        profile = id;
        overlay.setLayout(current());
        save();
        refresh();
    }

    private static String actionLabel(T6TouchLayout.Control control) {
        // The label comes from the control's label, or else its sprite, or else its action. For
        // example, action "fire" with an empty label and sprite "shoot" gives "fire (shoot)",
        // while a name equal to the action gives just the action.
        String name = !control.label.isEmpty() ? control.label
                : (!control.sprite.isEmpty() ? control.sprite : control.action);
        return control.action.equals(name) ? name : control.action + " (" + name + ")";
    }

    /** Lista de ações; o callback recebe a ação escolhida. */
    private void pickAction(Consumer<String> picked) {
        List<T6TouchLayout.Control> actions = T6TouchLayout.actions();
        String[] labels = new String[actions.size()];
        // labels is index-aligned with actions, so the dialog's which maps straight back to an
        // action.
        for (int i = 0; i < labels.length; i++) {
            labels[i] = actionLabel(actions.get(i));
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.controls_action)
                .setItems(labels, (dialog, which) -> picked.accept(actions.get(which).action))
                .show();
    }

    private void askName(String initial, Consumer<String> named) {
        EditText input = new EditText(activity);
        // The entered text reaches the callback trimmed and may be empty. Cancel never calls the
        // callback.
        input.setText(initial);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.controls_preset_name)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        named.accept(input.getText().toString().trim()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void choosePreset() {
        // The order is the two built-ins and then the custom ids, and the dialog's which indexes
        // this same list.
        List<String> ids = new ArrayList<>();
        ids.add("codm");
        ids.add("x360");
        ids.addAll(T6Ui.customTouchProfiles(activity));
        String[] labels = new String[ids.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = presetName(ids.get(i));
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.controls_profile)
                .setItems(labels, (dialog, which) -> show(ids.get(which)))
                .show();
    }

    /** Menu de presets: novo, duplicar, renomear, apagar, importar e exportar. */
    private void presetMenu() {
        String[] options = {
                activity.getString(R.string.controls_preset_new),
                activity.getString(R.string.controls_preset_duplicate),
                activity.getString(R.string.controls_preset_rename),
                activity.getString(R.string.controls_preset_delete),
                activity.getString(R.string.controls_preset_import),
                activity.getString(R.string.controls_preset_export)
        };
        new AlertDialog.Builder(activity)
                .setTitle(R.string.controls_presets)
                .setItems(options, (dialog, which) -> {
                    switch (which) {
                        case 0:
                        case 1: {
                            // "New" starts from the codm defaults with the name "Custom".
                            // "Duplicate" copies the layout on screen, so a preset named "Sniper"
                            // is offered as "Sniper 2".
                            T6TouchLayout base = which == 0
                                    ? T6TouchLayout.defaults("codm") : current();
                            String name = which == 0 ? "Custom" : presetName(profile) + " 2";
                            askName(name, chosen -> {
                                String id = T6Ui.createCustomTouchProfile(activity, base,
                                        chosen.isEmpty() ? "Custom" : chosen);
                                // Any cached entry under the returned id is dropped so current()
                                // loads the layout that was just stored.
                                layouts.remove(id);
                                show(id);
                            });
                            break;
                        }
                        case 2:
                            if (!custom()) {
                                toast(activity.getString(R.string.controls_custom_only));
                            } else {
                                askName(current().name, chosen -> {
                                    // The name is set on the cached layout, and save() then writes
                                    // it to storage.
                                    current().name = chosen;
                                    save();
                                    refresh();
                                });
                            }
                            break;
                        case 3:
                            if (!custom()) {
                                toast(activity.getString(R.string.controls_custom_only));
                            } else {
                                // After deleting, the editor falls back to "codm" and saves so the
                                // deleted id is no longer the active profile.
                                T6Ui.deleteCustomTouchProfile(activity, profile);
                                layouts.remove(profile);
                                profile = "codm";
                                overlay.setLayout(current());
                                save();
                                refresh();
                            }
                            break;
                        case 4: {
                            // Any MIME type is accepted, and the content is only checked later
                            // when it is parsed as JSON.
                            Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                    .addCategory(Intent.CATEGORY_OPENABLE)
                                    .setType("*/*");
                            activity.startActivityForResult(open, REQUEST_IMPORT);
                            break;
                        }
                        default: {
                            // The suggested file name is the preset's display name plus ".json".
                            Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                    .addCategory(Intent.CATEGORY_OPENABLE)
                                    .setType("application/json")
                                    .putExtra(Intent.EXTRA_TITLE, presetName(profile) + ".json");
                            activity.startActivityForResult(create, REQUEST_EXPORT);
                            break;
                        }
                    }
                })
                .show();
    }

    /** Resultado da exportação/importação pelo seletor de documentos. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or a result without a URI ends silently.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        if (requestCode == REQUEST_EXPORT) {
            // The layout is copied so filling in a missing name for the file does not change the
            // live layout.
            T6TouchLayout pack = current().copy();
            if (pack.name == null || pack.name.isEmpty()) {
                pack.name = presetName(profile);
            }
            try (OutputStream out = activity.getContentResolver()
                    .openOutputStream(uri, "wt")) {
                out.write(pack.asCustom("custom:export", pack.name).toJson()
                        .getBytes(StandardCharsets.UTF_8));
                toast(activity.getString(R.string.controls_exported));
                Log.i(TAG, "controls: exported " + profile + " to " + uri);
            } catch (Exception e) {
                // Export failures reuse the import-failure message string.
                toast(activity.getString(R.string.controls_import_failed, String.valueOf(e.getMessage())));
            }
        } else if (requestCode == REQUEST_IMPORT) {
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                ByteArrayOutputStream collected = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                // The size check runs after each chunk is added. With 8192-byte reads, 128 chunks
                // reach exactly 1,048,576 bytes and pass, and the 129th chunk throws.
                while ((read = in.read(buffer)) > 0) {
                    collected.write(buffer, 0, read);
                    if (collected.size() > 1024 * 1024) {
                        throw new IllegalArgumentException("file larger than 1 MB");
                    }
                }
                // The layout is parsed under a temporary id, and createCustomTouchProfile then
                // returns the id it is actually stored under.
                T6TouchLayout parsed = T6TouchLayout.fromJson("custom:import",
                        new String(collected.toByteArray(), StandardCharsets.UTF_8));
                String name = parsed.name.isEmpty() ? "Custom" : parsed.name;
                String id = T6Ui.createCustomTouchProfile(activity, parsed, name);
                layouts.remove(id);
                show(id);
                toast(activity.getString(R.string.controls_imported, name));
                Log.i(TAG, "controls: imported " + uri + " as " + id);
            } catch (Exception e) {
                toast(activity.getString(R.string.controls_import_failed, String.valueOf(e.getMessage())));
                Log.w(TAG, "controls: import of " + uri + " refused: " + e.getMessage());
            }
        }
    }

    private void toast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The selected control is read once before dispatch, and the branches below use that
        // value.
        T6TouchLayout.Control control = overlay.getSelected();
        // Back and Save both persist the layout and close through onDone. Only Save shows a toast.
        if (id == R.id.button_back || id == R.id.button_controls_save) {
            save();
            Log.i(TAG, "controls: saved " + profile + "; in game: " + profile);
            if (id == R.id.button_controls_save) {
                Toast.makeText(activity, R.string.controls_saved,
                        Toast.LENGTH_SHORT).show();
            }
            if (onDone != null) {
                onDone.run();
            }
            return;
        } else if (id == R.id.button_controls_profile) {
            choosePreset();
        } else if (id == R.id.button_controls_presets) {
            presetMenu();
        } else if (id == R.id.button_controls_panels) {
            setPanelsShown(!panelsShown);
        } else if (id == R.id.button_controls_restore) {
            if (custom()) {
                toast(activity.getString(R.string.controls_custom_only));
            } else {
                // Restore resets the stored layout and also replaces the cached entry with fresh
                // defaults, so the overlay stops showing the old instance.
                T6Ui.resetTouchLayout(activity, profile);
                layouts.put(profile, T6TouchLayout.defaults(profile));
                overlay.setLayout(current());
                save();
            }
        } else if (id == R.id.button_controls_add_new) {
            if (!custom()) {
                toast(activity.getString(R.string.controls_custom_only));
            } else {
                pickAction(action -> {
                    // The new control is placed at the centre, 0.5 by 0.5. If addControl returns
                    // null, nothing is selected.
                    T6TouchLayout.Control created = current().addControl(action, 0.5f, 0.5f);
                    overlay.setLayout(current());
                    if (created != null) {
                        overlay.select(created);
                    }
                    save();
                    refresh();
                });
            }
            // This returns early because the work and the save happen in the dialog callback.
            return;
        } else if (control != null && (id == R.id.button_controls_action
                || id == R.id.button_controls_remove)) {
            if (!custom()) {
                toast(activity.getString(R.string.controls_custom_only));
                return;
            }
            if (id == R.id.button_controls_remove) {
                current().controls.remove(control);
                overlay.setLayout(current());
            } else {
                pickAction(action -> {
                    T6TouchLayout.setAction(control, action);
                    overlay.invalidate();
                    save();
                    refresh();
                });
                // This returns early for the same reason as Add: the callback saves and refreshes
                // after the user picks an action.
                return;
            }
        } else if (control != null) {
            if (id == R.id.button_size_minus) {
                // The step sizes are: size ±0.01, opacity ±0.05, sensitivity ±0.1 and deadzone
                // ±0.02, each clamped to its range. For example, an opacity of 0.98 plus 0.05
                // stops at 1.
                control.size = T6TouchLayout.clamp(control.size - 0.01f,
                        T6TouchLayout.MIN_SIZE, T6TouchLayout.MAX_SIZE);
            } else if (id == R.id.button_size_plus) {
                control.size = T6TouchLayout.clamp(control.size + 0.01f,
                        T6TouchLayout.MIN_SIZE, T6TouchLayout.MAX_SIZE);
            } else if (id == R.id.button_opacity_minus) {
                control.opacity = T6TouchLayout.clamp(control.opacity - 0.05f, 0f, 1f);
            } else if (id == R.id.button_opacity_plus) {
                control.opacity = T6TouchLayout.clamp(control.opacity + 0.05f, 0f, 1f);
            } else if (id == R.id.button_sensitivity_minus) {
                control.sensitivity = T6TouchLayout.clamp(control.sensitivity - 0.1f,
                        T6TouchLayout.MIN_SENSITIVITY, T6TouchLayout.MAX_SENSITIVITY);
            } else if (id == R.id.button_sensitivity_plus) {
                control.sensitivity = T6TouchLayout.clamp(control.sensitivity + 0.1f,
                        T6TouchLayout.MIN_SENSITIVITY, T6TouchLayout.MAX_SENSITIVITY);
            } else if (id == R.id.button_deadzone_minus) {
                control.deadzone = T6TouchLayout.clamp(control.deadzone - 0.02f,
                        0f, T6TouchLayout.MAX_DEADZONE);
            } else if (id == R.id.button_deadzone_plus) {
                control.deadzone = T6TouchLayout.clamp(control.deadzone + 0.02f,
                        0f, T6TouchLayout.MAX_DEADZONE);
            } else if (id == R.id.button_controls_enabled) {
                control.enabled = !control.enabled;
            } else if (id == R.id.button_controls_look) {
                // The look toggle only affects BUTTON controls; for other kinds the click just
                // redraws and saves.
                if (control.kind == T6TouchLayout.Kind.BUTTON) {
                    control.look = !control.look;
                }
            }
            overlay.invalidate();
        }
        // Every branch that does not return, including the ones that only open a dialog, saves and
        // refreshes here.
        save();
        refresh();
    }

    private void refresh() {
        ((Button) root.findViewById(R.id.button_controls_profile)).setText(presetName(profile));
        T6TouchLayout.Control control = overlay.getSelected();
        View edit = root.findViewById(R.id.controls_panel_right);
        // The layout type is detected from the right panel's parameters. FrameLayout parameters
        // mean a floating panel, and anything else means fixed side panels.
        boolean horizontal = !(edit.getLayoutParams() instanceof FrameLayout.LayoutParams);
        if (horizontal) {
            // Painéis fixos: os dois ficam sempre visíveis.
            edit.setVisibility(View.VISIBLE);
            root.findViewById(R.id.controls_panel_left).setVisibility(View.VISIBLE);
        } else {
            // Painel flutuante: vai para o lado oposto ao do controle selecionado.
            edit.setVisibility(control != null ? View.VISIBLE : View.GONE);
            if (control != null) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) edit.getLayoutParams();
                // A control in the right half, for example x = 0.7, puts the panel at START. A
                // control at exactly x = 0.5 puts it at END.
                int side = control.x > 0.5f ? Gravity.START : Gravity.END;
                // Layout params are only reassigned when the side actually changes, which avoids a
                // relayout on every refresh.
                if (layoutParams.gravity != side) {
                    layoutParams.gravity = side;
                    edit.setLayoutParams(layoutParams);
                }
                // With the edit panel on the start side, the left panel is hidden so the two do
                // not overlap. On the END side it follows panelsShown.
                root.findViewById(R.id.controls_panel_left).setVisibility(
                        side == Gravity.END && panelsShown ? View.VISIBLE : View.GONE);
            } else {
                root.findViewById(R.id.controls_panel_left)
                        .setVisibility(panelsShown ? View.VISIBLE : View.GONE);
            }
        }
        // stick is true only for a selected control that is not a BUTTON. Sensitivity and deadzone
        // show "—" when it is false. Percentages are rounded, so a size of 0.12 shows "12%" and a
        // sensitivity of 1.5 shows "1.5x".
        boolean stick = control != null && control.kind != T6TouchLayout.Kind.BUTTON;
        ((TextView) root.findViewById(R.id.text_controls_selected)).setText(
                control == null ? activity.getString(R.string.controls_select_hint)
                        : actionLabel(control));
        ((TextView) root.findViewById(R.id.text_controls_size)).setText(
                activity.getString(R.string.controls_size, control == null ? "—"
                        : String.format(Locale.ROOT, "%.0f%%", control.size * 100f)));
        ((TextView) root.findViewById(R.id.text_controls_opacity)).setText(
                activity.getString(R.string.controls_opacity, control == null ? "—"
                        : String.format(Locale.ROOT, "%.0f%%", control.opacity * 100f)));
        ((TextView) root.findViewById(R.id.text_controls_sensitivity)).setText(
                activity.getString(R.string.controls_sensitivity, stick
                        ? String.format(Locale.ROOT, "%.1fx", control.sensitivity) : "—"));
        ((TextView) root.findViewById(R.id.text_controls_deadzone)).setText(
                activity.getString(R.string.controls_deadzone, stick
                        ? String.format(Locale.ROOT, "%.0f%%", control.deadzone * 100f) : "—"));
        ((Button) root.findViewById(R.id.button_controls_enabled)).setText(
                control != null && !control.enabled
                        ? R.string.controls_enable : R.string.controls_disable);
        Button look = root.findViewById(R.id.button_controls_look);
        look.setText(activity.getString(R.string.controls_look, activity.getString(
                control != null && control.look ? R.string.controls_yes : R.string.controls_no)));
        // The look setting can only be edited on BUTTON controls, so the button is disabled for
        // anything else.
        look.setEnabled(control != null && control.kind == T6TouchLayout.Kind.BUTTON);
        // Sensibilidade e zona morta só valem para sticks.
        root.findViewById(R.id.button_sensitivity_minus).setEnabled(stick);
        root.findViewById(R.id.button_sensitivity_plus).setEnabled(stick);
        root.findViewById(R.id.button_deadzone_minus).setEnabled(stick);
        root.findViewById(R.id.button_deadzone_plus).setEnabled(stick);
        // Action and Remove need both a custom profile and a selection. Add stays clickable but
        // dimmed on built-in profiles, where a click shows the custom-only toast.
        root.findViewById(R.id.button_controls_action).setEnabled(custom() && control != null);
        root.findViewById(R.id.button_controls_remove).setEnabled(custom() && control != null);
        root.findViewById(R.id.button_controls_add_new).setAlpha(custom() ? 1f : 0.5f);
    }
}

package org.rendabex.bo2android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.externalstorage.ExternalStorageProvider;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for LauncherV2Activity under Robolectric (tests and the start command): media
 * info for the raw placeholders, the storage provider stand-in, the intro's surface; plus finding
 * and clicking what shows.
 */
final class LauncherV2Host {
    private LauncherV2Host() {}

    /** The media the app opened, in order. */
    static final List<DataSource> opened = new ArrayList<>();

    /** A fresh process (no music player yet), media info for every raw placeholder, the storage provider. */
    static void setUp() {
        ReflectionHelpers.setStaticField(V2Music.class, "instance", null);
        opened.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        ExternalStorageProvider.root = null;
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
    }

    /** The launcher as the system starts it, before the intro has its surface. */
    static ActivityController<LauncherV2Activity> launch() {
        return Robolectric.buildActivity(LauncherV2Activity.class).setup();
    }

    /** A fresh start: the intro gets its surface, plays and cross-fades into the main screen. */
    static ActivityController<LauncherV2Activity> start() {
        ActivityController<LauncherV2Activity> c = launch();
        surface(c.get());
        idle(3000);
        return c;
    }

    /** What the window system does for the intro's TextureView. */
    static void surface(Activity a) {
        TextureView intro = find(screen(a), TextureView.class);
        intro.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
    }

    /** Whether the app opened this raw resource as media. */
    static boolean played(Activity a, int raw) {
        return opened.contains(source(a, raw));
    }

    static DataSource source(Activity a, int raw) {
        return DataSource.toDataSource("android.resource://" + a.getPackageName() + "/" + raw);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles until the log has a line containing the text, or fails after ten seconds. */
    static void await(String text) {
        until(() -> logged(text), "not logged: " + text);
    }

    /** Idles (background threads post back) until the condition holds, or fails after ten seconds. */
    static void until(BooleanSupplier done, String failure) {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); idle(50)) {
            if (System.currentTimeMillis() > end) throw new AssertionError(failure);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) if (item.msg.contains(text)) return true;
        return false;
    }

    static <T extends View> T find(View v, Class<T> type) {
        return find(v, type, t -> true);
    }

    /** The first shown view of the type that matches. */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> type, Predicate<T> match) {
        if (type.isInstance(v) && v.isShown() && match.test((T) v)) return (T) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type, match);
            if (found != null) return found;
        }
        return null;
    }

    /** The texts that show, in layout order (an empty field shows its hint). */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE || v.getAlpha() == 0f) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t.getText().length() == 0 && v instanceof EditText ? t.getHint() : t.getText();
            if (s != null && s.length() > 0) out.add(s.toString());
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The first shown TextView with exactly this text. */
    static TextView text(View root, String text) {
        List<TextView> found = new ArrayList<>();
        findText(root, text, found);
        if (found.isEmpty()) throw new AssertionError("not shown: " + text + " in " + texts(root));
        return found.get(0);
    }

    private static void findText(View v, String text, List<TextView> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            findText(((ViewGroup) v).getChildAt(i), text, out);
        }
    }

    static View screen(Activity a) {
        return a.getWindow().getDecorView();
    }

    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static void click(Activity a, String text) {
        click(screen(a), text);
    }

    /** Clicks the first shown text that is, or sits in, something clickable (a chip, card or row). */
    static void click(View root, String text) {
        text(root, text);
        List<TextView> found = new ArrayList<>();
        findText(root, text, found);
        for (TextView t : found) {
            View v = clickable(t);
            if (v == null) continue;
            v.performClick();
            idle(100);
            return;
        }
        throw new AssertionError("nothing to click: " + text);
    }

    static View clickable(View v) {
        while (!v.hasOnClickListeners()) {
            if (!(v.getParent() instanceof View)) return null;
            v = (View) v.getParent();
        }
        return v;
    }

    static File gameDir() {
        return new File(Environment.getExternalStorageDirectory(), "T6");
    }

    /** A game folder with both modes' fastfiles on shared storage, as a tree uri. */
    static Uri gameFolder() throws IOException {
        File dir = gameDir();
        new File(dir, "zone/all").mkdirs();
        new File(dir, "main").mkdirs();
        Files.write(new File(dir, "zone/all/mp_nuketown.ff").toPath(), new byte[16]);
        Files.write(new File(dir, "zone/all/zm_transit.ff").toPath(), new byte[16]);
        return DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:T6");
    }

    /** Settings → game folder, answered by the picker with the tree. */
    static void pickFolder(LauncherV2Activity a, Uri tree) {
        click(a, caps(R.string.v2_menu));
        click(a, s(R.string.v2_sec_settings));
        click(a, s(R.string.v2_folder));
        Intent picker = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        idle(100);
    }

    static String s(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** A string as the launcher shows it in capitals. */
    static String caps(int id, Object... args) {
        return s(id, args).toUpperCase();
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}

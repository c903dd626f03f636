/*
 * Drives the second logs screen, which has no view ids, by finding its widgets through the text
 * they show or through their type. The first test logs tagged lines, then checks search, category
 * tabs, the error filter, masking of a token value, copying and a full export to a document. The
 * second runs two short game sessions and checks that each line is filed under the mode of the
 * session it was logged in. Both wait on asynchronous work with await, and MainActivitySessionTest
 * reuses that helper and LogsActivityTest reuses await.
 */
package org.rendabex.bo2android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.externalstorage.ExternalStorageProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LogsV2ActivityTest {
    /** The first TextView under v whose text starts with a match of the regex. */
    static TextView text(View v, String regex) {
        // EditText is skipped so that text typed into the search box can never match a label's
        // pattern.
        if (v instanceof TextView && !(v instanceof EditText)
                && ((TextView) v).getText().toString().matches("(?s)" + regex + ".*")) {
            return (TextView) v;
        }
        // The search is depth first and takes the parent before its children, so the first
        // TextView in layout order wins.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = text(((ViewGroup) v).getChildAt(i), regex);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * Returns the first view of the given type in the same depth-first order, v itself included,
     * or null.
     */
    static <T extends View> T view(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = view(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for at most 10 seconds. The main looper is idled before each check so
        // that posted work gets to run, and the assertion fails the test once the deadline has
        // passed.
        for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    @Test
    public void showsFiltersSearchesCopiesAndExportsTheAppsLines() throws Exception {
        // Four lines with a shared mark, which by their prefixes fall into different categories
        // and cover levels I, W and E.
        Log.i("t6android", "engine: v2mark started");
        Log.w("t6android", "dxvk: v2mark slow frame");
        Log.i("t6android", "net: v2mark socket up");
        Log.e("t6android", "engine: v2mark token=abc123 crashed");
        File dir = Files.createTempDirectory("logs").toFile();
        ExternalStorageProvider.root = dir;
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);

        LogsV2Activity a = Robolectric.buildActivity(LogsV2Activity.class).setup().get();
        View root = a.findViewById(android.R.id.content);
        // The count label only appears after the first asynchronous load.
        await(() -> text(root, "\\d+ lines") != null);
        TextView count = text(root, "\\d+ lines");
        view(root, EditText.class).setText("V2MARK");
        assertEquals("4 lines", count.getText().toString());
        // Tab labels are a name, two spaces and an opening parenthesis; that pattern keeps a tab
        // from being confused with other text that starts with the same word.
        text(root, "Graphics  \\(").performClick();
        assertEquals("1 lines", count.getText().toString());
        text(root, "All  \\(").performClick();
        // With "$" only text that ends right after "Errors" matches, so tab labels such as "Errors
        // (1)" are passed over.
        text(root, "Errors$").performClick();
        assertEquals("1 lines", count.getText().toString());
        ListView list = view(root, ListView.class);
        String shown = ((TextView) list.getAdapter().getView(0, null, list)).getText().toString();
        // The value after "token=" shows as "***" in the list.
        assertTrue(shown, shown.endsWith("  E  [Errors] t6android: engine: v2mark token=*** crashed"));

        text(root, "Copy shown lines").performClick();
        ClipboardManager cm = a.getSystemService(ClipboardManager.class);
        // The clipboard holds exactly the shown line with a newline added.
        assertEquals(shown + "\n", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied 1 lines", ShadowToast.getTextOfLatestToast());

        text(root, "Export full log").performClick();
        Intent create = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The target document has to exist before the result is delivered.
        assertTrue(new File(dir, "out.txt").createNewFile());
        shadowOf(a).receiveResult(create, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:out.txt")));
        await(() -> "Full log exported".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        String out = new String(Files.readAllBytes(new File(dir, "out.txt").toPath()), StandardCharsets.UTF_8);
        // The header names a build string, unlike the tab name in the other logs screen.
        assertTrue(out, out.startsWith("T6Requiem logs; Beta 2.4.1; exported "));
        // A full export keeps lines from every category, not only the lines of the tab that is
        // open.
        assertTrue(out, out.contains("  W  [Graphics] t6android: dxvk: v2mark slow frame\n"));
        assertTrue(out, out.contains("  I  [Network] t6android: net: v2mark socket up\n"));
    }

    @Test
    public void filesEachSessionsLinesUnderItsMode() throws Exception {
        // Each session is set up, logs one line while it runs, and is torn down before the next
        // one starts.
        for (String mode : new String[] {"mp", "zm"}) {
            ActivityController<MainActivity> c = MainActivitySessionTest.controller(mode).setup();
            Log.i("t6android", "sessionmark in " + mode);
            c.pause().stop().destroy();
        }
        // Logged after both sessions ended, so this line is expected under Engine rather than
        // under a mode.
        Log.i("t6android", "sessionmark after");

        LogsV2Activity a = Robolectric.buildActivity(LogsV2Activity.class).setup().get();
        View root = a.findViewById(android.R.id.content);
        await(() -> text(root, "\\d+ lines") != null);
        view(root, EditText.class).setText("sessionmark");
        ListView list = view(root, ListView.class);
        String[][] cats = {{"Multiplayer", "in mp"}, {"Zombies", "in zm"}, {"Engine", "after"}};
        for (String[] cat : cats) {
            text(root, cat[0] + "  \\(").performClick();
            // The search leaves exactly one line in each category, so one line per category is
            // also a check that the lines did not leak into the wrong session.
            assertEquals(1, list.getAdapter().getCount());
            String shown = ((TextView) list.getAdapter().getView(0, null, list)).getText().toString();
            assertTrue(shown, shown.endsWith("[" + cat[0] + "] t6android: sessionmark " + cat[1]));
        }
    }
}

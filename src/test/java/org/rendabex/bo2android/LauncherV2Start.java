package org.rendabex.bo2android;

import static org.rendabex.bo2android.LauncherV2Host.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README start command (`-Pstart`, with Robolectric's native graphics): starts the launcher as
 * the app does, plays the intro into the main screen, prints what shows and writes
 * target/screens/launcher.png. Not part of the test suite (no *Test name).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land-xhdpi")
public class LauncherV2Start {
    @Test
    public void start() throws Exception {
        setUp();
        LauncherV2Activity a = LauncherV2Host.start().get();
        await("launcher v2: intro finished");
        View screen = screen(a);
        System.out.println("LauncherV2Activity:");
        for (String text : texts(screen)) System.out.println("  " + text.replace("\n", " / "));
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File png = new File("target/screens/launcher.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png + " (" + shot.getWidth() + "x" + shot.getHeight() + ")");
        // The update check: an offer from the update-server stand-in when it is up, else nothing.
        until(() -> !a.launch.updating || ShadowDialog.getLatestDialog() != null, "no update answer");
        if (ShadowDialog.getLatestDialog() != null) {
            System.out.println("update offer:");
            for (String text : texts(dialog())) System.out.println("  " + text.replace("\n", " / "));
        }
    }
}

/*
 * Sends MY_PACKAGE_REPLACED to the app and checks how the receiver treats update_reopen.marker in
 * the cache dir. A marker 16 minutes old is deleted without starting anything. A fresh marker is
 * deleted and LauncherV2Activity is started as a new task.
 */
package org.rendabex.bo2android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class T6UpdatedReceiverTest {
    @Test
    public void reopensTheLauncherForAFreshMarkerOnly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File marker = new File(app.getCacheDir(), "update_reopen.marker");
        assertTrue(marker.createNewFile());
        assertTrue(marker.setLastModified(System.currentTimeMillis() - 16 * 60 * 1000L));
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // Robolectric delivers the broadcast on the main looper, so the looper must be idled
        // before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(marker.exists());

        // A marker just created carries the current time, so it counts as fresh.
        assertTrue(marker.createNewFile());
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LauncherV2Activity.class.getName(), started.getComponent().getClassName());
        // A receiver has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(marker.exists());
    }
}

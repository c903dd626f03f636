/*
 * Stages the DXVK sets bundled in the app's assets into a store under the files dir, checks that
 * one of them can be selected, then installs the zombies guest image from the same assets and
 * reads the installed file back.
 */
package org.rendabex.bo2android;

import static org.rendabex.bo2android.LauncherV2Host.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class T6BundledAssetsTest {
    @Test
    public void stagesTheBundledDxvkSetsAndInstallsTheGuestImage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The store is keyed to the app's apk stamp, so it is tied to the assets shipped with this
        // build.
        T6DxvkStore store = new T6DxvkStore(app.getFilesDir()).withApkStamp(T6DxvkStore.apkStamp(app));
        // Both staging calls are expected to return null, and the staged libraries must then be
        // readable under versionsDir.
        assertNull(store.ensureBundled(app.getAssets()));
        assertNull(store.ensureUpstream3(app.getAssets()));
        assertTrue(read(new File(store.versionsDir(), "dxvk-1.9.2-legacy/libdxvk_dxgi.so"))
                .startsWith("Stand-in for DXVK v1.9.2 libdxvk_dxgi.so"));
        assertTrue(read(new File(store.versionsDir(), "dxvk-3.1.1/libdxvk_d3d11.so"))
                .startsWith("Stand-in for DXVK v3.1.1 libdxvk_d3d11.so"));
        // select reports true, and selected then returns the same id.
        assertTrue(store.select(T6DxvkStore.UPSTREAM3_ID));
        assertEquals(T6DxvkStore.UPSTREAM3_ID, store.selected());

        T6GuestImage.Result image = T6GuestImage.install(app.getAssets(), app.getFilesDir(), "zm");
        // The result's detail is used as the failure message if the image is not ready.
        assertTrue(image.detail, image.ready);
        assertTrue(read(new File(app.getFilesDir(), "guest/t6zm_guest.elf")).startsWith("Stand-in for the zombies guest image"));
    }
}

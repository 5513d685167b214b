/*
 * Checks what MainApplication does at the process level under Robolectric. It covers the folders
 * its start makes and the pruning of the icon cache, the one DeviceService shared by all visible
 * activities, and how the process is bound to a requested mobile or hotspot network. The shadow
 * below makes ConnectivityManager reject a callback that is registered twice, so the network tests
 * fail if the app asks again without unregistering first. Every test uses the single application
 * the runner created, and that application's onCreate has already run.
 */
package com.britelix.ucam_emove;

import static com.britelix.ucam_emove.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;


import com.britelix.ucam_emove.device.DeviceService;
import com.britelix.utils.MainUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainApplicationTest.ShadowPlatformConnectivityManager.class)
public class MainApplicationTest {

    /** Refuses a callback that is still registered, as the platform's ConnectivityManager does. */
    @Implements(ConnectivityManager.class)
    public static class ShadowPlatformConnectivityManager extends ShadowConnectivityManager {
        @Implementation
        @Override
        protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback) {
            // Robolectric's own shadow accepts the same callback a second time. This check turns
            // that into the exception the platform throws instead.
            if (getNetworkCallbacks().contains(callback)) {
                throw new IllegalArgumentException("NetworkCallback was already registered");
            }
            super.requestNetwork(request, callback);
        }
    }

    private final MainApplication mApp = (MainApplication) RuntimeEnvironment.getApplication();

    @Test
    public void startMakesFoldersAndPrunesCaches() throws IOException {
        final String[] folders = {MainUtils.getDownLoadPath(mApp), MainUtils.getDataPath(mApp) + "/thumb",
                MainUtils.getUpdatePath(mApp), MainUtils.getCachePath(mApp), MainUtils.getCacheVideoPath(mApp),
                MainUtils.getMediaDataPath(mApp)};
        // The folders come from the start the runner already ran, possibly on background threads,
        // so the check polls rather than asserting at once.
        waitFor(() -> {
            for (String folder : folders) {
                if (!new File(folder).isDirectory()) {
                    return false;
                }
            }
            return true;
        });

        File icons = new File(MainUtils.getCachePath(mApp), "icon");
        icons.mkdirs();
        // Makes 105 icons whose modification times strictly increase, from 1,000,000 ms for 0.png
        // up to 105,000,000 ms for 104.png. Pruning to 100 must therefore delete exactly 0.png to
        // 4.png and keep 104.png.
        for (int i = 0; i < 105; i++) {
            File icon = new File(icons, i + ".png");
            icon.createNewFile();
            icon.setLastModified(1000000L * (i + 1));
        }
        // Running the start again triggers the prune over the icons just made.
        mApp.onCreate();
        waitFor(() -> icons.list().length == 100);
        for (int i = 0; i < 5; i++) {
            assertFalse("older icons go first", new File(icons, i + ".png").exists());
        }
        assertTrue(new File(icons, "104.png").exists());
    }

    @Test
    public void deviceServiceRunsWhileAnActivityIsVisible() {
        MainApplication.isBackground = true;
        ActivityController<MainTabActivity> first = Robolectric.buildActivity(MainTabActivity.class).create().start();
        assertEquals(DeviceService.class.getName(),
                shadowOf(mApp).getNextStartedService().getComponent().getClassName());
        // Two activities are now started, but only the first start launches the service.
        ActivityController<MainTabActivity> second = Robolectric.buildActivity(MainTabActivity.class).create().start();
        assertNull("one service start for all activities", shadowOf(mApp).getNextStartedService());

        // The service stops only when no activity is visible: after the first stop one activity
        // remains, and after the second none does.
        first.stop();
        assertNull(shadowOf(mApp).getNextStoppedService());
        second.stop();
        assertEquals(DeviceService.class.getName(),
                shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
        assertTrue(MainApplication.isBackground);
    }

    @Test
    public void networkSelectionBindsAndReleasesTheProcess() {
        ConnectivityManager manager = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(manager);
        // The start asked for the mobile network already; no network has come yet.
        mApp.SetNetWork(true);
        assertEquals(1, shadow.getNetworkCallbacks().size());
        assertFalse(mApp.isUsedNetwork());

        Network mobile = ShadowNetwork.newInstance(7);
        // Calls onAvailable by hand, in place of the platform; the app reacts by binding the
        // process to that network.
        shadow.getNetworkCallbacks().iterator().next().onAvailable(mobile);
        assertTrue(mApp.isUsedNetwork());
        assertEquals(mobile, manager.getBoundNetworkForProcess());

        mApp.RemoveNetWork();
        assertFalse(mApp.isUsedNetwork());
        assertNull(manager.getBoundNetworkForProcess());
        assertTrue(shadow.getNetworkCallbacks().isEmpty());

        // Withdrawing before any network has arrived must still unregister the pending callback.
        mApp.SetNetWork(true);
        mApp.RemoveNetWork();
        assertTrue("a pending request is withdrawn too", shadow.getNetworkCallbacks().isEmpty());
    }

    @Test
    public void hotspotRequestCanBeRetriedAndWithdrawn() {
        ShadowConnectivityManager shadow = shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The second identical call would throw from the shadow if the first callback were still
        // registered, so passing shows the request is replaced.
        mApp.ConnectHotNetWork("UCAM-1234", "12345678");
        mApp.ConnectHotNetWork("UCAM-1234", "12345678");
        assertTrue(shadow.getNetworkCallbacks().contains(mApp.mHotNetworkCallback));

        mApp.RemoveHotNetWork();
        assertFalse(shadow.getNetworkCallbacks().contains(mApp.mHotNetworkCallback));
    }
}

/*
 * Tests the RC4 helper and the network-status watcher. The RC4 test checks a fixed output and that
 * a second pass with the same key restores the input. It also checks the null results for null
 * data or an empty key. The watcher test enables the watcher, switches the shadow's active network
 * and expects UTMCDevice's access value to follow; after disabling, the value must stay put.
 * setNetwork is the shared step that fakes the change, runs the broadcast and waits on the
 * schedule manager.
 */
package com.ut.mini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ut.mini.core.UTMCDevice;
import com.ut.mini.librarys.UTMCRC4;
import com.ut.mini.module.UTMCScheduleMgr;
import com.ut.mini.module.UTNetWorkStatusChecker;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job 6: RC4 and the network-status watcher. */
@RunWith(RobolectricTestRunner.class)
public class UtMiniTest {

    @Test
    public void rc4GivesStreamAndRoundTrips() throws Exception {
        byte[] data = "Plaintext".getBytes("UTF-8");
        // The input is cloned so data keeps the plaintext for the round-trip check even if rc4
        // writes into its argument.
        byte[] out = UTMCRC4.rc4(data.clone(), "Key");
        assertArrayEquals(new byte[] { (byte) 0xbb, (byte) 0xf3, 0x16, (byte) 0xe8, (byte) 0xd9, 0x40, (byte) 0xaf, 0x0a, (byte) 0xd3 }, out);
        // RC4 XORs the data with a keystream fixed by the key, so a second pass with "Key" gives
        // back the plaintext.
        assertArrayEquals(data, UTMCRC4.rc4(out, "Key"));
        assertNull(UTMCRC4.rc4(null, "Key"));
        assertNull(UTMCRC4.rc4(data, ""));
    }

    @Test
    public void connectivityChangeUpdatesDeviceUntilDisabled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        UTNetWorkStatusChecker.enable(app);
        setNetwork(cm, ConnectivityManager.TYPE_WIFI);
        assertEquals("Wi-Fi", UTMCDevice.getAccess());

        UTNetWorkStatusChecker.disable(app);
        setNetwork(cm, ConnectivityManager.TYPE_MOBILE);
        // Once disabled, the watcher does not pick up the mobile change, so the access stays at
        // Wi-Fi.
        assertEquals("Wi-Fi", UTMCDevice.getAccess());
    }

    private static void setNetwork(ConnectivityManager cm, int type) throws Exception {
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The connectivity broadcast reaches its receiver only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        final CountDownLatch done = new CountDownLatch(1);
        // A no-op is submitted to the schedule manager and awaited for up to 10 seconds, so work
        // the broadcast handed there gets time to run. The await result is ignored, so a timeout
        // shows up as a failing assertion in the caller.
        UTMCScheduleMgr.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        done.await(10, TimeUnit.SECONDS);
    }
}

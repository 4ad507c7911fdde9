/*
 * Runs two start-up checks on WelcomeActivity. First, a launcher start lands on it, and after five
 * seconds of idle looper time it shows the search title, a visible scan progress bar and at least
 * one LE scan callback on the Bluetooth adapter's shadow. Second, once AppHost has logged in to a
 * nearby device, the application holds no bound service connection.
 */
package com.quavevia.maxstone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.quavevia.maxstone.AppHost;
import com.quavevia.maxstone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void launcherStartReachesSearchViewWithScanRunning() throws Exception {
        AppHost host = new AppHost();
        Activity activity = host.launch();
        assertTrue(activity instanceof WelcomeActivity);
        AppHost.idle(5000);

        TextView title = activity.findViewById(R.id.tvTitle);
        assertEquals(activity.getString(R.string.moudle_name_search), title.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pbScan).getVisibility());
        assertFalse(shadowOf(host.bluetoothAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void searchScreenReleasesItsServiceBindingWhenItGoes() throws Exception {
        AppHost host = new AppHost();
        host.login(AppHost.nearbyDevice());
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
    }
}

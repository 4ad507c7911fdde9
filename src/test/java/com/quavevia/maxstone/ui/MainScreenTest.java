/*
 * Robolectric tests that drive the main screen after a login and check what it writes to the
 * device and shows on screen. The screen features covered are the shutter, the camera-brand
 * selector, the mission buttons, the find feature, the title-tap queue reset and the delay
 * scroller. Each test calls login first, which sets the shared host and device fields. Later steps
 * read the device's per-characteristic write log through lastWrite, and after every tap they
 * advance time with AppHost.idle or AppHost.render so that queued work and animations run before
 * the asserts.
 */
package com.quavevia.maxstone.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quavevia.maxstone.AppHost;
import com.quavevia.maxstone.R;
import com.quavevia.maxstone.core.Protocol;
import com.quavevia.maxstone.stubs.MaxstoneDevice;
import com.quavevia.maxstone.ui.subview.CameraTypeSelectorActivity;
import com.quavevia.maxstone.ui.subview.HScrollView;
import com.quavevia.maxstone.utils.StorageUtils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Set by login, so every test gets a fresh host and device pair; used by later helpers such as
     * startedMission and host.startedActivity.
     */
    private AppHost host;
    /**
     * The device logged in to; its writes(uuid) log and its brand, mission-mode and answering
     * flags are read or set directly by the tests.
     */
    private MaxstoneDevice device;

    /** Logs in to a stand-in device that has the camera brand and mission mode given. */
    private Activity login(int brand, char missionMode) throws Exception {
        host = new AppHost();
        device = AppHost.nearbyDevice();
        device.brand = brand;
        // The mode is stored as a single byte, so a char such as 'R' or '3' is truncated to its
        // low 8 bits.
        device.missionMode = (byte) missionMode;
        return host.login(device);
    }

    /** Drags the delay scroller to the given stop and lets it settle there. */
    private static void pickStop(Activity main, int stop) {
        HScrollView scroller = main.findViewById(R.id.horizontalScrollView1);
        ViewGroup tabs = (ViewGroup) scroller.getChildAt(0);
        int x = tabs.getChildAt(stop).getLeft();
        // Scrolls to a different X first, 1 if the target is 0 and 0 otherwise, so the second
        // scrollTo is a real move even when the scroller already sits at the target.
        scroller.scrollTo(x == 0 ? 1 : 0, 0);
        scroller.scrollTo(x, 0);
        // Gives the snap 400 ms to finish before getPosition is read; the assert makes a failed
        // drag show up here rather than as a wrong write later.
        AppHost.idle(400);
        assertEquals(stop, scroller.getPosition());
    }

    private static byte[] lastWrite(MaxstoneDevice device, java.util.UUID uuid) {
        List<byte[]> writes = device.writes(uuid);
        // Returns null when nothing was written, so callers that pass the result straight to toHex
        // fail on that rather than on a byte mismatch.
        return writes.isEmpty() ? null : writes.get(writes.size() - 1);
    }

    private static Intent startedMission(AppHost host) {
        Intent intent;
        // Drains the app's started-activity queue, so any non-mission intents before the first
        // MissionActivity are consumed and lost to later checks; returns null once the queue is
        // empty.
        while ((intent = shadowOf(host.app).getNextStartedActivity()) != null) {
            if (MissionActivity.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02X prints a Byte as two uppercase digits, adding 256 to negative values, so each
            // byte always gives exactly two characters; for example {0x02, 0x21} gives "0221".
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    @Test
    public void fireWritesTheDelayOfEachStopAndCountsDown() throws Exception {
        Activity main = login(1, 'R');
        // Waits 1.5 s so the login traffic and the scroller layout settle before the first stop is
        // picked.
        AppHost.idle(1500);
        Button fire = main.findViewById(R.id.btnFire);

        // Expected shutter writes in hex, indexed by stop, for brand 1; delays holds the seconds
        // each stop counts down, in the same index order.
        String[] sony = {"0221", "0261", "01", "0201", "0241"};
        int[] delays = {5, 10, 0, 3, 7};
        // Visits the stops out of order so each write has to come from the newly picked stop and
        // not from the previous one.
        for (int stop : new int[]{2, 0, 1, 4, 3}) {
            pickStop(main, stop);
            fire.performClick();
            AppHost.idle(100);
            assertEquals(sony[stop], toHex(lastWrite(device, Protocol.UUID_CHAR_SHUTTER)));
            // Stop 3 has a 3 s delay, so the button shows 3, then 2, then 1 at one-second steps.
            if (stop == 3) {
                assertEquals("3", fire.getText().toString());
                AppHost.idle(1000);
                assertEquals("2", fire.getText().toString());
                AppHost.idle(1000);
                assertEquals("1", fire.getText().toString());
            }
            // Waits out the whole delay plus half a second; for example, stop 1 waits 10 * 1000 +
            // 500 = 10500 ms before the label must be empty again.
            AppHost.idle(delays[stop] * 1000L + 500);
            assertEquals("", fire.getText().toString());
        }
        // One write per click, so a countdown that resent the command would push this above 5.
        assertEquals(5, device.writes(Protocol.UUID_CHAR_SHUTTER).size());
    }

    @Test
    public void shutterKeepsItsStopOverATabSwitch() throws Exception {
        Activity main = login(1, 'R');
        AppHost.idle(1500);
        pickStop(main, 3);
        // Stop 3 expects "0201"; the page is rendered before and after the tab switch so the
        // scroller is laid out again when it comes back.
        AppHost.render(main, 1000);
        main.findViewById(R.id.tvMode).performClick();
        AppHost.idle(100);
        main.findViewById(R.id.tvShutter).performClick();
        AppHost.render(main, 2500);
        main.findViewById(R.id.btnFire).performClick();
        AppHost.idle(100);
        assertEquals("0201", toHex(lastWrite(device, Protocol.UUID_CHAR_SHUTTER)));
    }

    @Test
    public void fireFollowsTheBrand() throws Exception {
        Activity main = login(5, 'R');
        AppHost.idle(1500);
        pickStop(main, 1);
        main.findViewById(R.id.btnFire).performClick();
        AppHost.idle(100);
        // Same stop 1 as "0261" for brand 1, but brand 5 gives "0181", so the shutter bytes depend
        // on the brand.
        assertEquals("0181", toHex(lastWrite(device, Protocol.UUID_CHAR_SHUTTER)));
    }

    @Test
    public void fireWhileAMissionRunsShowsTheBusyDialog() throws Exception {
        // Mission mode '3' and no idle: fire must be refused at once with the task tips dialog and
        // no shutter write.
        Activity main = login(5, '3');
        main.findViewById(R.id.btnFire).performClick();
        AppHost.idle(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.task_text_tips1), shadowOf(dialog).getMessage().toString());
        assertTrue(device.writes(Protocol.UUID_CHAR_SHUTTER).isEmpty());
    }

    @Test
    public void fireWithNoBrandWritesNothing() throws Exception {
        // Brand 0 writes no shutter command at all.
        Activity main = login(0, 'R');
        main.findViewById(R.id.btnFire).performClick();
        AppHost.idle(100);
        assertTrue(device.writes(Protocol.UUID_CHAR_SHUTTER).isEmpty());
    }

    @Test
    public void brandSelectorWritesTheChosenBrand() throws Exception {
        Activity main = login(1, 'R');
        TextView label = main.findViewById(R.id.tvCamera);
        // Brand 1 is shown by name once the login finishes.
        assertEquals("SONY", label.getText().toString());

        label.performClick();
        Activity selector = host.startedActivity(CameraTypeSelectorActivity.class);
        AppHost.idle(100);
        ListView brands = selector.findViewById(R.id.listView1);
        assertEquals(8, brands.getAdapter().getCount());
        // Leaving the selector with back must not write a brand.
        selector.findViewById(R.id.tvBack).performClick();
        main = host.returnFrom(selector, true);
        AppHost.idle(100);
        assertTrue(device.writes(Protocol.UUID_CHAR_CAMERA_BRAND).isEmpty());

        label.performClick();
        selector = host.startedActivity(CameraTypeSelectorActivity.class);
        AppHost.idle(100);
        brands = selector.findViewById(R.id.listView1);
        // Picks row 5; the write that follows is the single byte 6, one more than the row index,
        // and the label changes with it.
        brands.performItemClick(brands.getChildAt(5), 5, 5);
        main = host.returnFrom(selector, true);
        AppHost.idle(100);
        assertArrayEquals(new byte[]{6}, lastWrite(device, Protocol.UUID_CHAR_CAMERA_BRAND));
        assertEquals("OLYMPUS", label.getText().toString());
    }

    @Test
    public void chosenBrandIsKeptForTheNextLogin() throws Exception {
        Activity main = login(1, 'R');
        main.findViewById(R.id.tvCamera).performClick();
        Activity selector = host.startedActivity(CameraTypeSelectorActivity.class);
        AppHost.idle(100);
        ListView brands = selector.findViewById(R.id.listView1);
        brands.performItemClick(brands.getChildAt(4), 4, 4);
        host.returnFrom(selector, true);
        AppHost.idle(100);
        // The choice is saved both as brand_name and inside the JSON record kept under
        // "device_info@" plus the MAC.
        assertEquals("NIKON", StorageUtils.getValue("brand_name"));
        assertTrue(StorageUtils.getValue("device_info@" + AppHost.MAC).contains("\"cameraBrand\":\"NIKON\""));
    }

    @Test
    public void brandReadFromTheDeviceShowsAndSelectorWaitsForIdle() throws Exception {
        // Mission mode '3' with brand 1: the label still shows the device's brand, but tapping it
        // starts no selector while the mode is not idle.
        Activity main = login(1, '3');
        assertEquals("SONY", ((TextView) main.findViewById(R.id.tvCamera)).getText().toString());
        main.findViewById(R.id.tvCamera).performClick();
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void modeButtonsOpenTheirMissions() throws Exception {
        Activity main = login(5, 'R');
        main.findViewById(R.id.tvMode).performClick();
        AppHost.idle(100);
        // In this order the buttons must start MissionActivity with TASK_MODE 1, 2 and 3; the
        // default 0 would show a missing extra.
        int[] buttons = {R.id.btnTimelapse, R.id.btnBulbauto, R.id.btnBulbmanual};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(i + 1, startedMission(host).getIntExtra("TASK_MODE", 0));
        }
        // With brand 5 the video button starts no mission and shows the unsupported-brand dialog
        // instead.
        main.findViewById(R.id.btnVideo).performClick();
        assertNull(startedMission(host));
        assertEquals(main.getString(R.string.camera_brand_do_not_support_video),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void findBeepsAndFollowsTheDistance() throws Exception {
        Activity main = login(0, 'R');
        main.findViewById(R.id.tvFind).performClick();
        AppHost.idle(500);
        Button start = main.findViewById(R.id.btnStart);
        // Each start tap toggles beeping; the third tap is followed by 10.1 s before the fourth,
        // and the log then holds four sound writes, the last being {1}.
        start.performClick();
        AppHost.idle(100);
        assertTrue(device.beeping);
        start.performClick();
        AppHost.idle(100);
        assertTrue(!device.beeping);
        start.performClick();
        AppHost.idle(10100);
        start.performClick();
        AppHost.idle(100);
        assertArrayEquals(new byte[]{1}, lastWrite(device, Protocol.UUID_CHAR_SOUND));
        assertEquals(4, device.writes(Protocol.UUID_CHAR_SOUND).size());

        TextView distance = main.findViewById(R.id.tvDistance);
        // Sleeps in real time before idling the looper, so both wall-clock and scheduled time pass
        // before the distance label is read; 30 reads ">5 m" and 3 reads "2 m".
        device.setDistance(30);
        Thread.sleep(1300);
        AppHost.idle(1100);
        assertEquals(">5 m", distance.getText().toString());
        device.setDistance(3);
        Thread.sleep(1300);
        AppHost.idle(1100);
        assertEquals("2 m", distance.getText().toString());
    }

    @Test
    public void sevenTitleTapsClearTheOperationQueue() throws Exception {
        Activity main = login(1, 'R');
        AppHost.idle(1500);
        pickStop(main, 2);
        // With answering off, the first fire's write gets no reply, so the second fire queues
        // behind it and the log stays at one write.
        device.answering = false;
        main.findViewById(R.id.btnFire).performClick();
        AppHost.idle(100);
        device.answering = true;
        main.findViewById(R.id.btnFire).performClick();
        AppHost.idle(100);
        assertEquals("stuck behind the unanswered write", 1, device.writes(Protocol.UUID_CHAR_SHUTTER).size());

        // Seven taps on the title empty the queue; the next fire then makes exactly two writes,
        // which shows the queued second fire was dropped, since sending it would make three.
        for (int i = 0; i < 7; i++) {
            main.findViewById(R.id.tvTitle).performClick();
        }
        assertEquals("Operation queue cleared!", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.btnFire).performClick();
        AppHost.idle(100);
        assertEquals(2, device.writes(Protocol.UUID_CHAR_SHUTTER).size());
    }

    @Test
    public void scrollToAStopIsNotCutShortByTheLastSnap() throws Exception {
        Activity main = login(1, 'R');
        AppHost.render(main, 2000);
        HScrollView scroller = main.findViewById(R.id.horizontalScrollView1);
        // Records the X the scroller reaches on its own after 2 s of rendering, named stop2 here,
        // before it is moved to stop 0.
        int stop2 = scroller.getScrollX();
        pickStop(main, 0);
        AppHost.render(main, 1000);
        // Scrolls by stop index, not by pixels; the immediate computeScroll and the later frames
        // must still end at the recorded X.
        scroller.scrollTo(2);
        // A frame drawn at once, before the animation has moved from the last snap's X.
        scroller.computeScroll();
        AppHost.render(main, 1000);
        assertEquals(stop2, scroller.getScrollX());
    }
}

/*
 * Robolectric tests that start each mission screen from the main screen's mode tab, fill its
 * fields on the app's own keypad and check the results. The checks cover the mission command
 * parsed back from the device's last write, the on-screen counters, and the stop and shutter
 * writes. openMission needs login to have set main, and lastCommand needs at least one
 * mission-command write. shown must be attached before the time it is meant to watch is run.
 * Reopen tests leave the mission screen, come back through the task status row and expect the same
 * running mission with its fields restored.
 */
package com.quavevia.maxstone.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.quavevia.maxstone.AppHost;
import com.quavevia.maxstone.R;
import com.quavevia.maxstone.core.ControlService;
import com.quavevia.maxstone.core.MissionManager;
import com.quavevia.maxstone.core.Protocol;
import com.quavevia.maxstone.stubs.MaxstoneDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MissionTest {
    /**
     * Key ids indexed by digit value, so type can map a character c to KEYS[c - '0']; a non-digit
     * character indexes out of range.
     */
    private static final int[] KEYS = {R.id.btnKey0, R.id.btnKey1, R.id.btnKey2, R.id.btnKey3, R.id.btnKey4,
            R.id.btnKey5, R.id.btnKey6, R.id.btnKey7, R.id.btnKey8, R.id.btnKey9};

    private AppHost host;
    private MaxstoneDevice device;
    /**
     * The main screen from the latest login or return; openMission clicks through it, so tests
     * that come back from a mission reassign it.
     */
    private Activity main;

    private Activity login(int brand) throws Exception {
        host = new AppHost();
        device = AppHost.nearbyDevice();
        device.brand = brand;
        // Unlike the main-screen tests, this login leaves the device's mission mode as it is.
        main = host.login(device);
        return main;
    }

    /** Opens a mission from the mode tab. */
    private Activity openMission(int button) {
        main.findViewById(R.id.tvMode).performClick();
        AppHost.idle(100);
        main.findViewById(button).performClick();
        // Takes the MissionActivity that the button click started and lets it lay out for 100 ms.
        Activity mission = host.startedActivity(MissionActivity.class);
        AppHost.idle(100);
        return mission;
    }

    /** Taps a field and types a number on the app's keyboard. */
    private static void type(Activity mission, int field, String digits) {
        mission.findViewById(field).performClick();
        // Checks that tapping the field opened the keypad, so a field that ignores taps fails here
        // and not at a key press.
        assertEquals(View.VISIBLE, mission.findViewById(R.id.llKeyboard).getVisibility());
        for (char c : digits.toCharArray()) {
            mission.findViewById(KEYS[c - '0']).performClick();
        }
        // Done commits the digits typed; without it the field may keep its previous value.
        mission.findViewById(R.id.btnKeyDone).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private MissionManager.MissionCommand lastCommand() {
        List<byte[]> writes = device.writes(Protocol.UUID_CHAR_MISSION_COMMAND);
        // Parses the newest mission-command write; get(size - 1) throws when nothing was written,
        // so call it only after a start.
        return MissionManager.MissionCommand.valueOf(writes.get(writes.size() - 1));
    }

    /** Every text that the view shows from now on. */
    private static List<String> shown(Activity activity, int id) {
        List<String> texts = new ArrayList<>();
        ((TextView) activity.findViewById(id)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
            }
        });
        return texts;
    }

    private static int background(Activity mission) {
        // Resource id the start button's background was created from, used to tell whether the
        // button is back in its start state.
        return shadowOf(mission.findViewById(R.id.btnStart).getBackground()).getCreatedFromResId();
    }

    @Test
    public void timelapseRunsCountsAndStops() throws Exception {
        login(1);
        Activity mission = openMission(R.id.btnTimelapse);
        type(mission, R.id.tvFrame, "5");
        type(mission, R.id.tvIntervalSecond, "2");
        // Five frames at a two-second interval must show "08" in the timer and "0.20 secs" for the
        // movie before the mission starts.
        assertEquals("08", text(mission, R.id.tvTimerSecond));
        assertEquals("0.20 secs", text(mission, R.id.tvMovieTime));

        List<String> counts = shown(mission, R.id.tvCountdown);
        mission.findViewById(R.id.btnStart).performClick();
        // run rather than idle, so the running mission's timed work advances along with the clock.
        AppHost.run(300);
        MissionManager.MissionCommand command = lastCommand();
        // The parsed command must carry a = b = 2000 and s = 5 for this setup, plus a 14-byte
        // start date on the device.
        assertEquals(2000, command.a);
        assertEquals(2000, command.b);
        assertEquals(5, command.s);
        assertEquals(0x31, command.id);
        assertEquals(14, device.startDate.length);
        AppHost.run(9000);
        // 9 s covers all five 2 s frames; containsAll accepts any order and any extra texts
        // between the counts.
        assertTrue(counts.toString(), counts.containsAll(Arrays.asList("1/5", "2/5", "3/5", "4/5", "5/5")));
        assertEquals(R.drawable.btn_start_bg_selector, background(mission));

        // Starts a second run and stops it after 2.5 s; the first run ended by itself, so the stop
        // write read with get(0) must come from this second run.
        mission.findViewById(R.id.btnStart).performClick();
        AppHost.run(2500);
        mission.findViewById(R.id.btnStart).performClick();
        AppHost.run(100);
        assertArrayEquals(new byte[]{0x4B}, device.writes(Protocol.UUID_CHAR_TASK_MODE_STOP).get(0));
        assertEquals(R.drawable.btn_start_bg_selector, background(mission));
    }

    @Test
    public void timelapseWithBulbRampCountsFrames() throws Exception {
        login(1);
        Activity mission = openMission(R.id.btnTimelapse);
        type(mission, R.id.tvFrame, "5");
        type(mission, R.id.tvIntervalSecond, "2");
        ((SlidingDrawer) mission.findViewById(R.id.drawerr)).open();
        type(mission, R.id.tvFirst, "2");
        type(mission, R.id.tvLast, "6");
        mission.findViewById(R.id.btnStart).performClick();
        AppHost.run(300);
        MissionManager.MissionCommand command = lastCommand();
        assertEquals(2000, command.a);
        // A rising ramp from 2 to 6 must give f = 1000 and s = 10, with the same a = 2000 as
        // without the ramp.
        assertEquals(1000, command.f);
        assertEquals(10, command.s);
        assertEquals(0x30, command.id);
        AppHost.run(2000);
        assertEquals("1/5", text(mission, R.id.tvCountdown));
    }

    @Test
    public void reopenedFallingBulbRampKeepsItsLastExposure() throws Exception {
        login(1);
        Activity mission = openMission(R.id.btnTimelapse);
        type(mission, R.id.tvFrame, "5");
        type(mission, R.id.tvIntervalSecond, "3");
        ((SlidingDrawer) mission.findViewById(R.id.drawerr)).open();
        type(mission, R.id.tvFirst, "10");
        type(mission, R.id.tvLast, "2");
        mission.findViewById(R.id.btnStart).performClick();
        AppHost.run(300);
        // A ramp falling from 10 to 2 must give a negative step, f = -2000.
        assertEquals(-2000, lastCommand().f);
        mission.findViewById(R.id.tvBack).performClick();
        main = host.returnFrom(mission, true);
        // The task status row reopens the running mission; its last field must still read "2".
        main.findViewById(R.id.llTaskStatus).performClick();
        mission = host.startedActivity(MissionActivity.class);
        AppHost.run(300);
        assertEquals("2", text(mission, R.id.tvLast));
    }

    @Test
    public void reopenedTimelapseRestoresItsFieldsAndGoesOn() throws Exception {
        login(1);
        Activity mission = openMission(R.id.btnTimelapse);
        type(mission, R.id.tvFrame, "5");
        type(mission, R.id.tvIntervalSecond, "2");
        mission.findViewById(R.id.btnStart).performClick();
        AppHost.run(2500);
        mission.findViewById(R.id.tvBack).performClick();
        main = host.returnFrom(mission, true);
        AppHost.idle(100);

        ((android.support.v4.widget.DrawerLayout) main.findViewById(R.id.drawer_layout))
                .openDrawer(main.findViewById(R.id.left_drawer));
        AppHost.idle(500);
        main.findViewById(R.id.llTaskStatus).performClick();
        mission = host.startedActivity(MissionActivity.class);
        // Attached before run(300), so the counts shown while the reopened screen restores its
        // state are recorded too.
        List<String> counts = shown(mission, R.id.tvCountdown);
        AppHost.run(300);
        assertEquals("5", text(mission, R.id.tvFrame));
        assertEquals("02", text(mission, R.id.tvIntervalSecond));
        // 2.5 s into a 2 s interval, the restored counter must read "2/5", and the mission must go
        // on to reach "5/5".
        assertEquals("2/5", text(mission, R.id.tvCountdown));
        AppHost.run(6500);
        assertTrue(counts.toString(), counts.contains("5/5"));
    }

    @Test
    public void bulbAutoCountsDownAndStops() throws Exception {
        login(1);
        Activity mission = openMission(R.id.btnBulbauto);
        mission.findViewById(R.id.btnStart).performClick();
        AppHost.run(300);
        MissionManager.MissionCommand command = lastCommand();
        // With no fields typed, this mission must send a = b = 30000 and s = 2.
        assertEquals(30000, command.a);
        assertEquals(30000, command.b);
        assertEquals(2, command.s);
        assertEquals(0x32, command.id);
        // Allows "0030" or "0029", since a one-second tick may already have passed within the 300
        // ms run.
        assertTrue(text(mission, R.id.tvCountdown), text(mission, R.id.tvCountdown).matches("00(30|29)"));
        AppHost.run(2000);
        // Two seconds later the countdown must be between "0025" and "0028", which leaves room for
        // tick timing in either direction.
        assertTrue(text(mission, R.id.tvCountdown), text(mission, R.id.tvCountdown).matches("002[5-8]"));
        mission.findViewById(R.id.btnStart).performClick();
        AppHost.run(100);
        assertArrayEquals(new byte[]{0x4B}, device.writes(Protocol.UUID_CHAR_TASK_MODE_STOP).get(0));
    }

    @Test
    public void bulbManualOpensAndClosesTheShutter() throws Exception {
        login(1);
        Activity mission = openMission(R.id.btnBulbmanual);
        mission.findViewById(R.id.btnStart).performClick();
        AppHost.run(2200);
        // The shutter must be open after 2.2 s with the elapsed label at "2"; the second tap must
        // close it, making two shutter writes in all.
        assertTrue(device.shutterOpen);
        assertEquals("2", text(mission, R.id.tvTimelapse));
        mission.findViewById(R.id.btnStart).performClick();
        AppHost.run(100);
        assertEquals(2, device.writes(Protocol.UUID_CHAR_SHUTTER).size());
        assertTrue(!device.shutterOpen);
    }

    @Test
    public void videoStartsAndStopsRecording() throws Exception {
        login(1);
        Activity mission = openMission(R.id.btnVideo);
        mission.findViewById(R.id.btnStart).performClick();
        AppHost.run(2200);
        // The first video write must be {2, 1}, and the elapsed label must read "00:00:02" after
        // 2.2 s.
        assertArrayEquals(new byte[]{2, 1}, device.writes(Protocol.UUID_CHAR_VIDEO).get(0));
        assertTrue(device.recording);
        assertEquals("00:00:02", text(mission, R.id.tvTimelapse));
        mission.findViewById(R.id.btnStart).performClick();
        AppHost.run(100);
        assertTrue(!device.recording);
    }

    @Test
    public void refusedStartToastsAndAnotherMissionShowsTips() throws Exception {
        login(1);
        Activity mission = openMission(R.id.btnTimelapse);
        // Zero frames must refuse the start and show the failure toast.
        type(mission, R.id.tvFrame, "0");
        mission.findViewById(R.id.btnStart).performClick();
        assertEquals(mission.getString(R.string.toast_msg_start_task_failed), ShadowToast.getTextOfLatestToast());
        mission.findViewById(R.id.tvBack).performClick();
        main = host.returnFrom(mission, true);

        // Starts the manual-bulb mission and leaves it running, so the timelapse start after it
        // must show the tips dialog and write no mission command.
        Activity manual = openMission(R.id.btnBulbmanual);
        manual.findViewById(R.id.btnStart).performClick();
        AppHost.run(100);
        manual.findViewById(R.id.tvBack).performClick();
        main = host.returnFrom(manual, true);
        Activity timelapse = openMission(R.id.btnTimelapse);
        timelapse.findViewById(R.id.btnStart).performClick();
        assertEquals(timelapse.getString(R.string.task_text_tips1),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(device.writes(Protocol.UUID_CHAR_MISSION_COMMAND).isEmpty());
    }

    @Test
    public void aStopWithNoMissionRunningLeavesTheNextStartWorking() throws Exception {
        login(1);
        // A stop with no mission running must leave the next start working, so the manual bulb
        // still opens the shutter.
        ControlService.getController().getMissionManager().stop();
        Activity mission = openMission(R.id.btnBulbmanual);
        mission.findViewById(R.id.btnStart).performClick();
        AppHost.run(100);
        assertTrue(device.shutterOpen);
    }

    @Test
    public void missionScreenWithNoKnownModeOpensEmpty() throws Exception {
        login(1);
        // An unknown TASK_MODE of 9 and a missing extra must both open the screen with an empty
        // container.
        Activity unknown = host.launch(new Intent(host.app, MissionActivity.class).putExtra("TASK_MODE", 9)).get();
        assertEquals(0, ((ViewGroup) unknown.findViewById(R.id.container)).getChildCount());
        Activity missing = host.launch(new Intent(host.app, MissionActivity.class)).get();
        assertEquals(0, ((ViewGroup) missing.findViewById(R.id.container)).getChildCount());
    }
}

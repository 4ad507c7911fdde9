/*
 * Tests the main screen's side drawer after a full pairing through AppHost. The tests cover
 * battery icon, device name, the running task's countdown, sun and moon times for a location fix,
 * and sensor readings in the chosen units. They also cover the sensor writes sent when the drawer
 * closes. Each test builds its own AppHost and device, and the astronomy answers are checked
 * against what AstronomyServer returns for the same query.
 */
package com.quavevia.maxstone.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.widget.DrawerLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.quavevia.maxstone.AppHost;
import com.quavevia.maxstone.R;
import com.quavevia.maxstone.core.ControlService;
import com.quavevia.maxstone.core.Protocol;
import com.quavevia.maxstone.stubs.AstronomyServer;
import com.quavevia.maxstone.stubs.MaxstoneDevice;
import com.quavevia.maxstone.utils.BtUtils;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    private AppHost host;
    private MaxstoneDevice device;

    /**
     * The battery level is set before pairing, so the first reading the app takes already has it.
     */
    private Activity login(int battery) throws Exception {
        host = new AppHost();
        device = AppHost.nearbyDevice();
        device.battery = battery;
        return host.login(device);
    }

    private static DrawerLayout drawer(Activity main) {
        return main.findViewById(R.id.drawer_layout);
    }

    private static void openDrawer(Activity main) {
        main.findViewById(R.id.tvMenu).performClick();
        // 500 ms of drawn frames lets the drawer's opening animation finish, and only after that
        // does isDrawerOpen report true.
        AppHost.render(main, 500);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void fixAt(double latitude, double longitude) {
        // The time is set to now so the fix counts as current. It becomes the network provider's
        // last known location.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    }

    /** Waits for the moon, fetched in the background, to reach the drawer. */
    private static void awaitMoon(Activity main) throws InterruptedException {
        // Makes up to 100 calls to run(100), each two 50 ms steps, which is about 10 s in all. It
        // stops as soon as the moonrise leaves its "--:--" placeholder, and after a timeout the
        // assertions that follow fail.
        for (int i = 0; i < 100 && text(main, R.id.tv_moon_up).equals("--:--"); i++) {
            AppHost.run(100);
        }
    }

    @Test
    public void drawerShowsBatteryNameAndTaskStatus() throws Exception {
        Activity main = login(20);
        openDrawer(main);
        assertTrue(drawer(main).isDrawerOpen(main.findViewById(R.id.left_drawer)));
        // Battery 20 maps to ic_battery3 here, and battery 80 maps to ic_battery1 in the next
        // test.
        assertEquals(R.drawable.ic_battery3,
                shadowOf(((ImageView) main.findViewById(R.id.ic_battery)).getDrawable()).getCreatedFromResId());
        assertEquals("Maxstone", text(main, R.id.tv_device_name));
        assertEquals(main.getString(R.string.task_name_no_task), text(main, R.id.tv_slide_menu_state));
        assertEquals("00:00:00", text(main, R.id.tv_slide_menu_left_time));

        drawer(main).closeDrawers();
        AppHost.render(main, 500);
        main.findViewById(R.id.tvMode).performClick();
        AppHost.idle(100);
        main.findViewById(R.id.btnTimelapse).performClick();
        Activity mission = host.startedActivity(MissionActivity.class);
        mission.findViewById(R.id.btnStart).performClick();
        // Real time passes so the task started on the device is under way before leaving the
        // mission screen.
        AppHost.run(500);
        mission.findViewById(R.id.tvBack).performClick();
        main = host.returnFrom(mission, true);
        openDrawer(main);
        // Wall-clock time is needed because the drawer's countdown is driven by Timers, not by the
        // looper alone.
        AppHost.run(1100);
        assertEquals(main.getString(R.string.task_name_timelapse), text(main, R.id.tv_slide_menu_state));
        String left = text(main, R.id.tv_slide_menu_left_time);
        AppHost.run(2000);
        assertTrue(left + " then " + text(main, R.id.tv_slide_menu_left_time),
                text(main, R.id.tv_slide_menu_left_time).compareTo(left) < 0);
        main.findViewById(R.id.llTaskStatus).performClick();
        Intent reopen = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MissionActivity.class.getName(), reopen.getComponent().getClassName());
        // TASK_MODE 1 is expected for the timelapse task. A missing extra would read as the
        // default 0.
        assertEquals(1, reopen.getIntExtra("TASK_MODE", 0));

        // The old instance is kept so the test can check that its views stop changing after
        // recreate destroys it.
        Activity gone = main;
        host.recreate(main);
        String shown = text(gone, R.id.tv_slide_menu_left_time);
        AppHost.run(2000);
        assertEquals("a destroyed screen's timer stops", shown, text(gone, R.id.tv_slide_menu_left_time));
    }

    @Test
    public void sunAndMoonFollowTheLocation() throws Exception {
        Activity main = login(80);
        fixAt(48.85, 2.35);
        // Only requests made from here on are counted, so the check below sees exactly the one
        // fetch caused by opening the drawer.
        int asked = AstronomyServer.requests.get();
        openDrawer(main);
        assertEquals(R.drawable.ic_battery1,
                shadowOf(((ImageView) main.findViewById(R.id.ic_battery)).getDrawable()).getCreatedFromResId());

        // The expected sun times come from the same library, in the default time zone, for today,
        // using the official sunrise and sunset.
        SunriseSunsetCalculator sun = new SunriseSunsetCalculator(
                new com.luckycatlabs.sunrisesunset.dto.Location(48.85, 2.35), TimeZone.getDefault());
        Calendar rise = sun.getOfficialSunriseCalendarForDate(Calendar.getInstance());
        Calendar set = sun.getOfficialSunsetCalendarForDate(Calendar.getInstance());
        assertEquals(String.format("%02d:%02d", rise.get(Calendar.HOUR_OF_DAY), rise.get(Calendar.MINUTE)),
                text(main, R.id.tv_sun_up));
        assertEquals(String.format("%02d:%02d", set.get(Calendar.HOUR_OF_DAY), set.get(Calendar.MINUTE)),
                text(main, R.id.tv_sun_down));

        awaitMoon(main);
        Map<String, Object> today = today(48.85, 2.35);
        // A rise or set event sets a moon time, and any other event is treated as the meridian,
        // whose illuminated value is shown with one decimal in the default locale.
        for (Map<String, Object> event : events(today)) {
            String time = String.format("%02d:%02d", event.get("hour"), event.get("min"));
            if (event.get("type").equals("rise")) {
                assertEquals(time, text(main, R.id.tv_moon_up));
            } else if (event.get("type").equals("set")) {
                assertEquals(time, text(main, R.id.tv_moon_down));
            } else {
                assertEquals(String.format("%.1f", (Double) event.get("illuminated")), text(main, R.id.tvIlluminate));
            }
        }
        // The expected moon icon is looked up by the name "ic_" plus the answer's moonphase.
        int icon = main.getResources().getIdentifier("ic_" + today.get("moonphase"), "drawable", main.getPackageName());
        assertEquals(icon, shadowOf(((ImageView) main.findViewById(R.id.ic_moon)).getDrawable()).getCreatedFromResId());
        assertEquals(asked + 1, AstronomyServer.requests.get());

        main = host.recreate(main);
        openDrawer(main);
        AppHost.run(500);
        // The recreated screen shows the moon again without a second request to the service.
        assertEquals("the next opening reads the cache", asked + 1, AstronomyServer.requests.get());
    }

    @Test
    public void moonComesInALocaleWithOtherDigits() throws Exception {
        Locale locale = Locale.getDefault();
        // The default locale is JVM-wide, so it is restored in finally for the following tests.
        // The illuminated value must still replace the "--.-" placeholder in a locale whose number
        // formatting can use other digits.
        Locale.setDefault(Locale.forLanguageTag("ar"));
        try {
            Activity main = login(80);
            fixAt(48.85, 2.35);
            openDrawer(main);
            awaitMoon(main);
            assertNotEquals("--.-", text(main, R.id.tvIlluminate));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void moonStaysAsItWasWhenTheServiceIsDown() throws Exception {
        Activity main = login(80);
        fixAt(48.85, 2.35);
        // AstronomyServer's state is static, so it is started again in finally for the following
        // tests.
        AstronomyServer.stop();
        try {
            openDrawer(main);
            AppHost.run(1500);
            // With no answer, both placeholders stay as they were.
            assertEquals("--:--", text(main, R.id.tv_moon_up));
            assertEquals("--.-", text(main, R.id.tvIlluminate));
        } finally {
            AstronomyServer.start();
        }
    }

    @Test
    public void readingsJustBelowZeroKeepTheirMinusSign() throws Exception {
        Activity main = login(80);
        // The test expects -0.50 from this raw reading. Shown in separate integer and decimal
        // views, an integer part of 0 would drop the minus sign unless "-0" is written.
        device.rawTemperature = 438464;
        openDrawer(main);
        AppHost.idle(500);
        assertEquals("-0.50", text(main, R.id.tvSideMenuTemperatureInt) + "." + text(main, R.id.tvSideMenuTemperatureDecimal));
        ControlService.getController().getSensorManager().calibrateAltitude(-0.4);
        AppHost.idle(4100);
        // Expects -0.4 m, which also needs its minus sign kept on a zero integer part.
        assertEquals("-0.4", text(main, R.id.tvSideMenuElevationInt) + "." + text(main, R.id.tvSideMenuElevationDecimal));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> events(Map<String, Object> day) {
        return (List<Map<String, Object>>) day.get("events");
    }

    /** What the astronomy stand-in answers for today at the place. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> today(double latitude, double longitude) {
        // For 48.85 and 2.35 the %+.2f pattern gives the placeid "+48.85+2.35". Start and end are
        // both today's ISO date, so the answer holds one day.
        Map<String, String> query = new HashMap<>();
        query.put("object", "moon");
        query.put("out", "js");
        query.put("placeid", String.format("%+.2f%+.2f", latitude, longitude));
        query.put("startdt", LocalDate.now().toString());
        query.put("enddt", LocalDate.now().toString());
        // Walks locations[0].astronomy.objects[0].days[0], the first object being the moon asked
        // for.
        Map<String, Object> location = ((List<Map<String, Object>>) AstronomyServer.answer(query).get("locations")).get(0);
        Map<String, Object> moon = ((List<Map<String, Object>>) ((Map<String, Object>) location.get("astronomy"))
                .get("objects")).get(0);
        return ((List<Map<String, Object>>) moon.get("days")).get(0);
    }

    @Test
    public void sensorReadingsShowInTheChosenUnits() throws Exception {
        Activity main = login(80);
        openDrawer(main);
        AppHost.idle(500);
        // The altitude from 100656 Pa against 101325 Pa at sea level comes to about 55.9 m,
        // formatted with one decimal like the drawer.
        double metres = 44338.0 * (1.0 - Math.pow(100656 / 101325.0, 1.0 / 5.255));
        assertEquals("25.08", text(main, R.id.tvSideMenuTemperatureInt) + "." + text(main, R.id.tvSideMenuTemperatureDecimal));
        assertEquals("1006.56", text(main, R.id.tvSideMenuBaroInt) + "." + text(main, R.id.tvSideMenuBaroDecimal));
        assertEquals(String.format("%.1f", metres),
                text(main, R.id.tvSideMenuElevationInt) + "." + text(main, R.id.tvSideMenuElevationDecimal));
        drawer(main).closeDrawers();
        AppHost.render(main, 500);
        // Closing the drawer leaves the device's sensor in one-minute standby.
        assertEquals("one-minute standby", 1, device.sensorStandby());

        // Preferences are written directly and committed synchronously, and the recreated screen
        // reads the new units.
        host.app.getSharedPreferences("maxstone.spf", Context.MODE_PRIVATE).edit()
                .putString("temperature_unit", main.getString(R.string.temperature_unit_f))
                .putString("pressure_unit", main.getString(R.string.pressure_unit_mbar))
                .putString("altitude_unit", main.getString(R.string.altitude_unit_ft)).commit();
        main = host.recreate(main);
        AppHost.idle(100);
        openDrawer(main);
        AppHost.idle(500);
        assertEquals("77.14", text(main, R.id.tvSideMenuTemperatureInt) + "." + text(main, R.id.tvSideMenuTemperatureDecimal));
        assertEquals(main.getString(R.string.temperature_unit_f), text(main, R.id.tvSideMenuTemperatureUnit));
        // Millibar and hPa are numerically equal, so the digits stay 1006.56 and only the unit
        // text changes.
        assertEquals("1006.56", text(main, R.id.tvSideMenuBaroInt) + "." + text(main, R.id.tvSideMenuBaroDecimal));
        assertEquals("mbar", text(main, R.id.tvSideMenuBaroUnit));
        // Feet are computed as metres × 3.28, about 183.2 here.
        assertEquals(String.format("%.1f", metres * 3.28),
                text(main, R.id.tvSideMenuElevationInt) + "." + text(main, R.id.tvSideMenuElevationDecimal));
        assertEquals("FT", text(main, R.id.tvSideMenuElevationUnit));
    }

    @Test
    public void sensorControlReadFromTheDeviceKeepsItsSettingsWhenSlowedDown() throws Exception {
        Activity main = login(80);
        openDrawer(main);
        AppHost.idle(500);
        // The control value is read from the device first, so the write made on close starts from
        // the device's settings.
        BtUtils.readGatt(Protocol.UUID_SERVICE_SENSOR, Protocol.UUID_CHAR_SENSOR_CONTROL);
        AppHost.idle(100);
        drawer(main).closeDrawers();
        AppHost.render(main, 500);
        List<byte[]> writes = device.writes(Protocol.UUID_CHAR_SENSOR_CONTROL);
        // Only the last write is checked, because earlier writes to the same characteristic occur
        // while the drawer is open.
        assertArrayEquals("one-minute standby, normal mode, oversampling x1",
                new byte[]{0x20, 0x27}, writes.get(writes.size() - 1));
    }
}

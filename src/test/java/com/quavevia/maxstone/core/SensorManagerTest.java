/*
 * Feeds SensorManager the calibration words and one raw sample, then checks its compensated
 * pressure and temperature as integers. The same numbers reappear in DrawerTest as 1006.56 hPa,
 * 25.08 °C and 77.14 °F.
 */
package com.quavevia.maxstone.core;

import static org.junit.Assert.assertEquals;

import com.quavevia.maxstone.AppHost;
import com.quavevia.maxstone.utils.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SensorManagerTest {

    /** The BMP280 datasheet's sample: its calibration words and raw readings. */
    private static SensorManager sample() throws Exception {
        // AppHost clears StorageUtils' static context and preferences, so StorageUtils is
        // initialised again before the controller is used.
        AppHost host = new AppHost();
        StorageUtils.init(host.app);
        SensorManager sensor = new SensorManager((MaxstoneControllerAndroidBLEImpl) ControlService.getController());
        sensor.setCaliT(new byte[]{0x6B, 0x70, 0x67, 0x43, (byte) 0xFC, 0x18});
        sensor.setCaliP(new byte[]{(byte) 0x8E, (byte) 0x7D, (byte) 0xD6, 0x43, 0x0B, (byte) 0xD0, 0x0B, 0x27,
                0x00, (byte) 0x8C, (byte) 0xFF, (byte) 0xF9, 0x3C, (byte) 0x8C, (byte) 0xC6, (byte) 0xF8, 0x17, 0x70});
        // 519888 and 415148, each shifted left by four bits.
        sensor.updateData(new byte[]{(byte) 0x7E, (byte) 0xED, 0x00, 0x65, 0x5A, (byte) 0xC0});
        return sensor;
    }

    @Test
    public void pressureFollowsTheIntegerCompensation() throws Exception {
        // The integer is in hundredths of hPa: 100656 is 1006.56 hPa, the value DrawerTest expects
        // in the drawer.
        assertEquals(100656, sample().getPressure("hPa"));
    }

    @Test
    public void temperatureIsInHundredthsOfTheChosenUnit() throws Exception {
        SensorManager sensor = sample();
        assertEquals(2508, sensor.getTemperature("°C"));
        // A null unit gives the same result as Celsius.
        assertEquals(2508, sensor.getTemperature(null));
        // Hundredths of °F: 25.08 × 9 / 5 + 32 = 77.144, which truncates to 7714.
        assertEquals(7714, sensor.getTemperature("°F"));
    }
}

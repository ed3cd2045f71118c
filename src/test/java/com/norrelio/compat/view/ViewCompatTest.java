/*
 * Checks the view compatibility wrappers under Robolectric without the firmware's display and
 * input extensions. It covers user rotation on the default and extra displays, lookups of
 * VideoFormatCompat by name, number and firmware format, parsing and printing of
 * DisplayMarginCompat, and InputDeviceCompat over a plain InputDevice. Rotation results are read
 * back through the wrapper and through Settings.System.
 */
package com.norrelio.compat.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.VideoFormatEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ViewCompatTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads a Settings.System integer, giving -1 when the setting is absent.
     */
    private int setting(String name) {
        return Settings.System.getInt(app.getContentResolver(), name, -1);
    }

    @Test
    public void autoRotationNeedsAccelerometerAndDefaultDisplay() {
        DisplayCompat display = DisplayCompat.getDisplay(app, DisplayCompat.DEFAULT_DISPLAY);
        display.setUserRotationEx(DisplayCompat.USER_ROTATION_90);
        display.setUserRotationEx(DisplayCompat.USER_ROTATION_AUTO);
        // With no accelerometer, AUTO is not kept: the display reports USER_ROTATION_0 rather than
        // AUTO.
        assertEquals(DisplayCompat.USER_ROTATION_0, display.getUserRotationEx());

        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        display.setUserRotationEx(DisplayCompat.USER_ROTATION_AUTO);
        assertEquals(DisplayCompat.USER_ROTATION_AUTO, display.getUserRotationEx());

        DisplayCompat second = DisplayCompat.getDisplay(app, ShadowDisplayManager.addDisplay(""));
        second.setUserRotationEx(DisplayCompat.USER_ROTATION_180);
        assertEquals(DisplayCompat.USER_ROTATION_INVALID, second.getUserRotationEx());
        // Only the default display takes a user rotation. The second display reports INVALID, and
        // ACCELEROMETER_ROTATION is still 1 from the AUTO set before, so the call did not touch
        // it.
        assertEquals(1, setting(Settings.System.ACCELEROMETER_ROTATION));
        // An unknown display id gives null rather than a wrapper.
        assertNull(DisplayCompat.getDisplay(app, 77));

        // no DisplayEx here: no video formats
        assertEquals(0, display.getSupportedVideoFormatsEx().length);
        assertSame(VideoFormatCompat.INVALID, display.getVideoFormatEx());
        assertFalse(display.requestVideoFormatEx(VideoFormatCompat.AUTO));
    }

    @Test
    public void videoFormatLookups() {
        assertSame(VideoFormatCompat.AUTO, VideoFormatCompat.valueOfIgnoreCase("auto"));
        assertSame(VideoFormatCompat.AUTO, VideoFormatCompat.valueOf("AUTO"));
        // valueOf by name is case-sensitive and answers INVALID for a miss rather than throwing.
        assertSame(VideoFormatCompat.INVALID, VideoFormatCompat.valueOf("Auto"));
        // A firmware-only name is unknown until a VideoFormatEx of it has been passed to valueOf.
        assertSame(VideoFormatCompat.INVALID, VideoFormatCompat.valueOfIgnoreCase("FHD1080P60"));
        assertSame(VideoFormatCompat.INVALID, VideoFormatCompat.valueOf(16));
        assertEquals(-1, VideoFormatCompat.DEFAULT.getVIC());

        // a firmware format seen once (as DisplayCompat hands it on) is found by name afterwards
        VideoFormatCompat uhd = VideoFormatCompat.valueOf(VideoFormatEx.UHD2160P60);
        assertEquals("UHD2160P60", uhd.name());
        assertSame(uhd, VideoFormatCompat.valueOfIgnoreCase("uhd2160p60"));
        assertSame(uhd, VideoFormatCompat.valueOf(VideoFormatEx.UHD2160P60));
        assertSame(VideoFormatCompat.INVALID, VideoFormatCompat.valueOf((VideoFormatEx) null));
    }

    /**
     * Orders the sides as left, top, right, bottom to match the expected arrays.
     */
    private static float[] sides(DisplayMarginCompat margin) {
        return new float[]{margin.getLeft(), margin.getTop(), margin.getRight(), margin.getBottom()};
    }

    @Test
    public void displayMarginParseAndSet() {
        DisplayMarginCompat margin = DisplayMarginCompat.parseFrom(" 10% 20% ");
        // With two values, the first sets left and right and the second sets top and bottom, so "
        // 10% 20% " gives 0.1, 0.2, 0.1, 0.2 after trimming.
        assertArrayEquals(new float[]{0.1f, 0.2f, 0.1f, 0.2f}, sides(margin), 1e-6f);
        // Printing uses two-decimal percentages, and equal sides collapse: 0.05 on every side
        // prints as just "5.00%".
        assertEquals("10.00% 20.00%", margin.toString());
        margin.set(0.05f, 0.05f, 0.05f, 0.05f);
        assertEquals("5.00%", margin.toString());
        assertEquals(new DisplayMarginCompat(0.05f, 0.05f, 0.05f, 0.05f), margin);
        // A copy is equal and hashes alike, so the set holds one element.
        assertEquals(1, new HashSet<>(Arrays.asList(margin, new DisplayMarginCompat(margin))).size());
    }

    @Test
    public void displayMarginParseRules() {
        // With three values, the third sets right and bottom repeats the second.
        assertArrayEquals(new float[]{0.1f, 0.2f, 0.3f, 0.2f}, sides(DisplayMarginCompat.parseFrom("10% 20% 30%")), 1e-6f);
        // A blank string gives four zero sides, not null.
        assertArrayEquals(new float[]{0, 0, 0, 0}, sides(DisplayMarginCompat.parseFrom("  ")), 0f);
        assertEquals("1.00% 2.00% 3.00% 4.00%", DisplayMarginCompat.parseFrom("1% 2% 3% 4%").toString());
        // Each of these is rejected with null: no percent sign, over 100%, negative, NaN, not a
        // number, or more than four values.
        for (String bad : new String[]{"10", "101%", "-1%", "NaN%", "x%", "1% 2% 3% 4% 5%"}) {
            assertNull(bad, DisplayMarginCompat.parseFrom(bad));
        }
    }

    @Test
    public void inputDeviceWithoutExtension() {
        assertNull(InputDeviceCompat.getInputDevice(4711));
        InputDevice keypad = ShadowInputDevice.makeInputDeviceNamed("keypad");
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(keypad);
        InputDeviceCompat device = InputDeviceCompat.getInputDevice(keypad.getId());
        // Without the extension, the wrapper reports not a touch screen and enabled, and refuses
        // both enable and disable.
        assertSame(keypad, device.getInputDevice());
        assertFalse(device.isTouchScreen());
        assertTrue(device.isEnabled());
        assertFalse(device.enable());
        assertFalse(device.disable());
    }
}

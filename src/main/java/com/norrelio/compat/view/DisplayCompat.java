/*
 * Wraps an Android Display and adds rotation-lock and video-format operations that go through an
 * optional extension object when its reported version is high enough. Instances come only from the
 * static factories, which look displays up through DisplayManager, and each constructor tries once
 * to build the extension wrapper. Every extension method checks that the wrapper exists and that
 * EX_VERSION reaches its own threshold. It catches any exception, logs it through onException, and
 * then falls back to system settings or to a neutral result such as INVALID, false or an empty
 * array.
 */
package com.norrelio.compat.view;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.DisplayEx;
import android.view.Surface;
import android.view.VideoFormatEx;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;
import com.norrelio.compat.util.ProxyUtil;

public class DisplayCompat {
    private static final String TAG = "DisplayCompat";

    private static final boolean DEBUG = true;
    /**
     * Logs the throwable with the detected extension version at debug level and never rethrows, so
     * callers continue into their fallback path.
     */
    private static void onException(Throwable throwable) {
        if (DEBUG) Log.d(TAG, "EX_VERSION=" + EX_VERSION , throwable);
    }

    public static final int DEFAULT_DISPLAY = Display.DEFAULT_DISPLAY;

    /**
     * Evaluated once at class load; a value of zero or below makes the constructor skip wrapping
     * entirely.
     */
    public static final int EX_VERSION = FrameworkExtensionInterfaceCompat.getVersion("android.view.DisplayEx");

    /**
     * Returns null rather than throwing when DisplayManager knows no display with this id, so
     * callers must null-check.
     */
    public static DisplayCompat getDisplay(Context context, int displayId) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display display = displayManager.getDisplay(displayId);
        if (display == null) {
            return null;
        } else {
            return new DisplayCompat(context, display);
        }
    }

    public static DisplayCompat[] getDisplays(Context context) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = displayManager.getDisplays();
        if (displays == null) {
            return new DisplayCompat[0];
        } else {
            DisplayCompat[] displayCompats = new DisplayCompat[displays.length];
            for (int i = 0; i < displayCompats.length; i++) {
                displayCompats[i] = new DisplayCompat(context, displays[i]);
            }
            return displayCompats;
        }
    }

    private final Display mDisplay;
    private final DisplayEx mDisplayEx;
    private final Context mContext;

    /**
     * Private, so instances only come from the factories with a Display they looked up. If
     * ProxyUtil.wrap throws, the failure is logged and mDisplayEx stays null, which sends every
     * extension method below to its fallback branch.
     */
    private DisplayCompat(Context context, Display display) {
        DisplayEx displayEx = null;
        try {
            if (EX_VERSION > 0) displayEx = (DisplayEx) ProxyUtil.wrap(display, DisplayEx.class);
        } catch (Exception ex) {
            onException(ex);
        }

        mContext = context;
        mDisplay = display;
        mDisplayEx = displayEx;
    }

    public Display getDisplay() {
        return mDisplay;
    }

    public int getDisplayId() {
        return mDisplay.getDisplayId();
    }

    /**
     * Display.getState exists only from KITKAT_WATCH on, so older releases approximate it with
     * PowerManager.isScreenOn, which can only report on or off; any failure there yields
     * STATE_UNKNOWN.
     */
    public int getState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return mDisplay.getState();
        } else {
            try {
                PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                return powerManager.isScreenOn() ? Display.STATE_ON : Display.STATE_OFF;
            } catch (Throwable throwable) {
                return Display.STATE_UNKNOWN;
            }
        }
    }

    /**
     * The fixed codes reuse the Surface rotation values 0 to 3, 4 marks sensor-driven auto
     * rotation, and -1 is returned when the state cannot be read.
     */
    public static final int USER_ROTATION_INVALID = -1;
    public static final int USER_ROTATION_0 = Surface.ROTATION_0;
    public static final int USER_ROTATION_90 = Surface.ROTATION_90;
    public static final int USER_ROTATION_180 = Surface.ROTATION_180;
    public static final int USER_ROTATION_270 = Surface.ROTATION_270;
    public static final int USER_ROTATION_AUTO = 4;

    /**
     * Prefers the extension call; if it is unavailable or throws, the fallback writes
     * Settings.System values and only does so for the default display. A fixed rotation turns
     * ACCELEROMETER_ROTATION off and stores the rotation index in USER_ROTATION, so
     * USER_ROTATION_90 writes 0 and then 1. Values outside the five constants match no case and
     * change nothing. Exceptions from the settings writes are logged and swallowed, so the caller
     * gets no failure signal.
     */
    public void setUserRotationEx(int rotation) {
        try {
            if (mDisplayEx != null && EX_VERSION >= 20180720) {
                mDisplayEx.setUserRotationEx(rotation);
                return;
            }
        } catch (Exception ex) {
            onException(ex);
        }

        try {
            if (getDisplayId() == DEFAULT_DISPLAY) {
                switch (rotation) {
                    case USER_ROTATION_0:
                        Settings.System.putInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                        Settings.System.putInt(mContext.getContentResolver(), Settings.System.USER_ROTATION, 0);
                        break;
                    case USER_ROTATION_90:
                        Settings.System.putInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                        Settings.System.putInt(mContext.getContentResolver(), Settings.System.USER_ROTATION, 1);
                        break;
                    case USER_ROTATION_180:
                        Settings.System.putInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                        Settings.System.putInt(mContext.getContentResolver(), Settings.System.USER_ROTATION, 2);
                        break;
                    case USER_ROTATION_270:
                        Settings.System.putInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                        Settings.System.putInt(mContext.getContentResolver(), Settings.System.USER_ROTATION, 3);
                        break;
                    // Auto rotation is switched on only when an accelerometer exists; with no
                    // sensor, or if the lookup throws, ACCELEROMETER_ROTATION is written as 0 and
                    // the display stays locked at USER_ROTATION 0.
                    case USER_ROTATION_AUTO:
                        int accelerometerRotation = 1;
                        try {
                            // Check to see if a sensor is available.
                            SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
                            if ((sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null)) {
                                accelerometerRotation = 0;
                            }
                        } catch (Exception e) {
                            accelerometerRotation = 0;
                        }
                        Settings.System.putInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, accelerometerRotation);
                        Settings.System.putInt(mContext.getContentResolver(), Settings.System.USER_ROTATION, 0);
                        break;
                }
            }
        } catch (Exception ex) {
            onException(ex);
        }
    }

    /**
     * Mirrors setUserRotationEx: a non-zero ACCELEROMETER_ROTATION takes precedence and reports
     * USER_ROTATION_AUTO. Otherwise the stored USER_ROTATION is mapped, so a stored 2 gives
     * USER_ROTATION_180. Non-default displays, stored values outside 0 to 3 and read failures all
     * end in USER_ROTATION_INVALID.
     */
    public int getUserRotationEx() {
        try {
            if (mDisplayEx != null && EX_VERSION >= 20180720) {
                return mDisplayEx.getUserRotationEx();
            }
        } catch (Exception ex) {
            onException(ex);
        }

        try {
            if (getDisplayId() == DEFAULT_DISPLAY) {
                if (Settings.System.getInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 0) {
                    return USER_ROTATION_AUTO;
                } else {
                    switch (Settings.System.getInt(mContext.getContentResolver(), Settings.System.USER_ROTATION, 0)) {
                        case 0: return USER_ROTATION_0;
                        case 1: return USER_ROTATION_90;
                        case 2: return USER_ROTATION_180;
                        case 3: return USER_ROTATION_270;
                    }
                }
            }
        } catch (Exception ex) {
            onException(ex);
        }

        return USER_ROTATION_INVALID;
    }

    /**
     * Converts each extension format through VideoFormatCompat.valueOf, so known names come back
     * as their cached instances; a null list, a missing extension or any exception yields an empty
     * array.
     */
    public VideoFormatCompat[] getSupportedVideoFormatsEx() {
        try {
            if (mDisplayEx != null && EX_VERSION >= 20180919) {
                VideoFormatEx[] videoFormatExes = mDisplayEx.getSupportedVideoFormatsEx();
                if (videoFormatExes != null) {
                    VideoFormatCompat[] videoFormatCompats = new VideoFormatCompat[videoFormatExes.length];
                    for (int i = 0; i < videoFormatCompats.length; i++) {
                        videoFormatCompats[i] = VideoFormatCompat.valueOf(videoFormatExes[i]);
                    }
                    return videoFormatCompats;
                }
            }
        } catch (Exception ex) {
            onException(ex);
        }
        return new VideoFormatCompat[0];
    }

    /**
     * Passes the attached extension format, which can be null for formats built without one; a
     * null argument or any extension failure is caught and reported as false.
     */
    public boolean requestVideoFormatEx(VideoFormatCompat videoFormatCompat) {
        try {
            if (mDisplayEx != null && EX_VERSION >= 20180919) {
                return mDisplayEx.requestVideoFormatEx(videoFormatCompat.getVideoFormatEx());
            }
        } catch (Exception ex) {
            onException(ex);
        }
        return false;
    }

    /**
     * Returns INVALID instead of null when the extension cannot answer, so the result can be
     * compared or printed without null checks.
     */
    public VideoFormatCompat getVideoFormatEx() {
        try {
            if (mDisplayEx != null && EX_VERSION >= 20180919) {
                return VideoFormatCompat.valueOf(mDisplayEx.getVideoFormatEx());
            }
        } catch (Exception ex) {
            onException(ex);
        }
        return VideoFormatCompat.INVALID;
    }

    /**
     * True can only come from the extension itself; every fallback path returns false.
     */
    public boolean setPreferredVideoFormatEx(VideoFormatCompat videoFormatCompat) {
        try {
            if (mDisplayEx != null && EX_VERSION >= 20180919) {
                return mDisplayEx.setPreferredVideoFormatEx(videoFormatCompat.getVideoFormatEx());
            }
        } catch (Exception ex) {
            onException(ex);
        }
        return false;
    }

    public VideoFormatCompat getPreferredVideoFormatEx() {
        try {
            if (mDisplayEx != null && EX_VERSION >= 20180919) {
                return VideoFormatCompat.valueOf(mDisplayEx.getPreferredVideoFormatEx());
            }
        } catch (Exception ex) {
            onException(ex);
        }
        return VideoFormatCompat.INVALID;
    }
}

/*
 * Looks up the "gpio" system service and, when the extension interface reports a positive version,
 * views it as a GpioManagerEx so that pins can be listed, fetched by number or fetched by name.
 * Each query needs that view to exist and the version to be at least 20210112, and it turns every
 * returned pin into a GpioPinCompat. Any exception or unmet check gives an empty array or null
 * instead of an error.
 */
package com.norrelio.compat.gpio;

import android.content.Context;
import android.hardware.gpio.GpioManagerEx;
import android.hardware.gpio.GpioPinEx;
import android.util.Log;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;
import com.norrelio.compat.util.ProxyUtil;

import java.util.Arrays;

public class GpioManagerCompat {

	private static final String TAG = "GpioManagerCompat";
	private static final boolean DEBUG = false;

	public static final int EX_VERSION = FrameworkExtensionInterfaceCompat.getVersion("android.hardware.gpio.GpioManagerEx");

	private final Object mGpioManager;

	private final GpioManagerEx mGpioManagerEx;

	/**
	 * Returns null both for a null context and when the platform has no "gpio" service, so callers
	 * must null-check the result before use.
	 */
	public static GpioManagerCompat getInstance(Context context) {
		if(context == null) return null;
		final Object gpioManager = context.getSystemService("gpio");
		if(gpioManager == null) return null;
		return new GpioManagerCompat(gpioManager);
	}

	/**
	 * A failed wrap is swallowed and leaves the extension view null. The raw service object is
	 * still kept for getGpioManager.
	 */
	private GpioManagerCompat(Object gpioManager) {
		GpioManagerEx managerEx = null;
		try {
			if(EX_VERSION > 0)
				managerEx = (GpioManagerEx) ProxyUtil.wrap(gpioManager, new Class[] { GpioManagerEx.class });
		} catch (Exception e) {
			onException(e);
		}
		mGpioManager = gpioManager;
		mGpioManagerEx = managerEx;
	}

	public Object getGpioManager() {
		return mGpioManager;
	}

	public GpioPinCompat[] getGpioPinsEx() {
		try {
			if(mGpioManagerEx != null && EX_VERSION >= 20210112) {
				return Arrays.stream(mGpioManagerEx.getGpioPinsEx()).map(GpioPinCompat::new).toArray(GpioPinCompat[]::new);
			}
		} catch (Exception e) {
			onException(e);
		}
		return new GpioPinCompat[0];
	}

	public GpioPinCompat getGpioPinEx(int pinNumber) {
		try {
			if(mGpioManagerEx != null && EX_VERSION >= 20210112) {
				final GpioPinEx gpioPinEx = mGpioManagerEx.getGpioPinEx(pinNumber);
				if(gpioPinEx != null) return new GpioPinCompat(gpioPinEx);
			}
		} catch (Exception e) {
			onException(e);
		}
		return null;
	}

	public GpioPinCompat[] getGpioPinsByNameEx(String name) {
		try {
			if(mGpioManagerEx != null && EX_VERSION >= 20210112) {
				return Arrays.stream(mGpioManagerEx.getGpioPinsByNameEx(name)).map(GpioPinCompat::new).toArray(GpioPinCompat[]::new);
			}
		} catch (Exception e) {
			onException(e);
		}
		return new GpioPinCompat[0];
	}

	private static void onException(Throwable e) {
		if(DEBUG) Log.d(TAG, Log.getStackTraceString(e));
	}

}

/*
 * Wraps one GPIO pin object and exposes its id, name, supported modes, parameter Bundle, active
 * state and value through the GpioPinEx extension interface. The constructor builds the extension
 * view once, and only when the extension version is positive. Each accessor then checks that the
 * view exists and that the version reaches the level its call needs: 20210112 for the description
 * and parameters, and 20230413 for isActive, getValue and setValue. No call throws; each one
 * returns a fixed fallback such as -1, null, an empty array, false or GPIO_VALUE_UNKNOWN.
 */
package com.norrelio.compat.gpio;

import android.hardware.gpio.GpioPinEx;
import android.os.Bundle;
import android.util.Log;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;
import com.norrelio.compat.util.ProxyUtil;

public class GpioPinCompat {

	private static final String TAG = "GpioPinCompat";
	private static final boolean DEBUG = false;

	/**
	 * Read once when the class loads and shared by all instances. It is separate from
	 * GpioManagerCompat.EX_VERSION, so a pin obtained from the manager needs both versions to be
	 * high enough.
	 */
	public static final int EX_VERSION = FrameworkExtensionInterfaceCompat.getVersion("android.hardware.gpio.GpioPinEx");

	public static final String PARAMETER_ACTIVE_HIGH = "activeHigh";
	public static final String PARAMETER_MODE = "mode";
	public static final String PARAMETER_KEYCODE = "keyCode";

	public static final int GPIO_MODE_NONE	= 0;
	public static final int GPIO_MODE_INPUT_BUTTON = 1;
	public static final int GPIO_MODE_OUTPUT_LED = 2;
	public static final int GPIO_MODE_OUTPUT_USAGE = 3;

	/**
	 * Only LOW and HIGH are non-negative. UNKNOWN, INACTIVE and ACTIVE use -1, -2 and -3, so they
	 * never collide with a level of 0 or 1.
	 */
	public static final int GPIO_VALUE_LOW = 0;
	public static final int GPIO_VALUE_HIGH = 1;
	public static final int GPIO_VALUE_UNKNOWN = -1;
	public static final int GPIO_VALUE_INACTIVE = -2;
	public static final int GPIO_VALUE_ACTIVE = -3;

	/**
	 * Each input pin number is 0x100 plus its index, e.g. PIN_GPI_10 = 0x10A = 256 + 10.
	 */
	public static final int PIN_GPI_0 = 0x100;
	public static final int PIN_GPI_1 = 0x101;
	public static final int PIN_GPI_2 = 0x102;
	public static final int PIN_GPI_3 = 0x103;
	public static final int PIN_GPI_4 = 0x104;
	public static final int PIN_GPI_5 = 0x105;
	public static final int PIN_GPI_6 = 0x106;
	public static final int PIN_GPI_7 = 0x107;
	public static final int PIN_GPI_8 = 0x108;
	public static final int PIN_GPI_9 = 0x109;
	public static final int PIN_GPI_10 = 0x10A;
	public static final int PIN_GPI_11 = 0x10B;
	public static final int PIN_GPI_12 = 0x10C;
	public static final int PIN_GPI_13 = 0x10D;
	public static final int PIN_GPI_14 = 0x10E;
	public static final int PIN_GPI_15 = 0x10F;
	public static final int PIN_GPI_16 = 0x110;
	public static final int PIN_GPI_17 = 0x111;
	public static final int PIN_GPI_18 = 0x112;
	public static final int PIN_GPI_19 = 0x113;
	public static final int PIN_GPI_20 = 0x114;
	public static final int PIN_GPI_21 = 0x115;
	public static final int PIN_GPI_22 = 0x116;
	public static final int PIN_GPI_23 = 0x117;
	public static final int PIN_GPI_24 = 0x118;
	public static final int PIN_GPI_25 = 0x119;
	public static final int PIN_GPI_26 = 0x11A;
	public static final int PIN_GPI_27 = 0x11B;
	public static final int PIN_GPI_28 = 0x11C;
	public static final int PIN_GPI_29 = 0x11D;
	public static final int PIN_GPI_30 = 0x11E;
	public static final int PIN_GPI_31 = 0x11F;
	public static final int PIN_GPI_32 = 0x120;
	public static final int PIN_GPI_33 = 0x121;
	public static final int PIN_GPI_34 = 0x122;
	public static final int PIN_GPI_35 = 0x123;
	public static final int PIN_GPI_36 = 0x124;
	public static final int PIN_GPI_37 = 0x125;
	public static final int PIN_GPI_38 = 0x126;
	public static final int PIN_GPI_39 = 0x127;

	/**
	 * Each output pin number is 0x200 plus its decimal index, so the gaps in the names carry into
	 * the values: PIN_GPO_20 = 0x200 + 20 = 0x214, not 0x204.
	 */
	public static final int PIN_GPO_0  = 0x200;
	public static final int PIN_GPO_1  = 0x201;
	public static final int PIN_GPO_2  = 0x202;
	public static final int PIN_GPO_3  = 0x203;
	public static final int PIN_GPO_10 = 0x20A;
	public static final int PIN_GPO_11 = 0x20B;
	public static final int PIN_GPO_12 = 0x20C;
	public static final int PIN_GPO_13 = 0x20D;
	public static final int PIN_GPO_20 = 0x214;
	public static final int PIN_GPO_21 = 0x215;
	public static final int PIN_GPO_22 = 0x216;
	public static final int PIN_GPO_23 = 0x217;
	public static final int PIN_GPO_30 = 0x21E;
	public static final int PIN_GPO_31 = 0x21F;
	public static final int PIN_GPO_32 = 0x220;
	public static final int PIN_GPO_33 = 0x221;

	/**
	 * These pins use their plain number, 1 to 16, which stays below 0x100 and so cannot overlap
	 * the input or output ranges.
	 */
	public static final int PIN_GPIO_1 = 1;
	public static final int PIN_GPIO_2 = 2;
	public static final int PIN_GPIO_3 = 3;
	public static final int PIN_GPIO_4 = 4;
	public static final int PIN_GPIO_5 = 5;
	public static final int PIN_GPIO_6 = 6;
	public static final int PIN_GPIO_7 = 7;
	public static final int PIN_GPIO_8 = 8;
	public static final int PIN_GPIO_9 = 9;
	public static final int PIN_GPIO_10 = 10;
	public static final int PIN_GPIO_11 = 11;
	public static final int PIN_GPIO_12 = 12;
	public static final int PIN_GPIO_13 = 13;
	public static final int PIN_GPIO_14 = 14;
	public static final int PIN_GPIO_15 = 15;
	public static final int PIN_GPIO_16 = 16;

	private final Object mGpioPin;

	private final GpioPinEx mGpioPinEx;

	/**
	 * GpioManagerCompat builds one of these per element that its extension view returns, and that
	 * element is what getGpioPin later gives back. A wrap failure leaves mGpioPinEx null, which
	 * makes every accessor return its fallback.
	 */
	public GpioPinCompat(Object gpioPin) {
		GpioPinEx gpioPinEx = null;
		try {
			if(EX_VERSION > 0)
				gpioPinEx = (GpioPinEx) ProxyUtil.wrap(gpioPin, new Class[] { GpioPinEx.class });
		} catch (Exception e) {
			onException(e);
		}
		mGpioPin = gpioPin;
		mGpioPinEx = gpioPinEx;
	}

	public Object getGpioPin() {
		return mGpioPin;
	}

	/**
	 * -1 matches none of the PIN_ constants above, so the fallback cannot be mistaken for one of
	 * them.
	 */
	public int getId() {
		try {
			if(mGpioPinEx != null && EX_VERSION >= 20210112) {
				return mGpioPinEx.getId();
			}
		} catch (Exception e) {
			onException(e);
		}
		return -1;
	}

	public String getName() {
		try {
			if(mGpioPinEx != null && EX_VERSION >= 20210112) {
				return mGpioPinEx.getName();
			}
		} catch (Exception e) {
			onException(e);
		}
		return null;
	}

	public int[] getSupportedModes() {
		try {
			if(mGpioPinEx != null && EX_VERSION >= 20210112) {
				return mGpioPinEx.getSupportedModes();
			}
		} catch (Exception e) {
			onException(e);
		}
		return new int[0];
	}

	public Bundle getParameters() {
		try {
			if(mGpioPinEx != null && EX_VERSION >= 20210112) {
				return mGpioPinEx.getParameters();
			}
		} catch (Exception e) {
			onException(e);
		}
		return null;
	}

	/**
	 * Returns the extension's own result when the extension is reachable. Otherwise false covers a
	 * refused change, an unsupported call and a failed call alike, and these cannot be told apart.
	 */
	public boolean setParameters(Bundle parameters) {
		try {
			if(mGpioPinEx != null && EX_VERSION >= 20210112) {
				return mGpioPinEx.setParameters(parameters);
			}
		} catch (Exception e) {
			onException(e);
		}
		return false;
	}

	/**
	 * Needs the later version 20230413, so on a 20210112-level framework a pin still reports its
	 * id and name while this returns false.
	 */
	public boolean isActive() {
		try {
			if(mGpioPinEx != null && EX_VERSION >= 20230413) {
				return mGpioPinEx.isActive();
			}
		} catch (Exception e) {
			onException(e);
		}
		return false;
	}

	public int getValue() {
		try {
			if(mGpioPinEx != null && EX_VERSION >= 20230413) {
				return mGpioPinEx.getValue();
			}
		} catch (Exception e) {
			onException(e);
		}
		// An unreadable value and an unsupported call look the same.
		return GPIO_VALUE_UNKNOWN;
	}

	/**
	 * The value goes to the extension unchanged; this wrapper checks no range itself.
	 */
	public boolean setValue(int value) {
		try {
			if(mGpioPinEx != null && EX_VERSION >= 20230413) {
				return mGpioPinEx.setValue(value);
			}
		} catch (Exception e) {
			onException(e);
		}
		return false;
	}


	/**
	 * Logs only when DEBUG is true, so with DEBUG false a swallowed exception leaves no trace.
	 */
	private static void onException(Throwable e) {
		if(DEBUG) Log.d(TAG, Log.getStackTraceString(e));
	}

}

/*
 * Adapts an opaque light object to NamedLightEx through ProxyUtil, then maps each call onto what
 * the reported extension version supports. From version 20200811, parameter Bundles pass through
 * unchanged. From 20190221, parameters are translated to and from a single packed ARGB color. With
 * a lower version, a failed wrap or any exception, getters return -1, null or fixed defaults and
 * setters do nothing. Exceptions go to onException, which ignores them.
 */
package com.norrelio.compat.lights;

import android.lights.NamedLightEx;
import android.os.Bundle;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;
import com.norrelio.compat.util.ProxyUtil;

import java.util.BitSet;

public class NamedLightCompat {
	public NamedLightCompat(Object lightObj) {
		NamedLightEx lightEx = null;
		try {
			if (EX_VERSION > 0) {
				lightEx = (NamedLightEx)ProxyUtil.wrap(lightObj, new Class[] {NamedLightEx.class});
			}
		} catch (Exception e) {
			onException(e);
		}

		mNamedLight = lightObj;
		mNamedLightEx = lightEx;
	}

	public Object getNamedLight() {
		return mNamedLight;
	}

	public int getId() {
		try {
			if (mNamedLightEx != null && EX_VERSION >= 20190221)
				return mNamedLightEx.getId();
		} catch (Exception e) {
			onException(e);
		}
		return -1;// Invalid ID
	}

	public String getName() {
		try {
			if (mNamedLightEx != null && EX_VERSION >= 20190221)
				return mNamedLightEx.getName();
		} catch (Exception e) {
			onException(e);
		}
		return null;
	}

	public Bundle getCurrentParameters() {
		try {
			if (mNamedLightEx != null && EX_VERSION >= 20190221)
				return canonicalizeParameters(mNamedLightEx.getCurrentParameters());
		} catch (Exception e) {
			onException(e);
		}
		return null;
	}

	public void setCurrentParameters(Bundle parameters) {
		try {
			if (mNamedLightEx != null) {
				if (EX_VERSION >= 20200811) {
					mNamedLightEx.setCurrentParameters(parameters);
				} else if (EX_VERSION >= 20190221) {
					// Example: brightness 0.5, color 0xff0000, mode ON gives alpha round(127.5) =
					// 128, so setColor(0x80ff0000).
					float brightness = parameters.getFloat(PARAMETER_BRIGHTNESS, Float.NaN);
					// Any alpha bits passed in are dropped, because alpha comes from brightness.
					int color = parameters.getInt(PARAMETER_COLOR, 0) & 0x00ffffff;
					int mode = parameters.getInt(PARAMETER_MODE, LIGHT_MODE_UNKNOWN);
					// With none of the three parameters present, the light is left untouched.
					if (!Float.isNaN(brightness) || color != 0 || mode != LIGHT_MODE_UNKNOWN) {
						// Zero RGB counts as unset, so brightness alone lights the light white at
						// that alpha.
						if (color == 0)
							color = 0xffffff;// Set RGB part to white if not set
						int alpha = Float.isNaN(brightness) ? 255 : Math.max(0, Math.min(255, Math.round(255 * brightness)));
						color |= (alpha << 24);
						switch (mode) {
							case LIGHT_MODE_UNKNOWN:
							case LIGHT_MODE_ON:
								mNamedLightEx.setColor(color);
								break;
							// OFF and every flash or blink mode become setColor(0).
							default:
								// Any other mode turns the light off
								mNamedLightEx.setColor(0);
								break;
						}
					}
				}

			}
		} catch (Exception e) {
			onException(e);
		}
	}

	public Bundle getSavedParameters() {
		try {
			if (mNamedLightEx != null && EX_VERSION >= 20190221)
				return canonicalizeParameters(mNamedLightEx.getSavedParameters());
		} catch (Exception e) {
			onException(e);
		}
		return null;
	}

	public void saveCurrentParameters() {
		try {
			if (mNamedLightEx != null && EX_VERSION >= 20190221) {
				mNamedLightEx.saveCurrentParameters();
			}
		} catch (Exception e) {
			onException(e);
		}
	}

	public String[] getSupportedParameters() {
		try {
			if (mNamedLightEx != null && EX_VERSION >= 20200811) {
				return mNamedLightEx.getSupportedParameters();
			}
		} catch (Exception e) {
			onException(e);
		}
		// These defaults are returned when the version is below 20200811 or the call throws.
		return new String[] {PARAMETER_COLOR, PARAMETER_MODE};
	}

	public BitSet getSupportedLightModes() {
		try {
			if (mNamedLightEx != null && EX_VERSION >= 20200811) {
				return mNamedLightEx.getSupportedLightModes();
			}
		} catch (Exception e) {
			onException(e);
		}
		BitSet modes = new BitSet();
		modes.set(LIGHT_MODE_ON);
		modes.set(LIGHT_MODE_OFF);
		return modes;
	}

	/**
	 * In the older form, an empty or missing "trigger" string yields ON for nonzero RGB and OFF
	 * otherwise, and any other trigger yields UNKNOWN. Example: color 0xff00ff00 with no trigger
	 * becomes color 0x00ff00, mode ON. A zero RGB is reported as white, and below 20190221 the
	 * result is null.
	 */
	private Bundle canonicalizeParameters(Bundle parameters) {
		Bundle newParameters = null;
		if (parameters != null) {
			if (EX_VERSION >= 20200811) {
				newParameters = parameters;
			} else if (EX_VERSION >= 20190221) {
				String trigger = parameters.getString("trigger", "");
				int color = parameters.getInt(PARAMETER_COLOR, 0) & 0x00ffffff;
				int mode = LIGHT_MODE_UNKNOWN;
				if ("".equals(trigger))
					mode = (color != 0) ? LIGHT_MODE_ON : LIGHT_MODE_OFF;
				newParameters = new Bundle();
				newParameters.putInt(PARAMETER_COLOR, color != 0 ? color : 0x00ffffff);
				newParameters.putInt(PARAMETER_MODE, mode);
			}
		}
		return newParameters;
	}

	private static final String TAG = "NamedLightCompat";
	private static final boolean DEBUG = false;

	/**
	 * Read once when the class loads; a value of 0 or below leaves mNamedLightEx null in every
	 * instance.
	 */
	public static final int EX_VERSION = FrameworkExtensionInterfaceCompat.getVersion("android.lights.NamedLightEx");

	private final Object mNamedLight;
	private final NamedLightEx mNamedLightEx;

	private static void onException(Throwable e) {
	}

	/**
	 * These values are used both as PARAMETER_MODE values and as bit indices in
	 * getSupportedLightModes.
	 */
	public static final int LIGHT_MODE_UNKNOWN = 0;
	public static final int LIGHT_MODE_ON = 1;
	public static final int LIGHT_MODE_FLASH = 2;
	public static final int LIGHT_MODE_SLOWBLINK = 3;
	public static final int LIGHT_MODE_FASTBLINK = 4;
	public static final int LIGHT_MODE_OFF = 5;
	public static final int LIGHT_MODE_PACS_DATA = 6;
	public static final int LIGHT_MODE_PACS_LED = 7;

	public static final String PARAMETER_BRIGHTNESS = "brightness";
	public static final String PARAMETER_COLOR = "color";
	public static final String PARAMETER_MODE = "mode";
}

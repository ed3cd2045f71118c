/*
 * Looks up the "named_lights" system service, proxies it to NamedLightsManagerEx when its
 * extension version is above 0, and wraps each returned NamedLightEx in a NamedLightCompat.
 * Lookups need version 20190221. Below that, or on any exception, getLightEx returns null and the
 * array getters return an empty array.
 */
package com.norrelio.compat.lights;

import android.content.Context;
import android.lights.NamedLightEx;
import android.lights.NamedLightsManagerEx;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;
import com.norrelio.compat.util.ProxyUtil;

public class NamedLightsManagerCompat {
	/**
	 * Returns null for a null context or when the service is absent, so callers must check before
	 * use.
	 */
	public static NamedLightsManagerCompat getInstance(Context context) {
		Object namedLightsManager = null;
		if (context != null) {
			namedLightsManager = context.getSystemService("named_lights");
		}
		if (namedLightsManager != null) {
			return new NamedLightsManagerCompat(namedLightsManager);
		}
		return null;
	}

	private NamedLightsManagerCompat(Object mgrObj) {
		NamedLightsManagerEx mgrEx = null;
		try {
			if (EX_VERSION > 0) {
				mgrEx = (NamedLightsManagerEx)ProxyUtil.wrap(mgrObj, new Class[] {NamedLightsManagerEx.class});
			}
		} catch (Exception e) {
			onException(e);
		}

		mNamedLightsManager = mgrObj;
		mNamedLightsManagerEx = mgrEx;
	}

	public Object getNamedLightsManager() {
		return mNamedLightsManager;
	}

	/**
	 * Null also when the manager returns no light for the id.
	 */
	public NamedLightCompat getLightEx(int id) {
		NamedLightCompat light = null;
		try {
			if (mNamedLightsManagerEx != null && EX_VERSION >= 20190221) {
				NamedLightEx lightEx = mNamedLightsManagerEx.getLightEx(id);
				if (lightEx != null) {
					light = new NamedLightCompat(lightEx);
				}
			}
		} catch (Exception e) {
			onException(e);
		}
		return light;
	}

	public NamedLightCompat[] getLightsEx() {
		try {
			if (mNamedLightsManagerEx != null && EX_VERSION >= 20190221) {
				NamedLightEx[] lightsEx = mNamedLightsManagerEx.getLightsEx();
				if (lightsEx != null) {
					NamedLightCompat[] lights = new NamedLightCompat[lightsEx.length];
					for (int i = 0; i < lightsEx.length; i++) {
						// Null entries stay null, so indexes match the manager's own array.
						lights[i] = lightsEx[i] != null ? new NamedLightCompat(lightsEx[i]) : null;
					}
					return lights;
				}
			}
		} catch (Exception e) {
			onException(e);
		}
		// An empty array rather than null, so callers can iterate without a null check.
		return new NamedLightCompat[]{};
	}

	public NamedLightCompat[] getLightsByNameEx(String name) {
		try {
			if (mNamedLightsManagerEx != null && EX_VERSION >= 20190221) {
				NamedLightEx[] lightsEx = mNamedLightsManagerEx.getLightsByNameEx(name);
				if (lightsEx != null) {
					NamedLightCompat[] lights = new NamedLightCompat[lightsEx.length];
					for (int i = 0; i < lightsEx.length; i++) {
						lights[i] = lightsEx[i] != null ? new NamedLightCompat(lightsEx[i]) : null;
					}
					return lights;
				}
			}
		} catch (Exception e) {
			onException(e);
		}
		return new NamedLightCompat[]{};
	}

	private static final String TAG = "NamedLightsManagerCompat";
	private static final boolean DEBUG = false;

	/**
	 * Separate from NamedLightCompat's version; each wrapped light still checks its own version on
	 * every call.
	 */
	public static final int EX_VERSION = FrameworkExtensionInterfaceCompat.getVersion("android.lights.NamedLightsManagerEx");

	private final Object mNamedLightsManager;
	private final NamedLightsManagerEx mNamedLightsManagerEx;

	private static void onException(Throwable e) {
	}
}

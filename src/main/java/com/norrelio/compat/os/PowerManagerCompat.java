/*
 * Wraps the system PowerManager, created through getInstance, which returns null for a null
 * context or a missing power service. Wake-lock level checks and interactivity checks call the
 * platform method on API levels that have it and use fixed answers otherwise. A framework
 * extension interface is detected by version number and, when present, supplies an extra wake-lock
 * level and a proxy over the PowerManager.
 */
package com.norrelio.compat.os;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.os.PowerManagerEx;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;
import com.norrelio.compat.util.ProxyUtil;

public class PowerManagerCompat
{
	private final static String TAG = "PowerManagerCompat";
	private final static boolean DEBUG = false;

	public static final int
		EX_VERSION = FrameworkExtensionInterfaceCompat.getVersion("android.os.PowerManagerEx"),
		SCREEN_OFF_WAKE_LOCK;
	static
	{
		int screenOff = 0;
		try
		{
			// The extension constant is read only when the reported interface version is at least
			// 20200728; otherwise SCREEN_OFF_WAKE_LOCK stays 0.
			if (EX_VERSION >= 20200728)
				screenOff = PowerManagerEx.SCREEN_OFF_WAKE_LOCK;
		}
		catch (Exception ignored)
		{
		}
		SCREEN_OFF_WAKE_LOCK = screenOff;
	}


	public static PowerManagerCompat getInstance(Context context)
	{
		if (context == null)
		{
			return null;
		}

		PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		if (powerManager == null)
		{
			return null;
		}

		return new PowerManagerCompat(context, powerManager);
	}

	private final Context mContext;
	private final PowerManager mPowerManager;
	private final PowerManagerEx mPowerManagerEx;

	private PowerManagerCompat(Context context, PowerManager powerManager)
	{
		mContext = context;
		mPowerManager = powerManager;
		// The proxy is built only when the extension interface reports a positive version;
		// otherwise the field is null.
		mPowerManagerEx = EX_VERSION > 0 ? (PowerManagerEx)ProxyUtil.wrap(powerManager, new Class<?>[]{PowerManagerEx.class}) : null;
	}

	public PowerManager getPowerManager()
	{
		return mPowerManager;
	}

	public boolean isWakeLockLevelSupported(int level)
	{
		if (Build.VERSION.SDK_INT >= 21)
		{
			return mPowerManager.isWakeLockLevelSupported(level);
		}

		//fallback for platforms without isWakeLockLevelSupported
		switch (level)
		{
			// Below API 21, partial locks always pass, screen-dim passes only below API 17 and
			// screen-bright only below API 15; any other level is reported unsupported.
			case PowerManager.PARTIAL_WAKE_LOCK:
			{
				return true;
			}
			case PowerManager.SCREEN_DIM_WAKE_LOCK:
			{
				return Build.VERSION.SDK_INT < 17;
			}
			case PowerManager.SCREEN_BRIGHT_WAKE_LOCK:
			{
				return Build.VERSION.SDK_INT < 15;
			}
		}
		return false;
	}

	public PowerManager.WakeLock newWakeLock(int levelAndFlags, String tag)
	{
		return mPowerManager.newWakeLock(levelAndFlags, tag);
	}

	public boolean isInteractive()
	{
		if (Build.VERSION.SDK_INT >= 20)
		{
			return mPowerManager.isInteractive();
		}
		else
		{
			// isInteractive exists only from API 20, so isScreenOn serves older releases.
			return mPowerManager.isScreenOn();
		}
	}
}

/*
 * Reads and writes Android system properties through the hidden android.os.SystemProperties get
 * and set methods, each resolved once by reflection. The typed getters all go through get and turn
 * any lookup or parse failure into the caller's default. getSet splits a comma-separated value
 * into a set.
 */
package com.norrelio.compat.os;

import android.os.Build;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemPropertiesCompat
{
	private static final Method gSystemProperties_getSS;
	private static final Method gSystemProperties_set;
	private static final String TRUE_PATTERN = "1|y|yes|true|on";
	private static final String FALSE_PATTERN = "0|n|no|false|off";
	private static final Pattern
		gTruePattern = Pattern.compile(TRUE_PATTERN, Pattern.CASE_INSENSITIVE),
		gFalsePattern = Pattern.compile(FALSE_PATTERN, Pattern.CASE_INSENSITIVE);

	static
	{
		// A lookup failure leaves the Method null; get and set then fail inside their try blocks
		// and fall back.
		Method mGet = null;
		try
		{
			Class<?> cSystemProperties = Class.forName("android.os.SystemProperties");
			mGet = cSystemProperties.getMethod("get", String.class, String.class);
		}
		catch (Exception ignored) {}
		gSystemProperties_getSS = mGet;

		Method mSet = null;
		try
		{
			Class<?> cSystemProperties = Class.forName("android.os.SystemProperties");
			mSet = cSystemProperties.getMethod("set", String.class, String.class);
		}
		catch (Exception ignored) {}
		gSystemProperties_set = mSet;
	}

	public static String get(String name)
	{
		return get(name, null);
	}

	public static String get(String name, String def)
	{
		String value;
		try
		{
			value = (String)gSystemProperties_getSS.invoke(null, name, def);
		}
		catch (Exception ignored)
		{
			// Reached when reflection is unavailable; a null default becomes an empty string here.
			value = def == null ? "" : def;
		}
		return value;
	}

	public static int getInt(String name, int def)
	{
		int value;
		try
		{
			// Integer.decode accepts hex and octal forms, so "0x10" and "020" give 16; an unset or
			// non-numeric value throws and yields def.
			value = Integer.decode(get(name));
		}
		catch (Exception ignored)
		{
			value = def;
		}
		return value;
	}

	public static long getLong(String name, long def)
	{
		long value;
		try
		{
			value = Long.decode(get(name));
		}
		catch (Exception ignored)
		{
			value = def;
		}
		return value;
	}

	/**
	 * Only the value opposite to def is recognised. With def false, a case-insensitive 1, y, yes,
	 * true or on returns true, and anything else, including an unset property, returns def.
	 */
	public static boolean getBoolean(String name, boolean def)
	{
		boolean value = !def;
		try
		{
			Matcher m = (value ? gTruePattern : gFalsePattern).matcher(get(name));
			if (m.matches())
			{
				return value;
			}
		}
		catch (Exception ignored)
		{
		}
		return def;
	}

	public static Set<String> getSet(String name)
	{
		return getSet(name, null);
	}

	public static Set<String> getSet(String name, String def)
	{
		// Splits on commas with surrounding whitespace and drops empty entries. Example: " a, b
		// ,,c " gives {a, b, c}, and an empty value gives an empty set.
		Set<String> value = new HashSet<>(Arrays.asList(get(name, def).trim().split("\\s*,\\s*")));
		value.remove("");
		// From API 24 the set is returned unmodifiable; on older releases callers get the mutable
		// HashSet.
		if (Build.VERSION.SDK_INT >= 24)
		{
			return Collections.unmodifiableSet(value);
		}
		return value;
	}

	/**
	 * Returns false when the reflective set method is unavailable or the call throws.
	 */
	public static boolean set(String name, String value)
	{
		try
		{
			gSystemProperties_set.invoke(null, name, value);
			return true;
		}
		catch (Exception ignored)
		{
		}
		return false;
	}
}

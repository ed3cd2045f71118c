/*
 * Derives device identity strings for the ADAPI layer. At class load a display model name is built
 * from Build.MANUFACTURER and Build.MODEL. The nested ADAPI class reads a set of ro.adapi.* system
 * properties through SystemPropertiesCompat, falling back to Build fields or that model name. Its
 * static methods combine these with the secure ANDROID_ID setting and installed package versions
 * to produce a player id, serial, name, version strings, a user-agent suffix and adapi: URIs.
 * Property values are fixed once loaded, while the player name and package versions are read again
 * on each call.
 */
package com.norrelio.compat.os;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.norrelio.compat.pm.PackageManagerCompat;

import java.util.Arrays;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuildCompat extends Build
{
	private final static String FULL_MODEL;

	static
	{
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		String splitter = " ";

		// When the model already starts with the manufacturer, ignoring case, the prefix and the
		// character after it are taken from the model so its own spelling is kept. Example:
		// MANUFACTURER "foo", MODEL "FOO-100" gives "FOO", "-" and "100", so FULL_MODEL is
		// "FOO-100", not "foo FOO-100". A model equal to the manufacturer, or an empty
		// manufacturer, leaves no splitter.
		if (model.toLowerCase().startsWith(manufacturer.toLowerCase()))
		{
			int length = manufacturer.length();
			manufacturer = model.substring(0, length);
			// The pre-increment moves length past the one-character splitter, so the substring on
			// the next line drops both the prefix and the splitter.
			splitter = length > 0 && model.length() > length ? model.substring(length, ++length) : "";
			model = model.substring(length);
		}

		// Only an all-lower-case manufacturer is recased: its first letter is upper-cased, then a
		// case-insensitive match against a short list of known spellings replaces it whole.
		// Example: "acme" becomes "Acme", while an upper- or mixed-case name is left as is.
		if (!manufacturer.isEmpty() && manufacturer.equals(manufacturer.toLowerCase()))
		{
			manufacturer = manufacturer.substring(0, 1).toUpperCase() + manufacturer.substring(1);
			for (String spelling : Arrays.asList("NorreLio", "ViewSonic", "HTC"))
			{
				if (manufacturer.equalsIgnoreCase(spelling))
				{
					manufacturer = spelling;
					break;
				}
			}
		}

		FULL_MODEL = manufacturer + splitter + model;
	}

	public static class ADAPI
	{
		/**
		 * These are read once when ADAPI loads; those without a fallback come from
		 * SystemPropertiesCompat.get with no default.
		 */
		public final static String
			PLATFORM,
			RELEASE,
			ARCH,
			MANUFACTURER,
			MANUFACTURER_URL,
			MODEL_NAME,
			MODEL_DESCRIPTION,
			MODEL_URL,
			PCB,
			PCB_REVISION,
			LICENSE_MODEL,
			FAMILY,
			FIRMWARE_VERSION,
			ADDON_ID,
			ADDON_DESCRIPTION,
			ADDON_VERSION;

		public final static Set<String>
			OPTIONS,
			FACTORY_DEFAULTS,
			FEATURES;

		private final static String
			PLAYER_ID,
			SERIAL_NUMBER,
			DEFAULT_PLAYER_NAME,
			FALLBACK_SOFTWARE_VERSION = "2.0",
			FALLBACK_PLAYER_VERSION = "";

		/**
		 * Group 1 captures the dot-separated numeric core, group 2 an optional pre-release part
		 * starting with '-', and group 3 an optional build part starting with '+'. Example:
		 * "3.1.4-rc.1+b7" matches with group 1 "3.1.4", while "v3.1" does not match.
		 */
		private final static Pattern SEMVER_PATTERN = Pattern.compile(
			"^(?!\\.)((?:(?:^|\\.)[0-9]+)+)"
			+ "((?=-)(?:(?:-|\\.)[0-9A-Za-z-]+(?!-))+)?"
			+ "((?=\\+)(?:(?:\\+|\\.)[0-9A-Za-z-]+(?!\\+))+)?$"
		);

		static
		{

			//platform id
			PLATFORM = "android";

			//android platform version
			RELEASE = Build.VERSION.RELEASE;
			// SUPPORTED_ABIS exists only from API 21 and its first entry is the preferred ABI, so
			// older releases use CPU_ABI instead.
			ARCH = Build.VERSION.SDK_INT < 21 ?
				Build.CPU_ABI : Build.SUPPORTED_ABIS[0];

			//model properties
			MANUFACTURER = SystemPropertiesCompat.get("ro.adapi.manufacturer",
				Build.MANUFACTURER
			);
			MANUFACTURER_URL = SystemPropertiesCompat.get("ro.adapi.manufacturerUrl");
			MODEL_NAME = SystemPropertiesCompat.get("ro.adapi.modelName", FULL_MODEL);
			MODEL_DESCRIPTION = SystemPropertiesCompat.get(
				"ro.adapi.modelDescription", FULL_MODEL
			);
			MODEL_URL = SystemPropertiesCompat.get("ro.adapi.modelUrl");
			PCB = SystemPropertiesCompat.get("ro.adapi.PCB", Build.BOARD);
			PCB_REVISION = SystemPropertiesCompat.get("ro.adapi.PCBRevision");
			LICENSE_MODEL = SystemPropertiesCompat.get("ro.adapi.licenseModel");

			//options & player identity properties
			OPTIONS = SystemPropertiesCompat.getSet("ro.adapi.options");
			PLAYER_ID = SystemPropertiesCompat.get("ro.adapi.playerId");
			SERIAL_NUMBER = SystemPropertiesCompat.get("ro.adapi.serialNumber");
			// The default player name therefore prefers the serial-number property when it is set.
			DEFAULT_PLAYER_NAME = SERIAL_NUMBER;

			//enabled factory default features
			FACTORY_DEFAULTS = SystemPropertiesCompat.getSet("ro.adapi.factoryDefaults");

			//model family & version
			FAMILY = SystemPropertiesCompat.get(
				"ro.adapi.family", PLATFORM.toUpperCase() + "-ADAPI"
			);
			FIRMWARE_VERSION = SystemPropertiesCompat.get(
				"ro.adapi.firmwareVersion", Build.DISPLAY
			);

			//supported features
			FEATURES = SystemPropertiesCompat.getSet("ro.adapi.features");

			//addon properties
			ADDON_ID = SystemPropertiesCompat.get("ro.adapi.addonId");
			ADDON_DESCRIPTION = SystemPropertiesCompat.get("ro.adapi.addonDescription");
			ADDON_VERSION = SystemPropertiesCompat.get("ro.adapi.addonVersion");
		}

		/**
		 * Prefers the playerId property. Otherwise a 16-hex-digit ANDROID_ID, lower-cased, is
		 * folded into a UUID-shaped string: "0123456789abcdef" gives
		 * "00000002-0123-4000-8000-456789abcdef". Any other ANDROID_ID yields the fixed fallback
		 * id.
		 */
		public static String getPlayerId(Context context)
		{
			if (!TextUtils.isEmpty(PLAYER_ID))
				return PLAYER_ID;

			String deviceId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID
			).toLowerCase();

			if (!TextUtils.isEmpty(deviceId) && deviceId.matches("[0-9a-f]{16}"))
				return String.format("00000002-%s-4000-8000-%s",
					deviceId.substring(0, 4),
					deviceId.substring(4, 16)
				);

			return "00000000-0000-0000-0000-000000000000";
		}

		public static String getSerialNumber(Context context)
		{
			if (!TextUtils.isEmpty(SERIAL_NUMBER))
				return SERIAL_NUMBER;

			return Build.SERIAL;
		}

		/**
		 * Order: the serial-number property, then "android-" plus the lower-cased ANDROID_ID, then
		 * MODEL_DESCRIPTION.
		 */
		public static String getDefaultPlayerName(Context context)
		{
			if (!TextUtils.isEmpty(DEFAULT_PLAYER_NAME))
				return DEFAULT_PLAYER_NAME;

			String deviceId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID
			).toLowerCase();

			if (!TextUtils.isEmpty(deviceId))
				return String.format("android-%s", deviceId);

			return MODEL_DESCRIPTION;
		}

		public static boolean setPlayerName(String playerName)
		{
			return SystemPropertiesCompat.set("net.playername", playerName);
		}

		/**
		 * The property is read on every call, so a name stored by setPlayerName wins over the
		 * default.
		 */
		public static String getPlayerName(Context context)
		{
			return SystemPropertiesCompat.get("net.playername",
				getDefaultPlayerName(context)
			);
		}

		/**
		 * Resolves the canonical package name through PackageManagerCompat before querying
		 * PackageManager. An empty versionName gives the fallback, but any failure, such as a
		 * package that is not installed, gives null, which callers must handle.
		 */
		private static String getPackageVersion(Context context,
			String pkgName, String fallback)
		{
			try
			{
				PackageManagerCompat pm =
					PackageManagerCompat.getInstance(context);
				pkgName = pm.canonicalToCurrentPackageName(pkgName);
				PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(pkgName, 0);
				String version = packageInfo.versionName;
				return TextUtils.isEmpty(version) ? fallback : version;
			}
			catch (Exception ignored)
			{
			}
			return null;
		}

		public static String getSoftwareVersion(Context context)
		{
			return getPackageVersion(context, "com.norrelio.console",
				FALLBACK_SOFTWARE_VERSION
			);
		}

		public static String getPlayerVersion(Context context)
		{
			// The empty fallback makes getUserAgentExtra leave out the player-version section.
			return getPackageVersion(context, "com.norrelio.player",
				FALLBACK_PLAYER_VERSION
			);
		}

		/**
		 * Returns "1.0" under the ADAPI_1 option; otherwise the numeric core of the software
		 * version, so "3.1.4-rc.1" gives "3.1.4". A missing or non-matching version gives "2.0".
		 */
		public static String getAdapiVersion(Context context)
		{
			//the ADAPI_1 option forces version 1.0
			if (OPTIONS.contains("ADAPI_1"))
				return "1.0";

			String version = getSoftwareVersion(context);
			if (version != null)
			{
				Matcher m = SEMVER_PATTERN.matcher(version);
				if (m.matches())
				{
					String ver = m.group(1);
					if (!TextUtils.isEmpty(ver))
						return ver;
				}
			}

			return FALLBACK_SOFTWARE_VERSION;
		}

		/**
		 * Builds up to three space-separated sections, each added only when its leading value is
		 * non-empty, with every value percent-encoded by Uri.encode. Example with version "3.1.4",
		 * family "ANDROID-ADAPI", firmware "F1", model "M" and player version "1.2": "ADAPI/3.1.4
		 * (UUID:id) ANDROID-ADAPI/F1 (MODEL:M)" followed by the fixed player token and "/1.2".
		 */
		public static String getUserAgentExtra(Context context)
		{
			String
				adapiVer = getAdapiVersion(context),
				playerId = getPlayerId(context),
				playerName = getPlayerName(context),
				family = FAMILY,
				firmwareVer = FIRMWARE_VERSION,
				modelName = MODEL_NAME,
				playerVer = getPlayerVersion(context);

			StringBuilder ret = new StringBuilder();

			if (!TextUtils.isEmpty(adapiVer))
			{
				if (ret.length() != 0)
					ret.append(" ");

				// The NAME field appears only when the factoryDefaults set contains webpname.
				if (FACTORY_DEFAULTS.contains("webpname"))
					ret.append(String.format("ADAPI/%s (UUID:%s; NAME:%s)",
						Uri.encode(adapiVer),
						Uri.encode(playerId),
						Uri.encode(playerName)
					));
				else
					ret.append(String.format("ADAPI/%s (UUID:%s)",
						Uri.encode(adapiVer),
						Uri.encode(playerId)
					));
			}

			if (!TextUtils.isEmpty(family))
			{
				if (ret.length() != 0)
					ret.append(" ");

				ret.append(Uri.encode(family));

				if (!TextUtils.isEmpty(firmwareVer))
					ret.append("/").append(Uri.encode(firmwareVer));

				ret.append(
					String.format(" (MODEL:%s)", Uri.encode(modelName))
				);
			}

			if (!TextUtils.isEmpty(playerVer))
			{
				if (ret.length() != 0)
					ret.append(" ");

				ret.append("A-SMIL");

				if (!TextUtils.isEmpty(playerVer))
					ret.append("/").append(Uri.encode(playerVer));
			}

			return ret.toString();
		}

		public static String getFeatureStatus(Context context, String name)
		{
			// Returns the raw ro.adapi.f.<name> property and leaves its meaning to the caller.
			return SystemPropertiesCompat.get("ro.adapi.f." + name);
		}

		public static String getMulticastHostName(Context context)
		{
			return String.format("%s.local", getPlayerId(context));
		}

		/**
		 * Only the major part of the ADAPI version is used. Example: host "id.local", version
		 * "3.1.4" and path "x" give "adapi:id.local:v3/x"; the path itself is not encoded.
		 */
		public static String getUriFor(Context context,
			String hostName, String path)
		{
			String majorVer = getAdapiVersion(context).split("[.]")[0];
			return String.format("adapi:%s:v%s/%s",
				Uri.encode(hostName),
				Uri.encode(majorVer),
				path
			);
		}

		public static String getUriFor(Context context, String path)
		{
			return getUriFor(context, getMulticastHostName(context), path);
		}
	}
}

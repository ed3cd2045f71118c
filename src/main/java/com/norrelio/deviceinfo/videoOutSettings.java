/*
 * Reads and changes the settings of video output 0: the HDMI mode, the screen rotation and an HDCP
 * flag. It also takes screenshots as encoded bytes and exports current values as JSON name/value
 * arrays. Most getters and setters branch on PackageUtil.isSystemSharedUserId. The native branch
 * uses sysfs files under /sys/class/display, system properties, Settings.System and screencap. The
 * other branch uses DisplayCompat for screen 0, or a mirroring VirtualDisplay. The import methods
 * only stage values in three fields; apply checks isDifferent, then isValid, then writes each
 * staged value, and reset clears them.
 */
package com.norrelio.deviceinfo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.norrelio.compat.view.DisplayCompat;
import com.norrelio.compat.view.VideoFormatCompat;
import com.norrelio.utility.PackageUtil;
import com.norrelio.utility.ReflectionUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class videoOutSettings extends baseSettings{
	
	/**
	 * Set once in the constructor from the chip family; for other families they stay empty, so
	 * opening them throws and the native reads fall back to null, "" or false.
	 */
	private final String SYS_HDMI_MODE;
	private final String SYS_HDMI_MODES;
	private final String SYS_HDMI_CONNECTED;
	
	/**
	 * The persisted mode preference that getHDMISetting reports, as opposed to the mode the sysfs
	 * file shows as active.
	 */
	private static final String PROP_HDMI_MODE = "persist.sys.display.mode";
	/**
	 * Holds "true" or "false"; getHDCPEnable matches it ignoring case, and an unset property
	 * counts as false.
	 */
	private static final String PROP_HDCP_ENABLED = "persist.sys.display.hdcp";
	/**
	 * Unlike the HDMI paths, this path does not depend on the family.
	 */
	private final String SYS_HDCP_ENABLED = "/sys/class/display/HDMI/hdcpenable";
	
	/**
	 * Staged values from the import methods; null means "leave unchanged". They are read by apply,
	 * isValid, isDirty and isDifferent, and cleared only by reset.
	 */
	private String mRotation = null;
	private String mHDMIMode = null;
	private String mHDCPEnable;
	
	private Context mContext;
	
	public videoOutSettings(Context context) {
		mContext = context;
		// TAG is the inherited field used by the log helpers, so it is set before the family check
		// may log.
		TAG = "videoOutSettings";
		
		if (devInfoNorreLio.FAMILY == devInfoNorreLio.Family.RK3288) {
			SYS_HDMI_MODES = "/sys/class/display/display0.HDMI/modes";
			SYS_HDMI_MODE = "/sys/class/display/display0.HDMI/mode";
			SYS_HDMI_CONNECTED = "/sys/class/display/display0.HDMI/connect";
		} else if (devInfoNorreLio.FAMILY == devInfoNorreLio.Family.RK3188) {
			SYS_HDMI_MODES = "/sys/class/display/HDMI/modes";
			SYS_HDMI_MODE = "/sys/class/display/HDMI/mode";
			SYS_HDMI_CONNECTED = "/sys/class/display/HDMI/connect";
		} else {
			SYS_HDMI_MODES = "";
			SYS_HDMI_MODE = "";
			SYS_HDMI_CONNECTED = "";
			Loge("not support family: " + devInfoNorreLio.FAMILY);
		}
	}
	
	/**
	 * Only the part before the first 'x' is parsed: "1920x1080p-60" gives 1920 and passes, while
	 * "720x480p" gives 720 and fails. A line that does not start with digits throws inside the try
	 * and returns false.
	 */
	private boolean IsHDHigher(String modeString)
	{
		if ("auto".equals(modeString)) {
			return true;
		}
		
		// 只接受宽度不低于1280的分辨率
		try {
			String[] splitString = modeString.split("x");
			if (Integer.parseInt(splitString[0]) >= 1280) {
				return true;
			}
		} catch (Exception e) {
			Loge("IsHDorHigher exception: " + e);
		}

		return false;
	}
	
	/**
	 * Matching is exact and case-sensitive; a null array gives false, so a failed mode lookup
	 * makes isValid reject the staged mode.
	 */
	private boolean IsStrInArray(String str, String[] strArr)
	{
		boolean isExist = false;
		
		if (strArr == null) {
			return false;
		}
		
		for (int i = 0; i < strArr.length; ++i) {
			if (strArr[i].equals(str)) {
				isExist = true;
				break;
			}
		}
		
		return isExist;
	}
	
	/**
	 * The native branch keeps only wide modes plus "auto" on RK3188, while the compat branch lists
	 * every supported format of display 0 unfiltered. Either branch may return null, which isValid
	 * treats as "no modes".
	 */
	public String[] getHDMIModes() {
		return PackageUtil.isSystemSharedUserId(mContext)
				? getHDMIModesNative() : getHDMIModesCompat(0);
	}
	
	/**
	 * A null display array or too few displays throws inside the try and yields null, the same as
	 * a failing format query.
	 */
	private String[] getHDMIModesCompat(int screenID) {
		DisplayCompat[] disps = DisplayCompat.getDisplays(mContext);
		try {
			List<String> modes = new ArrayList<String>();
			VideoFormatCompat[] vfs = disps[screenID].getSupportedVideoFormatsEx();

			for (VideoFormatCompat vf : vfs) {
				String modeString = vf.name();
				modes.add(modeString);
			}

			return modes.toArray(new String[modes.size()]);
		} catch (Exception e) {
			Loge("get HDMI modes failed, " + e);
			return null;
		}
	}

	/**
	 * Requires the connect file to read "1"; then each line of the modes file is one candidate
	 * mode, kept only if IsHDHigher accepts it.
	 */
	private String[] getHDMIModesNative() {
		FileInputStream is = null;
		BufferedReader reader = null;
		
		if (!getHDMIConnected()) {
			Logd("cannot get HDMI modes, cable is not attached");
			return null;
		}

		List<String> modes = new ArrayList<String>();
		try {
			is = new FileInputStream(SYS_HDMI_MODES);
			reader = new BufferedReader(new InputStreamReader(is));

			String modeString = null;
			while ((modeString = reader.readLine()) != null) {
				if (IsHDHigher(modeString)) {
					modes.add(modeString);
				}
			}
			reader.close();
			reader = null;
			is.close();
			is = null;
			
			// RK3188要能够Auto
			if (devInfoNorreLio.FAMILY == devInfoNorreLio.Family.RK3188) {
				// Appended so that a staged "auto" passes isValid on this family, since the sysfs
				// list is not relied on to contain it.
				modes.add("auto");
			}
			return modes.toArray(new String[modes.size()]);
		} catch (Exception e) {
			Loge("get HDMI modes failed, " + e);
		}

		return null;
	}
	
	/**
	 * The mode the display outputs now, which exportStatus reports; getHDMISetting gives the
	 * stored preference instead.
	 */
	public String getHDMIActiveMode() {
		return PackageUtil.isSystemSharedUserId(mContext)
				? getHDMIActiveModeNative() : getHDMIActiveModeCompat(0);
	}
	
	private String getHDMIActiveModeCompat(int screenID) {
		DisplayCompat[] disps = DisplayCompat.getDisplays(mContext);
		try {
			return disps[screenID].getVideoFormatEx().name();
		} catch (Exception e) {
			Loge("get HDMI mode failed, " + e);
			return "";
		}
	}
	
	private String getHDMIActiveModeNative()
	{
		FileInputStream is = null;
		BufferedReader reader = null;
		
		if (!getHDMIConnected())
		{
			Logd("cannot get HDMI mode, cable is not attached");
			return "";
		}
		
		try {
			is = new FileInputStream(SYS_HDMI_MODE);
			reader = new BufferedReader(new InputStreamReader(is));

			String mode = null;
			// Only the first line of the file is the active mode; an empty file gives null from
			// readLine.
			mode = reader.readLine();

			reader.close();
			reader = null;
			is.close();
			is = null;

			return mode;

		} catch (Exception e) {
			Loge("get HDMI mode failed, " + e);
		}

		return "";
	}
	
	/**
	 * Connected only when the first line is exactly "1"; a missing file, an empty file or any
	 * other text counts as disconnected.
	 */
	private boolean getHDMIConnected()
	{
		FileInputStream is = null;
		BufferedReader reader = null;
		
		try {
			is = new FileInputStream(SYS_HDMI_CONNECTED);
			reader = new BufferedReader(new InputStreamReader(is));

			String connect = null;
			connect = reader.readLine();

			reader.close();
			reader = null;
			is.close();
			is = null;
			
			return (connect != null && connect.equals("1"));

		} catch (Exception e) {
			Loge("get HDMI connection info failed, " + e);
		}

		return false;
	}
	
	/**
	 * isDifferent compares a staged mode against this value, not against the active mode.
	 */
	public String getHDMISetting() {
		return PackageUtil.isSystemSharedUserId(mContext)
				? getHDMISettingNative() : getHDMISettingCompat(0);
	}

	private String getHDMISettingCompat(int screenID) {
		DisplayCompat[] disps = DisplayCompat.getDisplays(mContext);

		try {
			return disps[screenID].getPreferredVideoFormatEx().name();
		} catch (Exception e) {
			Loge("get HDMI setting failed, " + e);
			return "";
		}
	}

	private String getHDMISettingNative() {
		// An unset property gives "", so any staged mode then counts as different.
		return ReflectionUtil.getSystemProperty(PROP_HDMI_MODE, "");
	}
	
	private boolean setHDMIMode(String mode) {
		return PackageUtil.isSystemSharedUserId(mContext)
				? setHDMIModeNative(mode) : setHDMIModeCompat(0, mode);
	}

	/**
	 * Parses the name ignoring case, requests it, then reads the active format up to 10 times with
	 * a 1 s sleep after each read, blocking up to about 10 s. Success needs the active name to
	 * equal mode exactly; only then is it saved as the preferred format. On timeout the display is
	 * asked to return to its preferred format and false is returned.
	 */
	private boolean setHDMIModeCompat(int screenID, String mode) {
		DisplayCompat[] disps = DisplayCompat.getDisplays(mContext);
		try {
			VideoFormatCompat vf = VideoFormatCompat.valueOfIgnoreCase(mode);
			if (!disps[screenID].requestVideoFormatEx(vf)) {
				return false;
			}

			for (int i = 0; i < 10; i++) {
				vf = disps[screenID].getVideoFormatEx();
				Logd("activeMode: " + i + ": " + vf.name());
				Thread.sleep(1 * 1000);
				if (vf.name().equals(mode)) {
					disps[screenID].setPreferredVideoFormatEx(vf);
					return true;
				}
			}

			disps[screenID].requestVideoFormatEx(disps[screenID].getPreferredVideoFormatEx());
			return false;
		} catch (Exception e) {
			Loge("set HDMI setting failed, " + e);
			return false;
		}
	}

	/**
	 * Writes the mode with a trailing newline to sysfs. Any mode other than "auto" is read back
	 * and must match exactly. The property is set only after that check, so a failed write leaves
	 * getHDMISetting unchanged.
	 */
	private boolean setHDMIModeNative(String mode) {
		try {
			if (getHDMIConnected()) {
				try (FileOutputStream os = new FileOutputStream(SYS_HDMI_MODE)) {
					os.write((mode + '\n').getBytes("UTF-8"));
				}
				
				if (!mode.equals("auto")) {
					// 验证
					String activeMode = getHDMIActiveMode();
					if (!activeMode.equals(mode)) {
						Loge("set HDMI mode: " + mode + " failed");
						return false;
					}
				}
				
				// 设置属性
				ReflectionUtil.setSystemProperty(PROP_HDMI_MODE, mode);
				
				return true;
			}
			else
			{
				Loge("HDMI cable is not attached");
				return false;
			}

		} catch (Exception e) {
			Loge("set HDMI mode failed, " + e);
			return false;
		}
	}
	
	/**
	 * Splits the property on commas and matches an item ignoring case: "wifi,GSensor" gives true.
	 * An unset property splits to a single empty item and gives false.
	 */
	private boolean hasGSensor()
	{
		try {
			String adapi_options = ReflectionUtil.getSystemProperty("ro.adapi.options", "");
			String[] fields = adapi_options.split(",");
			
			for (String item : fields) {
				if (item.toLowerCase().equals("gsensor")) {
					return true;
				}
			}
		} catch (Exception e) {
			return false;
		}
		
		return false;
	}
	
	public boolean isHDCPAvailable()
	{
		// HDCP不总是可用
		if ("XMP-6400".equals(devInfoNorreLio.getModelName())) {
			// Gates the HDCP entries in both exports.
			return true;
		} else {
			return false;
		}
	}
	
	private boolean getHDCPEnable()
	{
		String hdcpEnable = ReflectionUtil.getSystemProperty(PROP_HDCP_ENABLED, "");
		return ("true".equalsIgnoreCase(hdcpEnable));
	}
	
	/**
	 * The property keeps the string as given, while sysfs gets "1" only for exactly "true". Always
	 * returns true because writeSysClass swallows its errors.
	 */
	private boolean setHDCPEnable(String hdcpEnable)  {
		ReflectionUtil.setSystemProperty(PROP_HDCP_ENABLED, hdcpEnable);
		
		writeSysClass(SYS_HDCP_ENABLED, hdcpEnable.equals("true") ? "1" : "0");
		return true;
	}
	
	// 写入失败时忽略
	private void writeSysClass(String path, String value) {
		OutputStream os = null;

		try {
			os = new FileOutputStream(path);
			// Writes the bare value with no newline, unlike setHDMIModeNative.
			os.write(value.getBytes("UTF-8"));
		} catch (IOException e) {
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Returns true only for a whole-string match of digits "x" digits within the bounds. outSize
	 * is filled before the range check, so "100x50" sets 100 and 50 yet returns false. Numbers too
	 * large for an int throw during parsing and also give false.
	 */
	private boolean validScreenshotSize(String screenSize, Point outSize)
	{
		// 验证：
		// 1.固定格式： 宽x高
		// 2.尺寸范围： 宽192~3840，高108~3840
		if (!screenSize.matches("(^[0-9]+)x([0-9]+)"))
			return false;

		Pattern p = Pattern.compile("(^[0-9]+)x([0-9]+)");
		Matcher m = p.matcher(screenSize);
		try {
			while (m.find()) {
				int w = Integer.parseInt(m.group(1));
				int h = Integer.parseInt(m.group(2));

				if (outSize != null) {
					outSize.x = w;
					outSize.y = h;
				}

				if (w >= 192 && w <= 3840 && h >= 108 && h <= 3840)
					return true;
			}
		} catch (Exception e) {
		}

		return false;
	}
	
	/**
	 * size is "small", "original" or "WxH"; anything else falls back to a small default. The two
	 * branches use different small sizes: 720x480 for the virtual display and 480x270 for
	 * screencap.
	 */
	public byte[] getScreenshot(String size) {
		return PackageUtil.isSystemSharedUserId(mContext)
				? getScreenshotUseScreencap(size) : getScreenshotUseVirtualScreen(size);
	}
	
	/**
	 * Mirrors the default display into an ImageReader at its real size and density, holding at
	 * most 2 RGBA_8888 images. The first frame found is scaled and JPEG-encoded; null is returned
	 * if no frame arrives or anything throws.
	 */
	private byte[] getScreenshotUseVirtualScreen(String size) {
		Logi("getScreenshotUseVirtualScreen");

		try {
			WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			Point display = new Point();
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getRealSize(display);
			wm.getDefaultDisplay().getMetrics(metrics);

			ImageReader imageReader = ImageReader.newInstance(display.x, display.y,
					PixelFormat.RGBA_8888, 2);
			DisplayManager dm = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
			VirtualDisplay vd = dm.createVirtualDisplay("mirror-screen",
					display.x, display.y,
					metrics.densityDpi, imageReader.getSurface(),
					DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR);

			Image image = null;
			int tryCount = 0;
			do {
				Thread.sleep(100);
				image = imageReader.acquireLatestImage();
			} while (tryCount++ < 30 && image == null);
			Logd("take " + tryCount * 100 + " ms to acquire image");
			// Released as soon as a frame is held or polling gives up, so mirroring stops before
			// the slow bitmap work.
			vd.release();

			if (image == null) {
				Loge("acquireLatestImage failed");
				imageReader.close();
				return null;
			}
			
			Point scaleSize = new Point();

			if ("small".equalsIgnoreCase(size)) {
				scaleSize.x = 720;
				scaleSize.y = 480;
			} else if ("original".equalsIgnoreCase(size)) {
				scaleSize.x = display.x;
				scaleSize.y = display.y;
			} else if (!validScreenshotSize(size, scaleSize)) {
				scaleSize.x = 720;
				scaleSize.y = 480;
			}

			int width = image.getWidth();
			int height = image.getHeight();
			final Image.Plane[] planes = image.getPlanes();
			final ByteBuffer buffer = planes[0].getBuffer();
			int pixelStride = planes[0].getPixelStride();
			int rowStride = planes[0].getRowStride();
			// Rows may carry bytes beyond width*pixelStride, so the bitmap is widened to match the
			// buffer layout: width 1366, pixelStride 4 and rowStride 5504 give rowPadding 40 and a
			// bitmap width of 1376.
			int rowPadding = rowStride - pixelStride * width;
			// create bitmap
			Bitmap bmp = Bitmap.createBitmap(width + rowPadding / pixelStride, height,
					Bitmap.Config.ARGB_8888);
			bmp.copyPixelsFromBuffer(buffer);
			bmp = Bitmap.createScaledBitmap(bmp, scaleSize.x, scaleSize.y, true);
			image.close();
			imageReader.close();

			if (bmp != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// 70% Quality JPEG
				bmp.compress(Bitmap.CompressFormat.JPEG, 70, baos);
				byte[] buf = baos.toByteArray();

				bmp.recycle();
				bmp = null;

				return buf;
			} else {
				Loge("create bitmap = null");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Loge("get screenshot failed, " + ex.toString());
		}
		return null;
	}
	
	/**
	 * Only "small", "original" or a size accepted by validScreenshotSize choose the command, so
	 * any custom size that reaches the command line is digits, one "x" and digits.
	 */
	private byte[] getScreenshotUseScreencap(String size) {
		Logi("getScreenshotUseScreencap");
		String cmdScreencap = null;
		if ("small".equalsIgnoreCase(size)) {
			cmdScreencap = "/system/bin/screencap -s 480x270 -j";
		} else if ("original".equalsIgnoreCase(size)) {
			cmdScreencap = "/system/bin/screencap -j";
		} else if (validScreenshotSize(size, null)) {
			cmdScreencap = "/system/bin/screencap -s " + size + " -j";
		} else {
			// 默认省流量
			cmdScreencap = "/system/bin/screencap -s 480x270 -j";
		}

		Process p = null;
		InputStream is = null;
		try {
			p = Runtime.getRuntime().exec(cmdScreencap);
			is = p.getInputStream();

			// Polls available() every 100 ms and stops after 30 sleeps (about 3 s); reading then
			// starts either way and blocks until the stream ends.
			int waitCount = 0;
			int count = 0;
			
			Logd("try to get screenshot from device");
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			do {
				if (is.available() != 0 || waitCount++ >= 30)
					break;

				Thread.sleep(100);
			} while (true);

			do {
				int read = is.read(buf, 0, 4096);
				if (read > 0) {
					count += read;
					baos.write(buf, 0, read);
				}

				if (read < 0)
					break;
			} while (true);
			
			// No output means failure: the process is destroyed and its exit status is never read.
			if (count == 0) {
				Loge("get screenshot from device failed, size = 0");
				
				p.destroy();
				p = null;
				
				return null;
			}

			is.close();
			is = null;

			// Waits for exit only after stdout is fully read; the exit code is not checked.
			p.waitFor();
			
			Logd("get screenshot from device successful");
			
			return baos.toByteArray();

		} catch (Exception ex) {
			ex.printStackTrace();
			Loge("get screenshot from device failed");
		}
		
		return null;
	}
	
	/**
	 * isValid checks staged rotations against this list, so "auto" is rejected unless hasGSensor
	 * finds the option.
	 */
	public String[] getAvailableRotations()
	{
		List<String> rotations = new ArrayList<String>();
		
		rotations.add("0");
		rotations.add("90");
		rotations.add("180");
		rotations.add("270");
		
		// TODO 设备是否支持旋转屏幕？
		if (hasGSensor()) {
			rotations.add("auto");
		}
		
		return rotations.toArray(new String[rotations.size()]);
	}
	
	public String getCurrentRotationSetting() {
		return PackageUtil.isSystemSharedUserId(mContext)
				? getCurrentRotationSettingFromSystem() : getCurrentRotationSettingCompat(0);
	}
	
	/**
	 * The compat value counts quarter turns, with 4 meaning auto-rotate; any other value or a
	 * failure gives "unknown".
	 */
	private String getCurrentRotationSettingCompat(int screenID) {
		DisplayCompat[] disps = DisplayCompat.getDisplays(mContext);
		try {
			switch (disps[screenID].getUserRotationEx()) {
			case 0:
				return "0";
			case 1:
				return "90";
			case 2:
				return "180";
			case 3:
				return "270";
			case 4: // 自动旋转
				return "auto";
			default:
				return "unknown";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "unknown";
		}
	}

	/**
	 * An enabled accelerometer rotation overrides the stored user rotation.
	 */
	public String getCurrentRotationSettingFromSystem()
	{
		if (getAutoRotation()) {
			return "auto";
		} else {
			return getUserRotation();
		}
	}
	
	/**
	 * The actual rotation of the default display, used by exportStatus; exportSettings reports the
	 * setting instead.
	 */
	private String getCurrentRotation() {
		try {
			WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			int rotation = display.getRotation();
			Logd("getCurrentRotation rotation = " + rotation);
			return RotationToString(rotation);

		} catch (Exception e) {
			Loge("failed to get current rotation, " + e);
			return "";
		}
	}
	
	private String getUserRotation() {
		try {
			// rotation有两个来源
			// 1.user_rotation，用户设置的屏幕方向
			// 2.accelerometer_rotation，是否启用根据重力传感器自动旋转
			
			int rotation = Settings.System.getInt(mContext.getContentResolver(), Settings.System.USER_ROTATION, 0);
			Logd("getUserRotation rotation = " + rotation);
			return RotationToString(rotation);
		} catch (Exception e) {
			Loge("failed to get user rotation, " + e);
			return "";
		}
	}
	
	private boolean getAutoRotation() {
		try {
			int rotation = Settings.System.getInt(mContext.getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION, 0);

			return (rotation == 1);
		} catch (Exception e) {
			return false;
		}
	}
	
	private boolean setRotation(String rotation) {
		return PackageUtil.isSystemSharedUserId(mContext)
				? setRotationNative(rotation) : setRotationCompat(0, rotation);
	}

	/**
	 * Uses the inverse of the mapping in getCurrentRotationSettingCompat; an unknown string
	 * returns false without touching the display.
	 */
	private boolean setRotationCompat(int screenID, String rotation) {
		DisplayCompat[] disps = DisplayCompat.getDisplays(mContext);
		try {
			int val;
			if (rotation.equals("0")) {
				val = 0;
			} else if (rotation.equals("90")) {
				val = 1;
			} else if (rotation.equals("180")) {
				val = 2;
			} else if (rotation.equals("270")) {
				val = 3;
			} else if (rotation.equals("auto")) {
				val = 4;
			} else {
				return false;
			}
			disps[screenID].setUserRotationEx(val);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Both settings are always written: a fixed angle turns auto-rotation off, and "auto" turns it
	 * on and resets the user rotation to 0. The results of putInt are ignored.
	 */
	private boolean setRotationNative(String rotation) {
		int motion = 0;
		int value = 0;

		if (rotation.equals("0")) {
			value = 0;
			motion = 0;
		} else if (rotation.equals("90")) {
			value = 1;
			motion = 0;
		} else if (rotation.equals("180")) {
			value = 2;
			motion = 0;
		} else if (rotation.equals("270")) {
			value = 3;
			motion = 0;
		} else if (rotation.equals("auto")) {
			motion = 1;
		} else {
			Loge("invalid rotation: " + rotation);
			return false;
		}

		Settings.System.putInt(mContext.getContentResolver(), Settings.System.USER_ROTATION, value);
		Settings.System.putInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, motion);

		return true;
	}

	/**
	 * Reports live values: the active mode and the actual rotation. A failed read appears as "",
	 * and a JSON error returns null.
	 */
	@Override
	public JSONArray exportStatus() {
		try {
			JSONArray info = new JSONArray();
			
			info.put(new JSONObject()
					.put("name", "hardware." + "videoOut.0." + "format")
					.put("value", this.getHDMIActiveMode()));
			
			info.put(new JSONObject()
					.put("name", "hardware." + "videoOut.0." + "rotation")
					.put("value", this.getCurrentRotation()));
			
			if (isHDCPAvailable()) {
				info.put(new JSONObject()
									.put("name", "hardware." + "videoOut.0." + "hdcp.enabled")
									.put("value", this.getHDCPEnable()));
			}
			
			return info;
		} catch (Exception e) {
			Loge("build JSON failed when getNeworkInfo, " + e);
		}

		return null;
	}
	
	/**
	 * Uses the same names as exportStatus but reports stored preferences and rotation settings.
	 */
	@Override
	public JSONArray exportSettings() {
		try {
			JSONArray info = new JSONArray();

			info.put(new JSONObject()
					.put("name", "hardware." + "videoOut.0." + "format")
					.put("value", this.getHDMISetting()));

			info.put(new JSONObject()
					.put("name", "hardware." + "videoOut.0." + "rotation")
					.put("value", this.getCurrentRotationSetting()));
			
			if (isHDCPAvailable()) {
				info.put(new JSONObject()
						.put("name", "hardware." + "videoOut.0." + "hdcp.enabled")
						.put("value", this.getHDCPEnable()));
			}

			return info;
		} catch (Exception e) {
			Loge("build JSON failed when getNeworkInfo, " + e);
		}

		return null;
	}
	
	/**
	 * Staged values are cleared before the base reset runs.
	 */
	@Override
	public void reset()
	{
		mRotation = null;
		mHDMIMode = null;
		mHDCPEnable = null;
		super.reset();
	}
	
	/**
	 * The import methods store values without checks; isValid checks them only when apply finds a
	 * difference.
	 */
	public boolean importRotation(String rotation)
	{
		mRotation = rotation;
		return true;
	}
	
	public boolean importHDMImode(String hdmiMode)
	{
		mHDMIMode = hdmiMode;
		return true;
	}
	
	public boolean importHDCPEnable(String hdcpEnable)
	{
		mHDCPEnable = hdcpEnable;
		return true;
	}
	
	/**
	 * Returns true without writing when nothing differs, even if a staged value is invalid.
	 * Otherwise every non-null staged value is written, including ones already equal to the
	 * current value. &= lets later writes still run after an earlier failure. Staged values remain
	 * until reset.
	 */
	@Override
	public boolean apply() {
		boolean result = true;

		if (isDifferent()) {
			if (isValid()) {
				if (mHDMIMode != null) {
					result &= setHDMIMode(mHDMIMode);
				}
				if (mRotation != null) {
					result &= setRotation(mRotation);
				}
				if (mHDCPEnable != null) {
					result &= setHDCPEnable(mHDCPEnable);
				}
			} else {
				result = false;
			}
		}

		Logi("apply: " + (result ? "true" : "false"));

		return result;
	}
	
	/**
	 * Stops at the first failure. A staged mode also fails when getHDMIModes returns null, for
	 * example when the native branch finds no cable.
	 */
	private boolean isValid()
	{
		boolean result = true;
		
		if (mRotation != null) {
			result = IsStrInArray(mRotation, getAvailableRotations());
		}
		
		if (result && mHDMIMode != null) {
			result = IsStrInArray(mHDMIMode, getHDMIModes());
		}
		
		if (result && mHDCPEnable != null) {
			result = mHDCPEnable.equals("true") || mHDCPEnable.equals("false");
		}
		
		Logi("isValid: " + (result ? "true" : "false"));
		
		return result;
	}

	/**
	 * True when anything is staged, whether or not it differs from the current values.
	 */
	@Override
	public boolean isDirty() {
		boolean result = (mRotation != null 
				|| mHDMIMode != null 
				|| mHDCPEnable != null);
		Logi("isDirty: " + (result ? "true" : "false"));
		return result;
	}
	
	@Override
	public boolean isDifferent() {
		boolean result = false;
		
		if (mRotation != null && !mRotation.equals(getCurrentRotationSetting()))
			result = true;
		
		if (mHDMIMode != null && !mHDMIMode.equals(getHDMISetting()))
			result = true;
		
		if (mHDCPEnable != null && !mHDCPEnable.equals(Boolean.toString(getHDCPEnable()))) {
			result = true;
		}
			
		Logi("isDifferent: " + (result ? "true" : "false"));
		
		return result;
	}
	
	/**
	 * The Surface constants are 0 to 3, which is also how USER_ROTATION stores quarter turns, so
	 * one mapping serves both callers; any other value gives "".
	 */
	private String RotationToString(int rotation) {
		String str = "";
		switch (rotation) { // 90度是逆时针方向
		case Surface.ROTATION_0:
			str = "0";
			break;
		case Surface.ROTATION_90:
			str = "90";
			break;
		case Surface.ROTATION_180:
			str = "180";
			break;
		case Surface.ROTATION_270:
			str = "270";
			break;
		default:
			break;
		}
		return str;
	}
}

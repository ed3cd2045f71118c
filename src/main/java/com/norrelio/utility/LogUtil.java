/*
 * Appends timestamped lines to one file per calendar period and turns finished files into per-hour
 * activity statistics. Files are named prefix_year-month-day for DAY_OF_YEAR and prefix_year-month
 * otherwise, and log opens a new file whenever the period changes. Writes go through a
 * BufferedWriter that flush pushes to disk only after the minimum interval. In the statistics logs
 * each line holds a timestamp, a duration in milliseconds and an optional heartbeat status.
 * getActiveTime turns each earlier file into 24 hourly totals and caches the result until refresh
 * or clear. getFileDate and the JSON keys treat the text after the first underscore as the date.
 */
package com.norrelio.utility;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class LogUtil {
	private static final boolean DEBUG = false;
	private static final String TAG = "LogUtil";

	private static final long DEF_FLUSH_INTERVAL_SEC = 60;
	/**
	 * Per instance, so each log type keeps the interval setMinFlushInterval gives it.
	 */
	private long mMinFlushInterval = DEF_FLUSH_INTERVAL_SEC*1000;
	/**
	 * 60*1000*1000 = 60,000,000 ms, about 16.7 hours; longer durations, like those below -1, are
	 * skipped as unusable.
	 */
	private static final int ABNORMAL_DURATION = 60*1000*1000;

	private Context mContext;
	private final String mType;
	private final String mLogFolder;
	private File mFile = null;
	private FileWriter mFileWriter = null;
	private BufferedWriter mBufferedWriter = null;
	private Calendar mStartTime;
	private long mLastFlushTime;
	/**
	 * This field sets each file's period: DAY_OF_YEAR gives daily files and any other value gives
	 * monthly names.
	 */
	private int mField;

	
	private static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'GMT'Z";
	private static final String TIMEZONE_PREFIX = "GMT";
	private JSONObject dataReadyToSend;

	public LogUtil(Context context, String type, String logFolder, int calendarField) {
		mContext = context;
		mType = type;
		mLogFolder = logFolder;
		mField = calendarField;
		createFile();
		// Computed once here, so getActiveTime(false) returns at once without reading the files.
		dataReadyToSend = getActiveTime();
	}

	public synchronized boolean log(String log) {
		return log(null, log);
	}

	public synchronized boolean log(Calendar ts, String log) {
		boolean ret = true;
		
		try {
			// dateEqual compares only the one field, so a daily file rotates when DAY_OF_YEAR
			// changes, for example from 45 to 46; a missing or unwritable file is also reopened.
			if (!dateEqual(mStartTime, Calendar.getInstance(), mField) || mFile == null || !mFile.canWrite()) {
				closeFile();
				createFile();
			}
			// A new formatter is made on each call; the pattern writes local time plus "GMT" and
			// an offset such as +0800, which getTimezoneOffset later parses back.
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN);
			if (ts == null) {
				ts = Calendar.getInstance();
			}
			Logd("log: " + sdf.format(ts.getTime()) + " " + log);
			mBufferedWriter.write(sdf.format(ts.getTime()) + " " + log + "\n");
		} catch (Exception e) {
			ret = false;
			e.printStackTrace();
		}
		return ret;
	}

	public synchronized void flush() {
		try {
			// createFile resets mLastFlushTime to 0, so the first flush after opening a file
			// always writes. Later flushes wait for the interval, for example 300,000 ms for 5
			// minutes.
			if (Calendar.getInstance().getTimeInMillis() > mLastFlushTime + mMinFlushInterval) {
				mBufferedWriter.flush();
				mLastFlushTime = Calendar.getInstance().getTimeInMillis();
				Logd("flush log file");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean createFile() {
		boolean ret = false;

		try {
			mStartTime = Calendar.getInstance();
			mLastFlushTime = 0;
			String fileName;
			if (mField == Calendar.DAY_OF_YEAR) {
				fileName = String.format(Locale.getDefault(), mType + "_%1$tY-%1$tm-%1$td", mStartTime);
			} else {
				fileName = String.format(Locale.getDefault(), mType + "_%1$tY-%1$tm", mStartTime);
			}

			File folder = new File(getLogFolder());
			if (!folder.exists())
				folder.mkdir();
			mFile = new File(getLogFolder() + fileName);
			if (!mFile.exists()) {
				Logd("create new log file: " + getLogFolder() + fileName);
			} else {
				Logd("open existed log file: " + getLogFolder() + fileName);
			}

			// The file opens in append mode, so reopening an existing period file continues it
			// instead of truncating it.
			mFileWriter = new FileWriter(mFile, true);
			mBufferedWriter = new BufferedWriter(mFileWriter);

			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}


	public JSONObject getActiveTime(boolean refresh) {
		if (refresh)
			dataReadyToSend = getActiveTime();
		return dataReadyToSend;
	}

	public void clearSatisticsData(boolean clearAllLogs) {
		deleteLogFiles(clearAllLogs);
		dataReadyToSend = new JSONObject();
	}

	/**
	 * Only the dates parsed from the names are compared, so among files of one period the first
	 * one found is kept. Returns null for an empty folder or on any error.
	 */
	public File getOldestFile() {
		File oldestFile = null;
		try {
			for (File file : new File(getLogFolder()).listFiles()) {
				if (file.isFile() && file.getName().startsWith(mType)) {
					if (oldestFile == null) {
						oldestFile = file;
					} else {
						if (getFileDate(file).before(getFileDate(oldestFile)) ) {
							oldestFile = file;
						}
					}
				}
			}
		} catch (Exception e) {
			oldestFile = null;
			e.printStackTrace();
		}
		return oldestFile;
	}

	private boolean deleteLogFiles(boolean clearAllLogs) {
		boolean ret = true;
		if (LogFiles.IADEACARE_LOG.equals(mType))
			return true; // log message only keeps current, don't delete
		try {
			for (File file : new File(getLogFolder()).listFiles()) {
				if (file.isFile() && file.getName().startsWith(mType)) {
					Logd("deleteOldLogFiles: file: " + file.getName());
					// With clearAllLogs false, the current period's file survives, which leaves
					// the active writer's file in place.
					if (clearAllLogs || !dateEqual(getFileDate(file), Calendar.getInstance(), mField)) {
						boolean deleted = file.delete();
						ret &= deleted;
						Logd(file.getName() + " delete: " + deleted);
					}
				}
			}
		} catch (Exception e) {
			ret = false;
			e.printStackTrace();
		}
		return ret;
	}

	private JSONObject getActiveTime() {
		if (LogFiles.IADEACARE_LOG.equals(mType))
			return new JSONObject(); // log message can't get activeTime
		try {
			JSONObject json = new JSONObject();
			for (File file : new File(getLogFolder()).listFiles()) {
				if (file.isFile() && file.getName().startsWith(mType)) {
					Logd("getActiveTime: file: " + file.getName());
					// The current period's file is left out because it is still being written.
					// Each other file is keyed by the text after its first underscore.
					if (!dateEqual(getFileDate(file), Calendar.getInstance(), mField)) { // filter current file
						json.put(file.getName().split("_")[1], getActiveTimeFromFile(file));
					}
				}
			}
			return json;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new JSONObject();
	}

	private JSONObject getActiveTimeFromFile(File file) {
		final int hours = 24;
		long[] activeMs = new long[hours];
		// For each hour, [0] counts status 1 (success) and [1] counts status -1 (fail).
		int[][] heartbeat = new int[hours][2];
		BufferedReader br = null;
		try {
			// If this is the file being written, its buffered lines are pushed out first so that
			// the reader sees them.
			if (file.getCanonicalPath().equals(mFile.getCanonicalPath()) && mBufferedWriter != null) {
				mBufferedWriter.flush();
			}
			br = new BufferedReader(new FileReader(file));
			String line;
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN);
			Date time;
			Calendar fileDate = getFileDate(file);
			long duration;
			boolean newDevice = false;
			String[] fields;
			int h, m, s, ms;
			int timezoneOffset = 0;
			String ts = "";
			Calendar datetime = Calendar.getInstance();
			while ((line = br.readLine()) != null) {
				fields = line.split("\\s+");
				// A line with fewer than two whitespace-separated fields, or with a timestamp that
				// does not parse, throws, and the whole file then yields null.
				time = sdf.parse(fields[0]);
				duration = Long.parseLong(fields[1]);
				ts = fields[0];
				if (duration > ABNORMAL_DURATION || duration < -1)
					continue;
				// A duration of -1 only sets newDevice; it adds no time and no heartbeat.
				if (duration == -1) {
					Logd("new device on: " + fields[0]);
					newDevice = true;
					continue;
				}

				datetime.setTime(time);
				h = datetime.get(Calendar.HOUR_OF_DAY);
				m = datetime.get(Calendar.MINUTE);
				s = datetime.get(Calendar.SECOND);
				ms = datetime.get(Calendar.MILLISECOND);
				// This is the milliseconds since the start of the entry's hour. Example: an entry
				// at 10:20:00.000 gives 1,200,000. A duration of 1,800,000 is not below that, so
				// hour 10 gets 1,200,000 and hour 9 gets the remaining 600,000.
				final long fixTime = (m * 60 + s) * 1000 + ms;
				if (duration < fixTime) {
					activeMs[h] += duration;
				} else {
					// An entry dated outside the file's period (its day, or its month for a monthly
					// file) adds nothing to hour h.
					if (datetime.get(mField) == fileDate.get(mField)) {
						activeMs[h] += fixTime;
					}
					// The remainder fills the hours before h, at most an hour each; the part before
					// midnight is dropped.
					long rest = duration - fixTime;
					for (int i = h - 1; i >= 0 && rest > 0; i--, rest -= DateUtils.HOUR_IN_MILLIS) {
						activeMs[i] += Math.min(rest, DateUtils.HOUR_IN_MILLIS);
					}
				}

				// The heartbeat counts in the hour of the timestamp, even when the duration
				// reaches back into earlier hours.
				if (fields.length >= 3) {
					final int status = Integer.parseInt(fields[2]);
					if (status == 1)
						heartbeat[h][0]++;
					else if (status == -1)
						heartbeat[h][1]++;
				}
			}
			JSONObject activeTime = new JSONObject();
			for (int i = 0; i < hours; i++) {
				activeTime.put(i + "H", activeMs[i]);
			}

			// Only the last line's timestamp is used, even if that line was skipped. An empty file
			// leaves ts empty and the offset at -1, which is put as null, so the key is left out.
			timezoneOffset = getTimezoneOffset(ts);

			JSONObject jFile = new JSONObject();
			jFile.put("newDevice", newDevice);
			jFile.put("deviceTimezoneOffset", timezoneOffset == -1 ? null : timezoneOffset);
			jFile.put("activeTime", activeTime);
			if (LogFiles.CONNECTEDTIME_LOG.equals(mType)) {
				JSONObject hb = new JSONObject();
				for (int i = 0; i < hours; i++) {
					JSONObject hbh = new JSONObject();
					hbh.put("success", heartbeat[i][0]);
					hbh.put("fail", heartbeat[i][1]);
					hb.put(i + "H", hbh);
				}
				jFile.put("heartbeat", hb);
			}
			return jFile;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Example: "...GMT+0800" gives (8*60+0)*60*1000 = 28,800,000, and "-0530" gives -19,800,000.
	 * Returns -1 when "GMT" is absent or at index 0, or on a parse error.
	 */
	private int getTimezoneOffset(String datetime) {
		int timezoneOffset = -1;
		try {
			int index = datetime.indexOf(TIMEZONE_PREFIX);
			if (index > 0) {
				datetime = datetime.substring(index + TIMEZONE_PREFIX.length());
				int sign = datetime.startsWith("+") ? 1 : -1;
				timezoneOffset =
					(Integer.parseInt(datetime.substring(1 , 3)) * 60 +
					 Integer.parseInt(datetime.substring(3, 5))) * 60 * 1000 * sign;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return timezoneOffset;
	}

	/**
	 * Parses the text after the first underscore with the pattern that matches mField. Returns
	 * null if the name has no underscore or the text does not parse.
	 */
	private Calendar getFileDate(File file) {
		try {
			String datePart = file.getName().split("_")[1];
			SimpleDateFormat sdf;
			if (mField == Calendar.DAY_OF_YEAR) {
				sdf = new SimpleDateFormat("yyyy-MM-dd");
			} else {
				sdf = new SimpleDateFormat("yyyy-MM");
			}
			Date time = sdf.parse(datePart);
			Calendar date = Calendar.getInstance();
			date.setTime(time);
			return date;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Closing the BufferedWriter first writes out any lines still buffered.
	 */
	public boolean closeFile() {
		boolean ret = true;
		try {
			mBufferedWriter.close();
			mFileWriter.close();
			mFileWriter = null;
			Logd("close log file");
		} catch (Exception e) {
			ret = false;
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * A null calendar, such as one from getFileDate, throws inside and yields false, which counts
	 * as a different period.
	 */
	private boolean dateEqual(Calendar last, Calendar now, int field) {
		boolean ret = false;
		try {
			ret = last.get(field) == now.get(field);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public String getLogFolder() {
		try {
			return mContext.getApplicationContext().getExternalFilesDir(null) + "/" + mLogFolder + "/";
		} catch (Exception e) {
			Loge("getLogFilename failed, " + e);
		}
		return null;
	}

	/**
	 * Takes seconds and stores milliseconds: 300 becomes 300,000.
	 */
	public void setMinFlushInterval(int sec) {
		mMinFlushInterval = sec * 1000;
	}
	
	private void Loge(String msg) {
		Log.e(TAG, mType + ": " + msg);

	}

	private void Logd(String msg) {
		if (DEBUG) {
			Log.d(TAG, msg);
		}
	}

	private void Logi(String msg) {
		if (DEBUG) {
			Log.i(TAG, msg);
		}
	}
}

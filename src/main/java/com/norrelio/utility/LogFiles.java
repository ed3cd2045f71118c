/*
 * Keeps one lazily created LogUtil per LogType in static fields and routes every static call to
 * it. TYPE_MSG writes monthly files under the "log" folder and flushes at most every 30 s.
 * TYPE_UPTIME and TYPE_CONNTIME write daily files into the shared "sat" folder, told apart by
 * their file-name prefix, and flush at most every 5 min. Only the first call per type after
 * start-up or release uses the Context to build the instance. The statistics calls merge the two
 * "sat" logs into one JSON report, and release closes the writers so that the next call reopens
 * them.
 */
package com.norrelio.utility;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogFiles {
	private static final boolean DEBUG = false;
	private static final String TAG = "LogUtil";
	public static final String IADEACARE_LOG = "NorreLioCare";
	public static final String UPTIME_LOG = "upTime";
	public static final String CONNECTEDTIME_LOG = "connectedTime";

	/**
	 * 1024*1024*8 = 8,388,608 bytes, the limit checkLogsSize uses when it is given zero or less.
	 */
	public static final int LOG_FILE_SIZE_THRESHOLD = 1024*1024*8;
	

	public enum LogType {
		TYPE_MSG,
		TYPE_UPTIME,
		TYPE_CONNTIME,
	}

	/**
	 * These three fields are read and written only inside the synchronized getInstance and
	 * release, so two threads cannot build two writers for the same type.
	 */
	private static LogUtil mLogMsg;
	private static LogUtil mLogUptime;
	private static LogUtil mLogConnectedTime;
	
	private static synchronized LogUtil getInstance(Context context, LogType type) {
		switch (type) {
		case TYPE_MSG:
			if (mLogMsg == null) {
				mLogMsg = new LogUtil(context, IADEACARE_LOG, "log", Calendar.MONTH);
				// The argument is in seconds.
				mLogMsg.setMinFlushInterval(30); // 30sec/flush
			}
			return mLogMsg;
		case TYPE_UPTIME:
			if (mLogUptime == null) {
				mLogUptime = new LogUtil(context, UPTIME_LOG, "sat", Calendar.DAY_OF_YEAR);
				mLogUptime.setMinFlushInterval(300); // 5min/flush
			}
			return mLogUptime;
		case TYPE_CONNTIME:
			if (mLogConnectedTime == null) {
				mLogConnectedTime = new LogUtil(context, CONNECTEDTIME_LOG, "sat", Calendar.DAY_OF_YEAR);
				mLogConnectedTime.setMinFlushInterval(300); // 5min/flush
			}
			return mLogConnectedTime;
		default:
			break;
		}
		return null;
	}

	/**
	 * A null timestamp makes LogUtil stamp the entry with the current time.
	 */
	public static boolean log(Context context, String log, LogType type) {
		return log(context, null, log, type);
	}

	public static boolean log(Context context, Calendar ts, String log, LogType type) {
		try {
			// Any exception, including one from building the instance, is printed and reported as
			// false rather than thrown.
			return getInstance(context, type).log(ts, log);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Each log writes only if its own minimum interval has passed since its last flush, so calling
	 * this often costs little.
	 */
	public static void flush(Context context) {
		flush(context, LogType.TYPE_MSG);
		flush(context, LogType.TYPE_UPTIME);
		flush(context, LogType.TYPE_CONNTIME);
	}

	public static void flush(Context context, LogType type) {
		LogUtil log = getInstance(context, type);
		if (log != null) {
			try {
				log.flush();
			} catch (Exception e) {}
		}
	}

	/**
	 * The value lasts only until release drops the instance; a rebuilt one starts again at 30 or
	 * 300 seconds.
	 */
	public static void setMinFlushInterval(Context context, LogType type, int sec) {
		LogUtil log = getInstance(context, type);
		if (log != null) {
			try {
				log.setMinFlushInterval(sec);
			} catch (Exception e) {}
		}
	}

	/**
	 * Builds {"uptimeData": {"upTime", "connectedTime", "metaData"}} from the cached per-period
	 * statistics, re-reading the files first when refresh is true. An empty per-type object is
	 * left out. If both are empty, the result is an empty object with no metadata.
	 */
	public static JSONObject getSatisticsData(Context context, boolean refresh) {
		JSONObject upTime = getSatisticsData(context, LogType.TYPE_UPTIME, refresh);
		JSONObject conn = getSatisticsData(context, LogType.TYPE_CONNTIME, refresh);
		try {
			JSONObject json = new JSONObject();
			if (upTime != null) {
				if (upTime.length() > 0)
					json.put("upTime", upTime);
			}
			if (conn != null) {
				if (conn.length() > 0)
					json.put("connectedTime", conn);
			}

			if (json.length() > 0) {
				JSONObject metaData = new JSONObject();
				// The device clock in epoch milliseconds at the moment the report is built.
				metaData.put("deviceCurrentTimestamp", Calendar.getInstance().getTimeInMillis());
				JSONArray dataSet = new JSONArray();
				dataSet.put("upTime");
				dataSet.put("connectedTime");
				metaData.put("dataSet", dataSet);

				json.put("metaData", metaData);
			}
			JSONObject res = new JSONObject();
			if (json.length() > 0)
				res.put("uptimeData", json);
			return res;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return new JSONObject();
	}

	public static JSONObject getSatisticsData(Context context, LogType type, boolean refresh) {
		LogUtil log = getInstance(context, type);
		if (log != null) {
			try {
				return log.getActiveTime(refresh);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * With clearAllLogs false, only files from earlier days are deleted; the cached statistics are
	 * emptied either way.
	 */
	public static void clearSatisticsData(Context context, boolean clearAllLogs) {
		clearSatisticsData(context, LogType.TYPE_UPTIME, clearAllLogs);
		clearSatisticsData(context, LogType.TYPE_CONNTIME, clearAllLogs);
	}

	public static void clearSatisticsData(Context context, LogType type, boolean clearAllLogs) {
		LogUtil log = getInstance(context, type);
		if (log != null) {
			try {
				log.clearSatisticsData(clearAllLogs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static String getLogFolder(Context context, LogType type) {
		LogUtil log = getInstance(context, type);
		if (log != null) {
			try {
				return log.getLogFolder();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Deletes the oldest NorreLioCare files one at a time until the log folder is smaller than
	 * maxLogSize, or until no such file is left. A limit of zero or less means 8 MiB. Always
	 * returns true.
	 */
	public static boolean checkLogsSize(Context context, long maxLogSize) {
		File file;
		long size;
		maxLogSize = maxLogSize <= 0 ? LOG_FILE_SIZE_THRESHOLD : maxLogSize;
		// Only the message log's folder is measured and trimmed; the statistics files live in the
		// "sat" folder.
		LogUtil log = getInstance(context, LogType.TYPE_MSG);
		if (log != null) {
			try {
				do {
					size = FileUtil.folderSize(new File(log.getLogFolder()));
					Logd("logs size: " + size + ", maxLogSize: " + maxLogSize);
					// The comparison is strict, so a folder exactly at the limit still loses a
					// file. Example: a limit of 0 becomes 8,388,608, so a 9,000,000-byte folder
					// loses its oldest month file and is measured again.
					if (maxLogSize > size)
						break;
					file = log.getOldestFile();
					if (file != null) {
						boolean ret = file.delete();
						Logd("checkLogsSize: " + file.getCanonicalPath() + " deleted, ret = " + ret);
					}
				} while (file != null);
				Logd("checkLogsSize finished");
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * After release, the cached statistics and flush intervals are gone; the next call for a type
	 * rebuilds its state from the files on disk.
	 */
	public synchronized static void release() {
		release(LogType.TYPE_MSG);
		release(LogType.TYPE_UPTIME);
		release(LogType.TYPE_CONNTIME);
	}

	public synchronized static void release(LogType type) {
		switch (type) {
		case TYPE_MSG:
			if (mLogMsg != null) {
				mLogMsg.closeFile();
				mLogMsg = null;
			}
			break;
		case TYPE_UPTIME:
			if (mLogUptime != null) {
				mLogUptime.closeFile();
				mLogUptime = null;
			}
			break;
		case TYPE_CONNTIME:
			if (mLogConnectedTime != null) {
				mLogConnectedTime.closeFile();
				mLogConnectedTime = null;
			}
			break;
		default:
			break;
		}
	}

	// +++++ log util +++++
	private static void Loge(String msg) {
		Log.e(TAG, msg);
	}

	private static void Logd(String msg) {
		if (DEBUG) {
			Log.d(TAG, msg);
		}
	}

	private static void Logi(String msg) {
		if (DEBUG) {
			Log.i(TAG, msg);
		}
	}
	// ----- log util -----
}

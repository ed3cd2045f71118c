/*
 * Checks LogFiles. Messages are buffered and reach the monthly file only on flush, and a minimum
 * flush interval is kept for each log type separately. Uptime and connection files from past days
 * are summed into hourly statistics and then cleared, and checkLogsSize removes the oldest message
 * logs first. LogFiles keeps state between calls, so release runs after each test.
 */
package com.norrelio.utility;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norrelio.utility.LogFiles.LogType;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogFilesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void release() {
        LogFiles.release();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), UTF_8);
    }

    private static void write(String path, String text) throws Exception {
        Files.write(new File(path).toPath(), text.getBytes(UTF_8));
    }

    private File messageLog() {
        // Named by year and month, e.g. NorreLioCare_2020-02, the same form as the files written
        // in checkLogsSize.
        return new File(LogFiles.getLogFolder(ctx, LogType.TYPE_MSG),
                String.format("NorreLioCare_%1$tY-%1$tm", Calendar.getInstance()));
    }

    @Test
    public void messageIsWrittenWithTimestampOnFlush() throws Exception {
        assertTrue(LogFiles.log(ctx, "onReceive, action boot", LogType.TYPE_MSG));
        LogFiles.flush(ctx, LogType.TYPE_MSG);

        // Each line is a millisecond timestamp with its GMT offset, a space, the message and a
        // newline.
        assertTrue(read(messageLog()).matches(
                "\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}GMT[+-]\\d{4} onReceive, action boot\n"));
    }

    @Test
    public void flushIntervalIsKeptPerLogType() throws Exception {
        LogFiles.log(ctx, "first", LogType.TYPE_MSG);
        LogFiles.flush(ctx, LogType.TYPE_MSG);
        LogFiles.log(ctx, "second", LogType.TYPE_MSG);
        LogFiles.flush(ctx, LogType.TYPE_MSG); // within 30 s of the last flush: stays buffered
        assertFalse(read(messageLog()).contains("second"));

        // The interval changes for messages only.
        LogFiles.setMinFlushInterval(ctx, LogType.TYPE_MSG, 0);
        LogFiles.log(ctx, "0", LogType.TYPE_UPTIME); // builds the uptime log with its 300 s
        // Lets time pass so the zero interval has surely elapsed.
        Thread.sleep(5);
        LogFiles.flush(ctx, LogType.TYPE_MSG);
        assertTrue(read(messageLog()).contains("second"));
    }

    @Test
    public void statisticsOfPastDaysAreReportedThenCleared() throws Exception {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -2);
        day.set(Calendar.HOUR_OF_DAY, 10);
        day.set(Calendar.MINUTE, 5);
        day.set(Calendar.SECOND, 0);
        // Two days back at 10:05:00.000, so every record falls in one past day.
        day.set(Calendar.MILLISECOND, 0);
        String date = String.format("%1$tY-%1$tm-%1$td", day);
        String ts = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'GMT'Z").format(day.getTime());
        String folder = LogFiles.getLogFolder(ctx, LogType.TYPE_UPTIME);
        // Of three uptime records only 600000 counts, as the sum below shows. Counted back from
        // 10:05, its 600000 ms split into 300000 in hour 10 (10:00 to 10:05) and 300000 in hour 9
        // (9:55 to 10:00).
        write(folder + "upTime_" + date, ts + " -1\n" + ts + " 600000\n" + ts + " 99999999\n");
        // Each record has a duration and a heartbeat result: both 59000 ms land in hour 10 for
        // 118000, and 1 and -1 count as one success and one fail.
        write(folder + "connectedTime_" + date, ts + " 59000 1\n" + ts + " 59000 -1\n");
        LogFiles.log(ctx, "50000", LogType.TYPE_UPTIME); // today's file is left out

        JSONObject data = LogFiles.getSatisticsData(ctx, true).getJSONObject("uptimeData");
        JSONObject up = data.getJSONObject("upTime");
        // Only the past day appears in the report.
        assertEquals(1, up.length());
        JSONObject upDay = up.getJSONObject(date);
        assertTrue(upDay.getBoolean("newDevice"));
        // The offset is the zone's offset at that day's time, in milliseconds.
        assertEquals(TimeZone.getDefault().getOffset(day.getTimeInMillis()), upDay.getInt("deviceTimezoneOffset"));
        JSONObject active = upDay.getJSONObject("activeTime");
        assertEquals(300000, active.getLong("10H"));
        assertEquals(300000, active.getLong("9H"));
        assertEquals(600000, sum(active));
        JSONObject conn = data.getJSONObject("connectedTime").getJSONObject(date);
        assertEquals(118000, conn.getJSONObject("activeTime").getLong("10H"));
        assertEquals("{\"success\":1,\"fail\":1}", conn.getJSONObject("heartbeat").getJSONObject("10H").toString());
        assertEquals("[\"upTime\",\"connectedTime\"]", data.getJSONObject("metaData").getJSONArray("dataSet").toString());

        LogFiles.clearSatisticsData(ctx, false);
        assertFalse(new File(folder + "upTime_" + date).exists());
        assertFalse(new File(folder + "connectedTime_" + date).exists());
        // Clearing removes both day files, after which the report is empty.
        assertEquals(0, LogFiles.getSatisticsData(ctx, true).length());
    }

    /**
     * Fails the test if any of the 24 keys 0H to 23H is missing.
     */
    private static long sum(JSONObject hours) throws Exception {
        long total = 0;
        for (int h = 0; h < 24; h++)
            total += hours.getLong(h + "H");
        return total;
    }

    @Test
    public void checkLogsSizeDeletesOldestMessageLogsFirst() throws Exception {
        String folder = LogFiles.getLogFolder(ctx, LogType.TYPE_MSG);
        // Two such files make 20000 bytes in all.
        String kb = "x".repeat(10000);
        write(folder + "NorreLioCare_2020-02", kb);
        write(folder + "NorreLioCare_2019-12", kb);

        // The 20000 bytes exceed the 15000 limit; removing the older month, 2019-12, brings the
        // total to 10000 and the newer file stays.
        assertTrue(LogFiles.checkLogsSize(ctx, 15000));
        assertFalse(new File(folder + "NorreLioCare_2019-12").exists());
        assertTrue(new File(folder + "NorreLioCare_2020-02").exists());
    }
}

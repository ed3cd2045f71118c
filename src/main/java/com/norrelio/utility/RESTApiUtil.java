package com.norrelio.utility;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class RESTApiUtil {
    private static final String TAG = "RESTApiUtil";
    private static final boolean DEBUG = false;

    /**
     * When non-null, sent as a player ID header on each request; m_apiVer picks the header name.
     */
    private String m_playerId = null;
    private String m_protocol;
    private int m_port;
    private String m_host;

    /**
     * Body bytes sent since the last resetFlowInfo; headers are not counted.
     */
    private long byteTx = 0;
    /**
     * Adds the character length of each decoded response text, not raw bytes off the wire.
     */
    private long byteRx = 0;
    private int  reqCount = 0;
    /**
     * Local time of the last resetFlowInfo, as year-month-day hour:minute:second.
     */
    private String flowSince = "";

    /**
     * Used as both the connect and the read timeout, in milliseconds; DEF_TIMEOUT can be
     * referenced before its declaration because it is a compile-time constant.
     */
    private int m_timeout = DEF_TIMEOUT; // 1 min
    private final static int DEF_TIMEOUT = 60000;
    /**
     * Failures in a row: it grows on each non-2xx reply or exception and drops to 0 on any 2xx
     * reply.
     */
    private int m_retryCount = 0;
    /**
     * The shorter constructors pass 0 here, which selects the older player ID header name.
     */
    private final int m_apiVer;

    /**
     * All shorter constructors delegate to the six-argument one, filling in DEF_TIMEOUT, a null
     * player ID and apiVer 0 as needed.
     */
    public RESTApiUtil(String protocol, String host, int tcp_port) {
        this(protocol, host, tcp_port, DEF_TIMEOUT, null, 0);
    }

    public RESTApiUtil(String protocol, String host, int tcp_port, int timeout) {
        this(protocol, host, tcp_port, timeout, null, 0);
    }

    public RESTApiUtil(String protocol, String host, int tcp_port, String id) {
        this(protocol, host, tcp_port, DEF_TIMEOUT, id, 0);
    }

    public RESTApiUtil(String protocol, String host, int tcp_port, String id, int apiVer) {
        this(protocol, host, tcp_port, DEF_TIMEOUT, id, apiVer);
    }

    /**
     * Bad input falls back to defaults: a null protocol gives "http", a null host gives
     * "localhost", and a port outside 1..65535 gives 8080 (0 or 70000 both become 8080). The
     * timeout is stored unchecked.
     */
    public RESTApiUtil(String protocol, String host, int tcp_port, int timeout, String id, int apiVer) {
        m_protocol = (protocol == null) ? "http" : protocol;
        m_host = (host == null) ? "localhost" : host;
        m_port = ((tcp_port <= 0) || (tcp_port >= 65536)) ? 8080 : tcp_port;
        resetFlowInfo();
        m_timeout = timeout;
        m_playerId = id;
        m_apiVer = apiVer;
        // Installs the default HTTPS socket factory, which is a static setting and so affects
        // every HttpsURLConnection the process opens afterwards.
        init();
        Logi("RESTApiUtil: " + m_protocol + "://" + m_host + ":" + m_port);
    }

    /**
     * Reports the endpoint settings but leaves out the timeout and player ID; a failed put is
     * ignored, so the object may be partial.
     */
    public JSONObject getConfig() {
        JSONObject cfg = new JSONObject();
        try {
            cfg.put("host",     m_host);
            cfg.put("protocol", m_protocol);
            cfg.put("port",     m_port);
            cfg.put("ApiVer",   m_apiVer);
        } catch (Exception ex) {
        }
        return cfg;
    }

    private void init() {
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory());
        } catch (Exception e) {
            Loge("RESTApiUtil init failed, " + e);
            e.printStackTrace();
        }
    }

    /**
     * A null body becomes empty; the string is encoded with the platform default charset and sent
     * as JSON.
     */
    public String RESTCall(String apiUrl, String method, String authToken, String postData) {
        if (postData == null)
            postData = "";
        return RESTCall(apiUrl, method, authToken, postData.getBytes(), "application/json;charset=UTF-8");
    }

    public String RESTCall(String apiUrl, String method, String authToken, byte[] postData, String contentType) {
        return RESTCall(apiUrl, method, authToken, postData, contentType, null);
    }

    public String RESTCall(String apiUrl, String method, String authToken, String postData, JSONObject hdr) {
        if (postData == null)
            postData = "";
        return RESTCall(apiUrl, method, authToken, postData.getBytes(), "application/json;charset=UTF-8", hdr);
    }

    /**
     * postData must be non-null: its length is read before the try block, so a null throws to the
     * caller instead of yielding the -1 result.
     */
    public String RESTCall(String apiUrl, String method, String authToken, byte[] postData, String contentType, JSONObject hdr) {
        long startTime = System.currentTimeMillis();
        Logd("apiURL = " + apiUrl);
        Logd("method = " + method + ", authorization = " + (authToken == null ? "null" : "***"));
        // Logs at most the first 1024 characters of the body; the text is still built when DEBUG
        // is false.
        if (postData.length < 1024)
            Logd("post data = " + new String(postData));
        else
            Logd("post data = " + new String(postData).substring(0, 1024));

        // The URL constructor needs the path's leading slash.
        if (!apiUrl.startsWith("/"))
            apiUrl = "/" + apiUrl;

        try {
            // The factory is installed again on every call, so a change to the process-wide
            // default between calls is replaced here.
            HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory());
            URL url = new URL(m_protocol, m_host, m_port, apiUrl);

            // bypass use proxy setting when use localhost
            HttpURLConnection conn;
            // Only these exact strings skip the proxy; any other host, including "LOCALHOST", uses
            // the system proxy selection.
            if (m_host.equals("localhost") || m_host.equals("127.0.0.1"))
                conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            else
                conn = (HttpURLConnection) url.openConnection();

            conn.setInstanceFollowRedirects(true);
            conn.setDoInput(true);
            // HttpURLConnection rejects PATCH as a request method, so it is sent as POST with an
            // override header; the match is case-sensitive.
            if (method.equals("PATCH")) {
                conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
                method = "POST";
            }
            conn.setRequestMethod(method);
            conn.setConnectTimeout(m_timeout);
            conn.setReadTimeout(m_timeout);

            if (authToken != null)
                conn.setRequestProperty("Authorization", "Bearer " + authToken);
            if (m_playerId != null) {
                // An apiVer of 1 or higher sends the player ID as NorreLioCare-Player-ID; lower
                // values use icare-player-id.
                if (m_apiVer >= 1)
                    conn.setRequestProperty("NorreLioCare-Player-ID", m_playerId);
                else
                    conn.setRequestProperty("icare-player-id", m_playerId);
            }
            // Extra headers are set after the auth and player headers, so a key with the same name
            // replaces them. If any key fails, the rest are skipped, but the ones already set
            // stay.
            if (hdr != null) {
                try {
                    Iterator<String> itr = hdr.keys();
                    while (itr.hasNext()) {
                        String key = itr.next();
                        String value = hdr.getString(key);
                        conn.setRequestProperty(key, value);
                        Logd("set http extra header: " + key + " = " + value);
                    }
                } catch (Exception ignored) {
                }
            }

            // GET and DELETE, matched in any case, send no body and leave byteTx unchanged; every
            // other method, including a PATCH turned into POST, writes postData.
            if (method.toUpperCase().equals("GET") || method.toUpperCase().equals("DELETE")) {
                conn.setDoOutput(false);
            }
            else {
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type", contentType);
                conn.setRequestProperty("Content-Length", String.valueOf(postData.length));
                // Opening the output stream starts the connection, so every header must already be
                // set by this point.
                DataOutputStream output = new DataOutputStream(conn.getOutputStream());
                output.write(postData);
                output.flush();
                output.close();
                byteTx += postData.length;
            }

            String response = "";
            InputStream is;
            // Codes below 400 are read from the input stream; 4xx and 5xx bodies come from the
            // error stream, which can be null when the server sent none.
            if (conn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST)
                is = conn.getInputStream();
            else
                is = conn.getErrorStream();
            if (is != null) {
                // Read the response
                BufferedReader input = new BufferedReader(new InputStreamReader(is,"UTF-8"));
                String strLine = null;
                // readLine drops line terminators, so lines are joined with no separator: "a\nb"
                // becomes "ab".
                while (((strLine = input.readLine()) != null)) {
                    strLine = strLine.replace('\n', '\0');
                    response += strLine;
                }
                input.close();
                is.close();
            }

            // The response code was already fetched above and is cached, so this second call does
            // not go back to the server.
            int retCode = conn.getResponseCode();
            conn.disconnect();
            // A 200 reply with body {"ok":1} that took 35 ms gives
            // {"httpcode":200,"httpRead":"{\"ok\":1}","time":35}.
            JSONObject retDat = new JSONObject();
            long elapseTime = System.currentTimeMillis() - startTime;
            retDat.put("httpcode", retCode);
            retDat.put("httpRead", response);
            retDat.put("time", elapseTime);

            Logd("http return code: " + retCode + ", response time: " + elapseTime + " ms");
            Logd("http ret = " + response);

            byteRx += response.length();
            reqCount++;
            // Integer division by 100 groups codes by their first digit: 204/100 is 2 and resets
            // the count, while 304/100 is 3 and 404/100 is 4, and both of these add one.
            if ((retCode / 100) != 2)
                m_retryCount++;
            else
                m_retryCount = 0;

            Logd("byteRx= " + byteRx + ", byteTx = " + byteTx + ", request count = " + reqCount + ", retry count = " + m_retryCount);
            return retDat.toString();
        }
        catch (Exception e) {
            Loge("RESTCall exception: " + e.toString());
            m_retryCount++;
            return "{\"httpcode\":-1}";
        }
    }

    /**
     * Sends one file as a multipart/form-data POST and returns the same JSON shape as RESTCall.
     * The path gets a leading slash when it has none, and the player ID always goes under the NorreLioCare-Player-ID name.
     * Only the retry count is updated, not the traffic totals.
     */
    public String Upload(String apiUrl, String authToken, String formItemName, String uploadFileName, InputStream uploadFileStream, String contentType) {
        Logd("Upload with uri = " + apiUrl);
        String twoHyphens = "--";
        // The boundary comes from the current time in milliseconds, so it changes from call to
        // call.
        String boundary =  "*****" + Long.toString(System.currentTimeMillis()) + "*****";
        String lineEnd = "\r\n";
        long startTime = System.currentTimeMillis();

        if (!apiUrl.startsWith("/"))
            apiUrl = "/" + apiUrl;
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory());
            URL url = new URL(m_protocol, m_host, m_port, apiUrl);

            // bypass use proxy setting when use localhost
            HttpURLConnection conn;
            if (m_host.equals("localhost") || m_host.equals("127.0.0.1"))
                conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            else
                conn = (HttpURLConnection) url.openConnection();

            // No request method is set; enabling output makes HttpURLConnection send a POST.
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(m_timeout);
            conn.setReadTimeout(m_timeout);

            conn.setRequestProperty("Authorization", "Bearer " + authToken);
            conn.setRequestProperty("NorreLioCare-Player-ID", m_playerId);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            // Writes one part: the boundary line, the headers for the file part, and a blank line,
            // followed by the raw file bytes.
            DataOutputStream output = new DataOutputStream(conn.getOutputStream());
            output.writeBytes(twoHyphens + boundary + lineEnd);
            output.writeBytes("Content-Disposition: form-data; name=\"" + formItemName + "\"; filename=\"" + uploadFileName + "\"" + lineEnd);
            output.writeBytes("Content-Type: " + contentType + lineEnd);
            output.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
            output.writeBytes(lineEnd);

            // Copies the stream in blocks of up to 1 MB and stops when read returns -1 at end of
            // stream, or 0. The stream stays open; the caller owns it.
            int byteReadCount, bufferSize = 1024 * 1024;
            // read in chunks of at most 1MB, until the end of the stream
            byte[] buf = new byte[bufferSize];
            byteReadCount = uploadFileStream.read(buf, 0, bufferSize);
            while (byteReadCount > 0) {
                output.write(buf, 0, byteReadCount);
                byteReadCount = uploadFileStream.read(buf, 0, bufferSize);
            }

            // The closing delimiter is "--" + boundary + "--", written on its own line after the
            // data.
            output.writeBytes(lineEnd);
            output.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            output.flush();
            output.close();

            String response = "";
            InputStream is;
            if (conn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST)
                is = conn.getInputStream();
            else
                is = conn.getErrorStream();
            if (is != null) {
                // Read the response
                BufferedReader input = new BufferedReader(new InputStreamReader(is,"UTF-8"));
                String strLine = null;
                while (((strLine = input.readLine()) != null)) {
                    strLine = strLine.replace('\n', '\0');
                    response += strLine;
                }
                input.close();
                is.close();
            }

            int retCode = conn.getResponseCode();
            conn.disconnect();
            JSONObject retDat = new JSONObject();
            long elapseTime = System.currentTimeMillis() - startTime;
            retDat.put("httpcode", retCode);
            retDat.put("httpRead", response);
            retDat.put("time", elapseTime);

            Logd("http return code: " + retCode + ", upload time: " + elapseTime + " ms");
            Logd("http ret = " + response);

            // Same first-digit check as RESTCall; byteRx and reqCount stay as they were.
            if ((retCode / 100) != 2)
                m_retryCount++;
            else
                m_retryCount = 0;

            Logd("byteRx= " + byteRx + ", byteTx = " + byteTx + ", request count = " + reqCount + ", retry count = " + m_retryCount);
            return retDat.toString();
        }
        catch (Exception e) {
            Loge("RESTCall exception: " + e.toString());
            m_retryCount++;
            return "{\"httpcode\":-1}";
        }
    }

    /**
     * Works like the byte-array RESTCall, but the body is streamed from the file at postFileName.
     * It does not rewrite PATCH and takes no extra headers.
     */
    public String RESTCall(String apiUrl, String method, String authToken, String postFileName, String contentType) {
        long startTime = System.currentTimeMillis();
        Logd("apiURL = " + apiUrl);
        Logd("method = " + method + ", authorization = " + (authToken == null ? "null" : "***"));
        Logd("post filename = " + postFileName);

        if (!apiUrl.startsWith("/"))
            apiUrl = "/" + apiUrl;

        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory());
            URL url = new URL(m_protocol, m_host, m_port, apiUrl);

            // bypass use proxy setting when use localhost
            HttpURLConnection conn;
            if (m_host.equals("localhost") || m_host.equals("127.0.0.1"))
                conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            else
                conn = (HttpURLConnection) url.openConnection();

            conn.setInstanceFollowRedirects(true);
            conn.setDoInput(true);
            conn.setRequestMethod(method);
            conn.setConnectTimeout(m_timeout);
            conn.setReadTimeout(m_timeout);

            if (authToken != null)
                conn.setRequestProperty("Authorization", "Bearer " + authToken);
            if (m_playerId != null) {
                if (m_apiVer >= 1)
                    conn.setRequestProperty("NorreLioCare-Player-ID", m_playerId);
                else
                    conn.setRequestProperty("icare-player-id", m_playerId);
            }
            if (method.toUpperCase().equals("GET") || method.toUpperCase().equals("DELETE")) {
                conn.setDoOutput(false);
            }
            else {
                // A missing or unreadable file throws here, and the outer catch turns that into
                // the -1 result.
                File postFile = new File(postFileName);
                InputStream is = new FileInputStream(postFile);
                byte[] buf = new byte[4096];

                try {
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestProperty("Content-Type", contentType);
                    // Content-Length is taken from File.length(), so the file is expected not to
                    // change while it is being sent.
                    conn.setRequestProperty("Content-Length", String.valueOf(postFile.length()));
                    DataOutputStream output = new DataOutputStream(conn.getOutputStream());
                    int count;
                    while ((count = is.read(buf)) != -1)
                        output.write(buf, 0, count);
                    output.flush();
                    output.close();
                } finally {
                    // The file stream is closed even if writing to the connection fails.
                    is.close();
                }
                // Adds the file size on disk, not the number of bytes actually read.
                byteTx += postFile.length();
            }

            String response = "";
            InputStream is;
            if (conn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST)
                is = conn.getInputStream();
            else
                is = conn.getErrorStream();
            if (is != null) {
                // Read the response
                BufferedReader input = new BufferedReader(new InputStreamReader(is,"UTF-8"));
                String strLine = null;
                while (((strLine = input.readLine()) != null)) {
                    strLine = strLine.replace('\n', '\0');
                    response += strLine;
                }
                input.close();
                is.close();
            }

            int retCode = conn.getResponseCode();
            conn.disconnect();
            JSONObject retDat = new JSONObject();
            long elapseTime = System.currentTimeMillis() - startTime;
            retDat.put("httpcode", retCode);
            retDat.put("httpRead", response);
            retDat.put("time", elapseTime);

            Logd("http return code: " + retCode + ", response time: " + elapseTime + " ms");
            Logd("http ret = " + response);

            byteRx += response.length();
            reqCount++;
            if ((retCode / 100) != 2)
                m_retryCount++;
            else
                m_retryCount = 0;

            Logd("byteRx= " + byteRx + ", byteTx = " + byteTx + ", request count = " + reqCount + ", retry count = " + m_retryCount);
            return retDat.toString();
        }
        catch (Exception e) {
            Loge("RESTCall exception: " + e.toString());
            m_retryCount++;
            return "{\"httpcode\":-1}";
        }
    }

    /**
     * Returns null only if a put throws; the retry count is not included.
     */
    public JSONObject getFlowInfo() {
        try {
            JSONObject data = new JSONObject();
            data.put("TX", byteTx);
            data.put("RX", byteRx);
            data.put("request count", reqCount);
            data.put("since", flowSince);
            return data;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Also called from the constructor, so flowSince always has a value. Times use 24-hour format.
     * The retry count is left unchanged.
     */
    public void resetFlowInfo() {
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTimeZone(TimeZone.getDefault());
        flowSince = String.format(Locale.getDefault(), "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS", currentDate);
        byteTx = 0;
        byteRx = 0;
        reqCount = 0;
    }

    /**
     * Number of failed calls since the last 2xx reply or resetRetryCount.
     */
    public int getRetryCount() {
        return m_retryCount;
    }

    public void resetRetryCount() {
        m_retryCount = 0;
    }

    /**
     * Debug logs are written only when the DEBUG constant is true; info and error logs are always
     * written.
     */
    private void Logd(String s) {
        if (DEBUG)
            Log.d(TAG, s);
    }

    private void Logi(String s) {
        Log.i(TAG, s);
    }

    private void Loge(String s) {
        Log.e(TAG, s);
    }

}

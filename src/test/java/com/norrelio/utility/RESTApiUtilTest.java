/*
 * Runs RESTApiUtil against a local HTTP server that records each request it receives and answers
 * with a small JSON body. Each test makes calls, then checks both the recorded requests (method,
 * path, headers, body) and the JSON string that RESTCall or Upload returns, whose httpcode,
 * httpRead and time fields carry the status, the response text and a time. The server fills the
 * seen list, and the tests read it by index in the order they made their calls.
 */
package com.norrelio.utility;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RESTApiUtilTest {

    /** One request as the server saw it. */
    private static class Req {
        String method, path, body;
        Headers headers;
    }

    private final List<Req> seen = new ArrayList<>();
    private HttpServer server;
    private int port;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port and backlog 0 takes the system default; the
        // chosen port is read back after start.
        server = HttpServer.create(new InetSocketAddress(0), 0);
        server.createContext("/", ex -> {
            // The entry is added before the response is sent, so once a call has returned, its
            // request is already in seen.
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getPath();
            r.headers = ex.getRequestHeaders();
            r.body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            seen.add(r);
            // Any path ending in /missing gets 404 with an error body; every other path gets 200
            // with a token body, whose length the flow check compares against RX.
            boolean missing = r.path.endsWith("/missing");
            byte[] out = (missing ? "{\"error\":\"ACCESSVIOLATION\"}" : "{\"access_token\":\"tok\"}").getBytes(UTF_8);
            ex.sendResponseHeaders(missing ? 404 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        port = server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Stops at once without waiting for open exchanges; each test gets a new server on a new
        // port from startServer.
        server.stop(0);
    }

    @Test
    public void tokenRequestAsLocalRestApiSendsIt() {
        // The three-argument constructor takes scheme, host and port only; the token argument
        // below is null, and the test expects no Authorization header to be sent.
        RESTApiUtil api = new RESTApiUtil("http", "localhost", port);
        String body = "{ \"grant_type\":\"password\",\"username\":\"admin\", \"password\":\"\"}";
        JSONObject ret = JSONUtil.parseJSONString(api.RESTCall("v2/oauth2/token", "POST", null, body));

        assertEquals(200, JSONUtil.getJSONValueInt(ret, "httpcode"));
        JSONObject read = JSONUtil.parseJSONString(JSONUtil.getJSONValue(ret, "httpRead"));
        assertEquals("tok", JSONUtil.getJSONValue(read, "access_token"));
        assertEquals(true, ret.has("time"));
        Req r = seen.get(0);
        assertEquals("POST /v2/oauth2/token", r.method + " " + r.path);
        assertEquals(body, r.body);
        assertEquals("application/json;charset=UTF-8", r.headers.getFirst("Content-Type"));
        assertNull(r.headers.getFirst("Authorization"));
        JSONObject flow = api.getFlowInfo();
        // TX counts the request body; the body is ASCII, so its char length equals its byte
        // length. RX counts the response body the same way.
        assertEquals(body.length(), flow.optLong("TX"));
        assertEquals("{\"access_token\":\"tok\"}".length(), flow.optLong("RX"));
        assertEquals(1, flow.optInt("request count"));
    }

    @Test
    public void headersFollowTokenApiVersionAndMethod() throws Exception {
        // The same kind of path is given with and without a leading slash, and both must arrive
        // with a single slash. The fourth constructor argument, 1 or 0, chooses which player-id
        // header name is sent, as checked below.
        new RESTApiUtil("http", "localhost", port, "P1", 1).RESTCall("/v2/a", "GET", "T", null);
        new RESTApiUtil("http", "localhost", port, "P0", 0)
                .RESTCall("v2/b", "PATCH", null, "{}", new JSONObject().put("X-Extra", "e"));

        Req get = seen.get(0);
        // A GET with a null body arrives with an empty body, which leaves the trailing space in
        // the joined string.
        assertEquals("GET /v2/a ", get.method + " " + get.path + " " + get.body);
        assertEquals("Bearer T", get.headers.getFirst("Authorization"));
        assertEquals("P1", get.headers.getFirst("NorreLioCare-Player-ID"));
        Req patch = seen.get(1);
        // PATCH travels as POST and names the real method in X-HTTP-Method-Override; the entries
        // of the trailing JSONObject become extra headers.
        assertEquals("POST /v2/b {}", patch.method + " " + patch.path + " " + patch.body);
        assertEquals("PATCH", patch.headers.getFirst("X-HTTP-Method-Override"));
        // With 0, the lowercase header carries the id and the capitalised one is not sent.
        assertEquals("P0", patch.headers.getFirst("icare-player-id"));
        assertNull(patch.headers.getFirst("NorreLioCare-Player-ID"));
        assertEquals("e", patch.headers.getFirst("X-Extra"));
    }

    @Test
    public void fileAndUploadVariantsKeepThePathSlash() throws Exception {
        // The file is written to the Robolectric application's cache directory so the path
        // overload can read it from disk.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        Files.write(file.toPath(), "PNGDATA".getBytes(UTF_8));
        RESTApiUtil api = new RESTApiUtil("http", "localhost", port, "P", 1);

        // This RESTCall overload takes a file path and a content type, and sends the file's bytes
        // as the PUT body with that type.
        JSONObject put = new JSONObject(api.RESTCall("v2/file", "PUT", "T", file.getPath(), "image/png"));
        // Upload instead builds a multipart POST from the field name, file name, stream and type.
        JSONObject up = new JSONObject(api.Upload("v2/upload", "T", "file", "shot.png",
                new ByteArrayInputStream("PNGDATA".getBytes(UTF_8)), "image/png"));

        assertEquals(200, put.getInt("httpcode"));
        assertEquals(200, up.getInt("httpcode"));
        assertEquals("PUT /v2/file PNGDATA", seen.get(0).method + " " + seen.get(0).path + " " + seen.get(0).body);
        assertEquals("image/png", seen.get(0).headers.getFirst("Content-Type"));
        Req upload = seen.get(1);
        assertEquals("POST /v2/upload", upload.method + " " + upload.path);
        // The part headers end in a blank line, followed by the raw bytes and then the CRLF and
        // dashes that open the closing boundary.
        assertEquals(true, upload.body.contains("filename=\"shot.png\"\r\nContent-Type: image/png\r\n"
                + "Content-Transfer-Encoding: binary\r\n\r\nPNGDATA\r\n--"));
    }

    @Test
    public void uploadReadsTheWholeStreamWhateverAvailableSays() throws Exception {
        // available() answers 3 first, then 0 once the first part is read
        SequenceInputStream parts = new SequenceInputStream(new ByteArrayInputStream("PNG".getBytes(UTF_8)),
                new ByteArrayInputStream("DATA".getBytes(UTF_8)));
        // Only the whole PNGDATA in the body shows that every byte was read; stopping when
        // available() returned 0 would send PNG alone.
        new RESTApiUtil("http", "localhost", port, "P", 1).Upload("v2/upload", "T", "file", "shot.png", parts, "image/png");

        assertEquals(true, seen.get(0).body.contains("\r\n\r\nPNGDATA\r\n--"));
    }

    @Test
    public void errorStatusAndUnreachableServerCountAsRetries() throws Exception {
        RESTApiUtil api = new RESTApiUtil("http", "localhost", port);

        // An HTTP error status still returns its code and response text, and it counts as one
        // retry.
        JSONObject denied = JSONUtil.parseJSONString(api.RESTCall("v2/missing", "GET", "T", null));
        assertEquals(404, JSONUtil.getJSONValueInt(denied, "httpcode"));
        JSONObject read = JSONUtil.parseJSONString(JSONUtil.getJSONValue(denied, "httpRead"));
        assertEquals("ACCESSVIOLATION", JSONUtil.getJSONValue(read, "error"));
        assertEquals(1, api.getRetryCount());

        // Opening and closing a ServerSocket yields a port nothing listens on, so the connection
        // below is refused.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        RESTApiUtil down = new RESTApiUtil("http", "localhost", closedPort);
        JSONObject ret = JSONUtil.parseJSONString(down.RESTCall("v2/oauth2/token", "POST", null, "{}"));
        // With no response, the code is -1 and httpRead is absent; this failure also counts as one
        // retry.
        assertEquals(-1, JSONUtil.getJSONValueInt(ret, "httpcode"));
        assertNull(JSONUtil.getJSONValue(ret, "httpRead"));
        assertEquals(1, down.getRetryCount());

        // A later successful call on the same instance sets the count back to 0, so the count
        // tracks consecutive failures, not a running total.
        api.RESTCall("v2/ok", "GET", "T", null);
        assertEquals(0, api.getRetryCount());
    }
}

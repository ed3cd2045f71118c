package com.norrelio.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONUtilTest {

    @Test
    public void parsersGiveNullForBadInput() {
        assertNull(JSONUtil.parseJSONString(null));
        assertNull(JSONUtil.parseJSONString(""));
        assertNull(JSONUtil.parseJSONString("[1]"));
        assertNull(JSONUtil.parseJSONString("{\"a\":"));
        assertNull(JSONUtil.parseJSONArrayString("{}"));
        assertEquals(2, JSONUtil.parseJSONArrayString("[1,2]").length());
    }

    @Test
    public void gettersFollowTheCallersRules() {
        JSONObject o = JSONUtil.parseJSONString("{\"httpcode\":-1,\"on\":true,\"flag\":\"true\",\"nul\":null,"
                + "\"app.start\":\"{\\\"uri\\\":\\\"x\\\"}\",\"obj\":{\"b\":2},\"list\":[1]}");

        assertEquals("true", JSONUtil.getJSONValue(o, "on"));
        assertNull(JSONUtil.getJSONValue(o, "missing"));
        assertNull(JSONUtil.getJSONValue(o, "nul"));
        assertNull(JSONUtil.getJSONValue(null, "on"));

        assertEquals(-1, JSONUtil.getJSONValueInt(o, "httpcode"));
        assertEquals(0, JSONUtil.getJSONValueInt(o, "missing"));
        assertEquals(0, JSONUtil.getJSONValueInt(null, "httpcode"));

        assertTrue(JSONUtil.getJSONValueBool(o, "on"));
        assertTrue(JSONUtil.getJSONValueBool(o, "flag"));
        assertFalse(JSONUtil.getJSONValueBool(o, "missing"));

        assertEquals("x", JSONUtil.getJSONObject(o, "app.start").optString("uri"));
        assertEquals(2, JSONUtil.getJSONObject(o, "obj").optInt("b"));
        assertNull(JSONUtil.getJSONObject(o, "missing"));

        assertEquals(1, JSONUtil.getJSONArray(o, "list").length());
        assertNull(JSONUtil.getJSONArray(o, "missing"));
        assertNull(JSONUtil.getJSONArray(null, "list"));

        assertTrue(JSONUtil.getObject(o, "obj") instanceof JSONObject);
        assertTrue(JSONUtil.getObject(o, "list") instanceof JSONArray);
    }
}

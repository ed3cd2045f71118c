/*
 * Reads and writes Android system properties by calling the hidden android.os.SystemProperties
 * class through reflection. Every failure is swallowed and logged only when DEBUG is on.
 */
package com.norrelio.utility;

import android.util.Log;

import java.lang.reflect.Method;

public class ReflectionUtil {
    private static final boolean DEBUG = false;
    private static final String TAG = "ReflectionUtil";

    /**
     * If the property is unset, the result is def, or "" when def is null. Any reflection failure
     * returns "", not def.
     */
    public static String getSystemProperty(String key, String def) {
        String value = "";
        try {
            Logd("getSystemProperty(" + key + ")");
            Class cls = Class.forName("android.os.SystemProperties");
            Method method = cls.getMethod("get", String.class, String.class);
            // static method, the receiver is ignored
            value = (String)method.invoke(cls, new String(key), (def == null) ? "" : def);
        } catch (IllegalArgumentException e) {
            Logd("IllegalArgumentException " + e.toString());
        } catch (Exception e) {
            Logd("Exception" + e);
        }
        return value;
    }

    public static String getSystemProperty(String key) {
        return getSystemProperty(key, "");
    }

    /**
     * Any failure, including a null value or a denied write wrapped in InvocationTargetException,
     * is caught, so the caller gets no sign that the write failed.
     */
    public static void setSystemProperty(String key, String value) {
        try {
            Logd("setSystemProperty("+ key + ", " + value + ")");
            Class cls = Class.forName("android.os.SystemProperties");
            Method method = cls.getMethod("set", String.class, String.class);
            method.invoke(cls, new String(key), new String(value));
        } catch (IllegalArgumentException e) {
            Logd("IllegalArgumentException " + e.toString());
        } catch (Exception e) {
            Logd("Exception" + e);
        }
    }

    /**
     * Logs only when DEBUG is true, so nothing is written by default.
     */
    private static void Logd(String s) {
        if (DEBUG)
            Log.d(TAG, s);
    }

    private static void Logi(String s) {
        if (DEBUG)
            Log.i(TAG, s);
    }
}

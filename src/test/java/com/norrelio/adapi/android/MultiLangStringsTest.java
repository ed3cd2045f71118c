/*
 * Checks under Robolectric that MultiLangStrings.getString follows the device locale and returns
 * the key itself when it has no translation.
 */
package com.norrelio.adapi.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultiLangStringsTest {

    @Test
    public void stringsFollowTheDeviceLocale() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("Password", MultiLangStrings.getString(ctx, "Password")); // en_US: no table

        // Switches the running configuration's locale, and later calls on the same ctx see it.
        RuntimeEnvironment.setQualifiers("de-rDE");
        assertEquals("Passwort", MultiLangStrings.getString(ctx, "Password"));
        // An unknown key comes back unchanged even where a table exists.
        assertEquals("Unknown key", MultiLangStrings.getString(ctx, "Unknown key"));

        RuntimeEnvironment.setQualifiers("zh-rCN");
        assertEquals("密码错误", MultiLangStrings.getString(ctx, "Password is not correct"));
    }
}

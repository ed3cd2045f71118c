/*
 * Sets a system property through ReflectionUtil and reads it back, and checks that an unset key
 * gives the caller's default, or an empty string with the one-argument overload.
 */
package com.norrelio.utility;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReflectionUtilTest {

    @Test
    public void systemPropertyIsSetAndReadBack() {
        // iCareService keeps its enabled state in a system property
        ReflectionUtil.setSystemProperty("persist.sys.icare.enabled", "true");

        assertEquals("true", ReflectionUtil.getSystemProperty("persist.sys.icare.enabled", "false"));
        assertEquals("unknown", ReflectionUtil.getSystemProperty("ro.adapi.playerId", "unknown"));
        assertEquals("", ReflectionUtil.getSystemProperty("ro.adapi.family"));
    }
}

/*
 * Checks that PackageUtil.versionCompare compares versions part by part and answers only -1, 0 or
 * 1, including the firmware threshold check quoted below.
 */
package com.norrelio.utility;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackageUtilTest {

    @Test
    public void firmwareVersionIsComparedWithTheUsbSmilThreshold() {
        // basicSettings: versionCompare(softwareVersion, "2.0.0-68") >= 0
        assertEquals(0, PackageUtil.versionCompare("2.0.0-68", "2.0.0-68"));
        // The fourth part 70 beats 68, and the +build5 tail does not pull the version below the
        // threshold.
        assertEquals(1, PackageUtil.versionCompare("2.0.0-70+build5", "2.0.0-68"));
        assertEquals(-1, PackageUtil.versionCompare("1.9.9-99", "2.0.0-68"));
    }

    @Test
    public void partCountDecidesOnlyAfterEqualParts() {
        assertEquals(1, PackageUtil.versionCompare("2.1.0", "2.0.0-68"));
        assertEquals(-1, PackageUtil.versionCompare("1.9", "2.0.0-68"));
        // The first three parts tie, so the version with fewer parts ranks lower; the next check
        // swaps the arguments and gets 1.
        assertEquals(-1, PackageUtil.versionCompare("2.0.0", "2.0.0-68"));
        assertEquals(1, PackageUtil.versionCompare("2.0.0-68", "2.0.0"));
    }

    @Test
    public void badVersionGivesMinusOne() {
        // Null and non-numeric input give -1, the same answer as a lower version, so a >= 0
        // threshold check treats them as below it.
        assertEquals(-1, PackageUtil.versionCompare(null, "2.0.0-68"));
        assertEquals(-1, PackageUtil.versionCompare("2.x.0-68", "2.0.0-68"));
    }
}

/*
 * FrameworkExtensionInterfaceCompat.getVersion reads an extension level from a type by its class
 * name. It returns 0 for a null, unknown or unresolved name. ProxyUtil.wrap gives an interface
 * view of an object whose methods only match the interface by signature.
 */
package com.norrelio.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;
import com.norrelio.compat.util.ProxyUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The rules every compat class rests on: the level a firmware type declares, and calls through
 * ProxyUtil to an object that does not declare the interface.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtensionLevelTest {

    /**
     * Runtime retention keeps the annotation readable by reflection, which getVersion relies on.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface FrameworkExtensionInterface {
        int version();
    }

    @FrameworkExtensionInterface(version = 20200110)
    interface ListEx {
        int size();

        Object get(int index);
    }

    @Test
    public void levelDeclaredOnType() {
        assertEquals(20200110, FrameworkExtensionInterfaceCompat.getVersion(ListEx.class.getName()));
        // Neither a name under android.view nor one that cannot be loaded yields a level, so both
        // give 0.
        assertEquals(0, FrameworkExtensionInterfaceCompat.getVersion("android.view.DisplayEx"));
        assertEquals(0, FrameworkExtensionInterfaceCompat.getVersion("android.view.NoSuchEx"));
        assertEquals(0, FrameworkExtensionInterfaceCompat.getVersion(null));
    }

    @Test
    public void proxyCallsTargetAndUnwrapsItsExceptions() {
        // ArrayList does not implement ListEx; the proxy forwards size and get to the ArrayList
        // methods with the same signatures.
        ListEx list = (ListEx) ProxyUtil.wrap(new ArrayList<>(Arrays.asList("a", "b")), ListEx.class);
        assertEquals(2, list.size());
        assertEquals("b", list.get(1));
        try {
            // Index 5 is past the two elements, and the proxy rethrows the list's own
            // IndexOutOfBoundsException rather than the InvocationTargetException that reflection
            // wraps it in.
            list.get(5);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }
}

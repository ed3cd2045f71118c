package com.norrelio.compat.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * Views an object through interfaces it does not declare, such as a framework object through the
 * firmware's extension interface for it.
 */
public final class ProxyUtil {

    private ProxyUtil() {
    }

    /**
     * Each call goes to target's public method of the same name and parameter types. What that
     * method throws is thrown as is; a missing method surfaces as an unchecked exception.
     */
    public static Object wrap(final Object target, Class<?>... interfaces) {
        return Proxy.newProxyInstance(interfaces[0].getClassLoader(), interfaces, (proxy, method, args) -> {
            try {
                return target.getClass().getMethod(method.getName(), method.getParameterTypes()).invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }
}

/*
 * Exposes InetAddress.isNumeric and parseNumericAddress through methods looked up once, by
 * reflection, when the class loads. If a lookup fails, its field stays null and the matching
 * wrapper returns false or null rather than throwing. Exceptions raised by the invoked method
 * itself are rethrown as a RuntimeException that carries the original cause.
 */
package com.norrelio.compat.net;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;

public class InetAddressCompat
{
    private static final Method INET_ADDRESS_IS_NUMERIC;
    private static final Method INET_ADDRESS_PARSE_NUMERIC_ADDRESS;

    static
    {
        Method isNumeric = null;
        Method parseNumericAddress = null;

        try
        {
            isNumeric = InetAddress.class.getMethod("isNumeric", String.class);
            parseNumericAddress = InetAddress.class.getMethod("parseNumericAddress", String.class);
        }
        catch(Exception e) { }

        INET_ADDRESS_IS_NUMERIC = isNumeric;
        INET_ADDRESS_PARSE_NUMERIC_ADDRESS = parseNumericAddress;
    }


    public static boolean isNumeric(String address)
    {
        // Stays false unless the invoke succeeds.
        boolean result = false;

        try
        {
            result = (Boolean) INET_ADDRESS_IS_NUMERIC.invoke(null, address);
        }
        catch(InvocationTargetException e)
        {
            throw new RuntimeException(e.getTargetException());
        }
        catch(Exception e) { }

        return result;
    }


    public static InetAddress parseNumericAddress(String address)
    {
        // Stays null unless the invoke succeeds.
        InetAddress result = null;

        try
        {
            result = (InetAddress) INET_ADDRESS_PARSE_NUMERIC_ADDRESS.invoke(null, address);
        }
        catch(InvocationTargetException e)
        {
            throw new RuntimeException(e.getTargetException());
        }
        catch(Exception e) { }

        return result;
    }
}

/*
 * Runs Context operations (starting activities and services, stopping and binding services,
 * sending broadcasts) on behalf of the current device user through hidden AsUser methods found by
 * reflection. A static initializer resolves UserHandle.CURRENT and the eight Context methods once,
 * at class load, and sets a ready flag only if every lookup succeeded. Each operation has an
 * AsCurrentUser form, which invokes the resolved Method with the current user handle. It also has
 * a plain form, which uses that path when the flag is set and otherwise calls the ordinary Context
 * method. The AsCurrentUser forms expect readyForCurrentUser() to be true.
 */
package com.norrelio.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CurrentUserContext
{
    /**
     * True only when every lookup in the static block succeeded; each plain wrapper reads it to
     * choose between the reflective call and the ordinary one.
     */
    private static final boolean gReadyForCurrentUser;
    /**
     * The UserHandle.CURRENT value, kept as Object because UserHandle is reached here only by
     * name; it is passed as the user argument of every reflective call.
     */
    private static final Object gCurrentUser;

    /**
     * The suffix separates overloads: 2 takes an intent and a user, and 3 adds a Bundle. The
     * second broadcast form adds a receiver permission string.
     */
    private static final Method gStartActivityAsUserMethod2;
    private static final Method gStartActivityAsUserMethod3;
    private static final Method gSendBroadcastAsUserMethod;
    private static final Method gSendBroadcastAsUserMethod2;
    private static final Method gSendStickyBroadcastAsUserMethod;
    private static final Method gStartServiceAsUserMethod;
    private static final Method gStopServiceAsUserMethod;
    private static final Method gBindServiceAsUserMethod;


    /**
     * Results are gathered in locals so that each static final is assigned exactly once after the
     * try, wherever a failure stops the lookups.
     */
    static
    {
        boolean    readyForCurrentUser     = false;
        Object     currentUser             = null;
        Method     startActivityAsUser2    = null;
        Method     startActivityAsUser3    = null;
        Method     sendBroadcastAsUser     = null;
        Method     sendBroadcastAsUser2    = null;
        Method     sendStickyBroadcastAsUser = null;
        Method     startServiceAsUser      = null;
        Method     stopServiceAsUser       = null;
        Method     bindServiceAsUser       = null;

        try
        {
            // Lookups happen only from API 17 on; below that, everything stays null and the flag
            // stays false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                Class userHandleCls = Class.forName("android.os.UserHandle");

                if (userHandleCls != null)
                {
                    // CURRENT is a static field, so get is called with a null instance.
                    Object userHandle = userHandleCls.getField("CURRENT").get(null);

                    if (userHandle != null)
                    {
                        currentUser = userHandle;

                        // getMethod throws NoSuchMethodException rather than returning null, so a
                        // missing method ends the chain in the catch. Lookups already made keep
                        // their values, but the flag stays false.
                        startActivityAsUser2 = Context.class.getMethod(
                            "startActivityAsUser", Intent.class, userHandleCls);

                        if (startActivityAsUser2 != null)
                        {
                            startActivityAsUser3 = Context.class.getMethod(
                                "startActivityAsUser", Intent.class, Bundle.class, userHandleCls);

                            if (startActivityAsUser3 != null)
                            {
                                sendBroadcastAsUser = Context.class.getMethod(
                                    "sendBroadcastAsUser", Intent.class, userHandleCls);

                                if (sendBroadcastAsUser != null)
                                {
                                    sendBroadcastAsUser2 = Context.class.getMethod(
                                        "sendBroadcastAsUser", Intent.class, userHandleCls, String.class);

                                    if (sendBroadcastAsUser2 != null)
                                    {
                                        sendStickyBroadcastAsUser = Context.class.getMethod(
                                            "sendStickyBroadcastAsUser", Intent.class, userHandleCls);

                                        if (sendStickyBroadcastAsUser != null)
                                        {
                                            startServiceAsUser = Context.class.getMethod(
                                                "startServiceAsUser", Intent.class, userHandleCls);

                                            if (startServiceAsUser != null)
                                            {
                                                stopServiceAsUser = Context.class.getMethod(
                                                    "stopServiceAsUser", Intent.class, userHandleCls);

                                                if (stopServiceAsUser != null)
                                                {
                                                    // Integer.TYPE matches the primitive int flags
                                                    // parameter.
                                                    bindServiceAsUser = Context.class.getMethod(
                                                        "bindServiceAsUser",
                                                        Intent.class, ServiceConnection.class,
                                                        Integer.TYPE, userHandleCls);

                                                    if (bindServiceAsUser != null)
                                                    {
                                                        // Reached only after all eight methods were found.
                                                        readyForCurrentUser = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // nothing much we can do ...
        }

        // After a failure midway, gCurrentUser and some earlier methods may be non-null while the
        // flag is false, so callers must test the flag rather than the fields.
        gReadyForCurrentUser = readyForCurrentUser;

        gCurrentUser = currentUser;

        gStartActivityAsUserMethod2    = startActivityAsUser2;
        gStartActivityAsUserMethod3    = startActivityAsUser3;
        gSendBroadcastAsUserMethod     = sendBroadcastAsUser;
        gSendBroadcastAsUserMethod2    = sendBroadcastAsUser2;
        gSendStickyBroadcastAsUserMethod = sendStickyBroadcastAsUser;
        gStartServiceAsUserMethod      = startServiceAsUser;
        gStopServiceAsUserMethod       = stopServiceAsUser;
        gBindServiceAsUserMethod       = bindServiceAsUser;
    }

    /**
     * Callers should check this before using any AsCurrentUser method directly; the plain forms
     * check it themselves.
     */
    public static boolean readyForCurrentUser()
    {
        return gReadyForCurrentUser;
    }


    public static void startActivityAsCurrentUser(Context context, Intent intent)
    {
        try
        {
            // When the flag is false this field may be null, and invoke then throws a
            // NullPointerException that is not wrapped.
            gStartActivityAsUserMethod2.invoke(context, intent, gCurrentUser);
        }
        catch (IllegalAccessException   ex)
        {
            // Reflection failures become unchecked. An exception thrown by the platform method
            // itself arrives wrapped in InvocationTargetException and then again in this
            // RuntimeException.
            throw new RuntimeException(ex);
        }
        catch (InvocationTargetException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    public static void startActivity(Context context, Intent intent)
    {
        if (gReadyForCurrentUser)
        {
            startActivityAsCurrentUser(context, intent);
        }
        else
        {
            // Fallback when the hidden method is unavailable: the activity starts as the user the
            // calling process runs as.
            context.startActivity(intent);
        }
    }

    public static void startActivityAsCurrentUser(Context context, Intent intent, Bundle options)
    {
        try
        {
            // Same as the two-argument form, with options passed before the user handle to match
            // the order looked up in the static block.
            gStartActivityAsUserMethod3.invoke(context, intent, options, gCurrentUser);
        }
        catch (IllegalAccessException   ex)
        {
            throw new RuntimeException(ex);
        }
        catch (InvocationTargetException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    public static void startActivity(Context context, Intent intent, Bundle options)
    {
        if (gReadyForCurrentUser)
        {
            startActivityAsCurrentUser(context, intent, options);
        }
        else
        {
            context.startActivity(intent, options);
        }
    }


    public static void sendBroadcastAsCurrentUser(Context context, Intent intent)
    {
        try
        {
            // This form passes no receiver permission; only the intent and the user handle go to
            // the platform method.
            gSendBroadcastAsUserMethod.invoke(context, intent, gCurrentUser);
        }
        catch (IllegalAccessException   ex)
        {
            throw new RuntimeException(ex);
        }
        catch (InvocationTargetException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    public static void sendBroadcastAsCurrentUser(Context context, Intent intent,
        String receiverPermission)
    {
        try
        {
            // The user handle goes second and receiverPermission third, following the parameter
            // order resolved in the static block.
            gSendBroadcastAsUserMethod2.invoke(context, intent, gCurrentUser, receiverPermission);
        }
        catch (IllegalAccessException   ex)
        {
            throw new RuntimeException(ex);
        }
        catch (InvocationTargetException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    public static void sendBroadcast(Context context, Intent intent)
    {
        if (gReadyForCurrentUser)
        {
            sendBroadcastAsCurrentUser(context, intent);
        }
        else
        {
            context.sendBroadcast(intent);
        }
    }


    public static void sendStickyBroadcastAsCurrentUser(Context context, Intent intent)
    {
        try
        {
            // Sticky broadcasts stay available to receivers registered later; here they are sent
            // for the current user.
            gSendStickyBroadcastAsUserMethod.invoke(context, intent, gCurrentUser);
        }
        catch (IllegalAccessException   ex)
        {
            throw new RuntimeException(ex);
        }
        catch (InvocationTargetException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    public static void sendStickyBroadcast(Context context, Intent intent)
    {
        if (gReadyForCurrentUser)
        {
            sendStickyBroadcastAsCurrentUser(context, intent);
        }
        else
        {
            context.sendStickyBroadcast(intent);
        }
    }


    public static ComponentName startServiceAsCurrentUser(Context context, Intent service)
    {
        try
        {
            // The boxed result is cast to ComponentName, and a null return from the platform
            // passes through as null.
            return (ComponentName)gStartServiceAsUserMethod.invoke(context, service, gCurrentUser);
        }
        catch (IllegalAccessException   ex)
        {
            throw new RuntimeException(ex);
        }
        catch (InvocationTargetException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    public static ComponentName startService(Context context, Intent service)
    {
        if (gReadyForCurrentUser)
        {
            return startServiceAsCurrentUser(context, service);
        }
        else
        {
            return context.startService(service);
        }
    }


    public static boolean stopServiceAsCurrentUser(Context context, Intent service)
    {
        try
        {
            // Returns the platform's boolean after unboxing the Boolean that invoke yields.
            return ((Boolean)gStopServiceAsUserMethod.invoke(context, service, gCurrentUser)).booleanValue();
        }
        catch (IllegalAccessException   ex)
        {
            throw new RuntimeException(ex);
        }
        catch (InvocationTargetException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    public static boolean stopService(Context context, Intent service)
    {
        if (gReadyForCurrentUser)
        {
            return stopServiceAsCurrentUser(context, service);
        }
        else
        {
            return context.stopService(service);
        }
    }


    public static boolean bindServiceAsCurrentUser(Context context, Intent service, ServiceConnection conn, int flags)
    {
        try
        {
            // flags is autoboxed to Integer for invoke and unboxed back to int by reflection; the
            // argument order intent, connection, flags, user matches the lookup in the static
            // block.
            return ((Boolean)gBindServiceAsUserMethod.invoke(context, service, conn, flags, gCurrentUser)).booleanValue();
        }
        catch (IllegalAccessException   ex)
        {
            throw new RuntimeException(ex);
        }
        catch (InvocationTargetException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    public static boolean bindService(Context context, Intent service, ServiceConnection conn, int flags)
    {
        if (gReadyForCurrentUser)
        {
            return bindServiceAsCurrentUser(context, service, conn, flags);
        }
        else
        {
            // Without the hidden method, the binding goes through the ordinary call with the same
            // connection and flags.
            return context.bindService(service, conn, flags);
        }
    }
}

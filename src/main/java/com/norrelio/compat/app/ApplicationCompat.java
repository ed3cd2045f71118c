/*
 * Holds per-process proxy settings that are read and written under one lock: a ProxyBypasser built
 * from host patterns with its derived ProxySelector, and two sets of receiver class names that
 * steer proxy-change broadcasts. openConnection and getProxySelector consult the bypasser for
 * outgoing connections. onCreate adds a filter for android.intent.action.PROXY_CHANGE to a
 * ReceiverDelegateManager, and registerReceiver and unregisterReceiver route through that manager,
 * so the filter's onReceive decides what each delegated receiver is handed. onCreate must run
 * before any receiver is registered.
 */
package com.norrelio.compat.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.norrelio.compat.content.DelegateIntentFilter;
import com.norrelio.compat.content.ReceiverDelegate;
import com.norrelio.compat.content.ReceiverDelegateManager;
import com.norrelio.compat.net.ProxyBypasser;
import com.norrelio.compat.net.ProxyInfoCompat;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This compatibility wrapper for Application provides following functions:
 * 
 * <ul>
 * <li>Bypass proxy for BroadcastReceiver, see {@link DelegateIntentFilter}.</li>
 * <li>Register as {@link android.content.BroadcastReceiver} cross the whole process time of application. see {@link ReceiverDelegate}</li>
 * <li>Bypass proxy for specific hosts.</li>
 * <li>Bypass proxy for specific receivers.</li>
 * <li>Apply patch for specific receivers.</li>
 * </ul>
 * 
 * Whenever this compatibilities should be applied only be determined by {@link BroadcastReceiver}.
 *
 */
public class ApplicationCompat extends Application {
    
    private static final String TAG = "ApplicationCompat";
    private static final boolean DEBUG = false;
    
    /**
     * Joins names with '|', so a constant such as LOCALHOST is one string that can be passed as a
     * single vararg element.
     */
    private static final String makeListString(String... names) {
    	return TextUtils.join("|", names);
    }
    private static final List<String> makeList(String... names) {
    	return Arrays.asList(makeListString(names).split("\\|"));
    }
    
    public static final String LOCALHOST = makeListString(
    		"localhost",
    		"127.0.0.1",
    		"0.0.0.0"
    		);
    public static final String MULTICAST_DNS_HOSTS = makeListString(
    		"*.local"
    		);
    
    /**
     * Nested class names use '$', matching what getClass().getName() reports, so this constant can
     * be passed to bypassProxyForReceivers or patchPacForReceivers.
     */
    public static final String CHROMIUM_PROXY_CHANGE_RECEIVERS = makeListString(
    		"org.chromium.net.ProxyChangeListener$ProxyReceiver",
    		"com.android.org.chromium.net.ProxyChangeListener$ProxyReceiver"
    		);

    /**
     * Guards the four fields below, so the bypasser and its selector are replaced together and a
     * reader never sees one updated without the other.
     */
    private final Object mProxyBypassLock = new Object();
    private ProxyBypasser mProxyBypasser = null;
    private ProxySelector mProxySelector = null;
    private Set<String> mProxyBypassReceivers = null;
    private Set<String> mPatchPacForReceivers = null;
    
    public ProxyBypasser getProxyBypasser() {
        synchronized (mProxyBypassLock) {
            return mProxyBypasser;
        }
    }
    
    public void bypassProxyForHosts(String... hosts) {
        synchronized (mProxyBypassLock) {
        	// An empty call turns host bypassing off; otherwise the selector is derived from the
        	// new bypasser so the two stay consistent.
        	if (hosts.length == 0) {
        		mProxyBypasser = null;
        		mProxySelector = null;
        	} else {
                mProxyBypasser = new ProxyBypasser(hosts);
                mProxySelector = mProxyBypasser.toProxySelector();
        	}
        }
    }
    
    public void bypassProxyForReceivers(String... receiverClassNames) {
        synchronized (mProxyBypassLock) {
        	if (receiverClassNames.length == 0) {
        		mProxyBypassReceivers = null;
        	} else {
        		// Stores the split, de-duplicated names; matching compares against a receiver's
        		// exact runtime class name, so subclasses of a listed class do not match.
        		mProxyBypassReceivers = new HashSet<>(makeList(receiverClassNames));
        	}
        }
    }
    
    public void patchPacForReceivers(String... receiverClassNames) {
        synchronized (mProxyBypassLock) {
        	if (receiverClassNames.length == 0) {
        		mPatchPacForReceivers = null;
        	} else {
        		mPatchPacForReceivers = new HashSet<>(makeList(receiverClassNames));
        	}
        }
    }
    
    public boolean shouldBypassProxyFor(URL url) {
        synchronized (mProxyBypassLock) {
            return mProxyBypasser != null && mProxyBypasser.shouldBypass(url);
        }
    }
    
    public boolean shouldBypassProxyFor(BroadcastReceiver receiver) {
    	synchronized (mProxyBypassLock) {
    		// receiver must be non-null.
    		return mProxyBypassReceivers != null && mProxyBypassReceivers.contains(receiver.getClass().getName());
    	}
    }
    
    public boolean shouldBypassProxyFor(String host) {
        synchronized (mProxyBypassLock) {
            return mProxyBypasser != null && mProxyBypasser.shouldBypass(host);
        }
    }
    
    public boolean shouldPatchPacFor(BroadcastReceiver receiver) {
    	synchronized (mProxyBypassLock) {
    		return mPatchPacForReceivers != null && mPatchPacForReceivers.contains(receiver.getClass().getName());
    	}
    }
    
    public ProxySelector getProxySelector() {
        synchronized (mProxyBypassLock) {
        	// With no bypass hosts set, the JVM default selector is returned, fetched after the
        	// lock is released.
        	if (mProxySelector != null) {
        		return mProxySelector;
        	}
        }
        return ProxySelector.getDefault();
    }
    
    public URLConnection openConnection(URL url) throws IOException {
    	// Proxy.NO_PROXY forces a direct connection; all other URLs get the default proxy
    	// selection of openConnection().
    	if (shouldBypassProxyFor(url)) {
    		return url.openConnection(Proxy.NO_PROXY);
    	}
    	return url.openConnection();
    }
    
    private ReceiverDelegateManager mReceiverDelegateManager = null;

    @Override
    public void onCreate() {
        super.onCreate();

    	mReceiverDelegateManager = ReceiverDelegateManager.forApplication(this);
    	// Each PROXY_CHANGE broadcast for a delegated receiver is handled here; data carries a
    	// "sent" flag that records whether the fallback no-proxy intent has already been
    	// delivered.
    	mReceiverDelegateManager.addFilter(new DelegateIntentFilter("android.intent.action.PROXY_CHANGE") {
			
			@Override
			public void onReceive(ReceiverDelegate delegate, Context context, Intent intent, Bundle data) {
				BroadcastReceiver receiver = delegate.getReceiver();
				String receiverName = receiver.getClass().getName();
				
				// Receivers listed for bypass always get a default-constructed ProxyInfoCompat,
				// the same value used as noProxy below, whatever the real setting is.
				if (shouldBypassProxyFor(receiver)) {
					ProxyInfoCompat proxy = new ProxyInfoCompat();
					delegate.deliver(context, new Intent("android.intent.action.PROXY_CHANGE")
						.putExtra(ProxyInfoCompat.EXTRA_PROXY_INFO, (Parcelable)proxy.getProxyInfo())
						);
					return;
				}
				
				ProxyBypasser proxyBypasser = getProxyBypasser();
				// With no host bypass rules there is nothing to patch, so the original broadcast
				// is passed on.
				if (proxyBypasser == null) {
					delegate.deliver(context, intent);
					return;
				}
				
				Parcelable parcelable = intent.getParcelableExtra(ProxyInfoCompat.EXTRA_PROXY_INFO);
				if (parcelable == null) {
					Log.w(TAG, "no extra proxy info");
					delegate.deliver(context, intent);
					return;
				}
				
				ProxyInfoCompat proxy = new ProxyInfoCompat(parcelable);
				// A PAC-based proxy is forwarded unchanged unless the receiver is listed for PAC
				// patching; a proxy with an empty PAC URL goes on to be patched.
				if (!proxy.isPacFileUrlEmpty() && !shouldPatchPacFor(receiver)) {
					Log.w(TAG, "not patch PAC for receiver " + receiverName);
					delegate.deliver(context, intent);
					return;
				}
				
				// A non-null result is sent as a fresh PROXY_CHANGE intent carrying only the
				// patched proxy info as its extra.
				ProxyInfoCompat patchedProxy = proxyBypasser.applyTo(proxy);
				if (patchedProxy != null) {
					delegate.deliver(context, new Intent("android.intent.action.PROXY_CHANGE")
						.putExtra(ProxyInfoCompat.EXTRA_PROXY_INFO, (Parcelable)patchedProxy.getProxyInfo())
						);
					return;
				}
				
				Log.w(TAG, "unable to patch proxy info");
				// On the first failure the receiver gets a default ProxyInfoCompat and "sent" is
				// set; once "sent" is true, a failure asks the delegate to try again after 60 *
				// 1000 = 60,000 ms instead of delivering again.
				if (data.getBoolean("sent", false)) {
					delegate.tryagain(60 * 1000L);
					return;
				}
				
				ProxyInfoCompat noProxy = new ProxyInfoCompat();
				delegate.deliver(context, new Intent("android.intent.action.PROXY_CHANGE")
					.putExtra(ProxyInfoCompat.EXTRA_PROXY_INFO, (Parcelable)noProxy.getProxyInfo())
					);
				data.putBoolean("sent", true);
			}
		});
    }
    
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, final IntentFilter filter) {
    	// Calling this before onCreate would dereference a null manager; the lambda lets the
    	// manager perform the real Application registration with the receiver and filter it
    	// supplies.
    	return mReceiverDelegateManager.delegate((receiver1, filter1) -> super.registerReceiver(receiver1, filter1),
    			receiver, filter);
    }
    
    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
    	mReceiverDelegateManager.delegate(receiver1 -> super.unregisterReceiver(receiver1), receiver);
    }

}

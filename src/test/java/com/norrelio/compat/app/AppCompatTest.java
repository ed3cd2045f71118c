/*
 * Tests ApplicationCompat's proxy handling and ActivityCompat's receivers and immersive mode.
 * bypassProxyForHosts sets the host patterns that shouldBypassProxyFor, the app's ProxySelector
 * and openConnection consult. A PROXY_CHANGE broadcast reaching a registered receiver may have its
 * ProxyInfo extra changed: exclusions added, PAC rewritten for receivers named to
 * patchPacForReceivers, or the proxy removed for receivers named to bypassProxyForReceivers.
 * Recorder collects the intents delivered, and broadcastProxy returns the ProxyInfo a recorder
 * saw.
 */
package com.norrelio.compat.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ProxyInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.norrelio.compat.net.ProxyInfoCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationCompat.class)
public class AppCompatTest {
    private static final String PROXY_CHANGE = "android.intent.action.PROXY_CHANGE";
    /**
     * The Config annotation makes Robolectric build an ApplicationCompat, so this cast holds.
     */
    private final ApplicationCompat app = (ApplicationCompat) RuntimeEnvironment.getApplication();

    public static class Recorder extends BroadcastReceiver {
        final LinkedBlockingQueue<Intent> received = new LinkedBlockingQueue<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        /** The next intent delivered; the filter runs on a worker thread and posts back. */
        Intent next() throws InterruptedException {
            // The loop makes up to 500 tries, 10 ms apart, about five seconds in all; each try
            // idles the main looper so that deliveries posted back from the worker run.
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent intent = received.poll();
                if (intent != null) return intent;
                Thread.sleep(10);
            }
            fail("nothing delivered");
            // The return after fail is never reached; the compiler needs it.
            return null;
        }
    }

    private ProxyInfo broadcastProxy(Recorder recorder, ProxyInfo proxy) throws InterruptedException {
        app.sendBroadcast(new Intent(PROXY_CHANGE).putExtra(ProxyInfoCompat.EXTRA_PROXY_INFO, proxy));
        return recorder.next().getParcelableExtra(ProxyInfoCompat.EXTRA_PROXY_INFO, ProxyInfo.class);
    }

    @Test
    public void bypassHostsAndOpenConnection() throws Exception {
        app.bypassProxyForHosts(ApplicationCompat.LOCALHOST, ApplicationCompat.MULTICAST_DNS_HOSTS);
        // The match ignores case: "Player-1.LOCAL" matches the multicast DNS hosts.
        assertTrue(app.shouldBypassProxyFor("Player-1.LOCAL"));
        assertTrue(app.shouldBypassProxyFor(new URL("http://127.0.0.1:8080/x")));
        // For a bypassed host the app's selector answers NO_PROXY alone.
        assertEquals(Collections.singletonList(Proxy.NO_PROXY), app.getProxySelector().select(URI.create("http://tv.local/")));

        List<URI> asked = new ArrayList<>();
        ProxySelector previous = ProxySelector.getDefault();
        // The default selector is replaced so the test can record every URI for which a connection
        // asks it.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                asked.add(uri);
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        // A loopback server on a free port lets connect succeed without leaving the machine.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            URL url = new URL("http://127.0.0.1:" + server.getLocalPort() + "/");
            app.openConnection(url).connect();
            // A bypassed URL never asks the default selector.
            assertTrue(asked.isEmpty());
            // Calling it with no arguments clears the patterns, so the same URL now goes through
            // the default selector once.
            app.bypassProxyForHosts();
            assertFalse(app.shouldBypassProxyFor(url));
            app.openConnection(url).connect();
            assertEquals(1, asked.size());
        } finally {
            ProxySelector.setDefault(previous);
        }
    }

    @Test
    public void hostPatterns() {
        // "|" joins alternatives inside one pattern string, and "*" matches any part of a name, so
        // "*.lan.*" matches cam.lan.example.
        app.bypassProxyForHosts(ApplicationCompat.LOCALHOST + "|*.lan.*", ApplicationCompat.MULTICAST_DNS_HOSTS);
        assertTrue(app.shouldBypassProxyFor("localhost"));
        assertTrue(app.shouldBypassProxyFor("cam.lan.example"));
        // "local" alone and "tv.local.example" do not end in ".local", so neither matches.
        assertFalse(app.shouldBypassProxyFor("local"));
        assertFalse(app.shouldBypassProxyFor("tv.local.example"));
        assertFalse(app.shouldBypassProxyFor("10.0.0.0"));
        assertFalse(app.shouldBypassProxyFor("127.0.0.10"));
    }

    @Test
    public void proxyChangePatchedForRegisteredReceiver() throws Exception {
        Recorder recorder = new Recorder();
        app.registerReceiver(recorder, new IntentFilter(PROXY_CHANGE));
        app.bypassProxyForHosts(ApplicationCompat.MULTICAST_DNS_HOSTS);
        // The receiver sees the sender's exclusion "intranet" followed by "*.local" from the
        // multicast DNS hosts.
        ProxyInfo got = broadcastProxy(recorder, ProxyInfo.buildDirectProxy("proxy.lan", 3128, Arrays.asList("intranet")));
        assertEquals("proxy.lan", got.getHost());
        assertEquals(3128, got.getPort());
        assertArrayEquals(new String[]{"intranet", "*.local"}, got.getExclusionList());
    }

    @Test
    public void proxyChangeBranches() throws Exception {
        Recorder recorder = new Recorder();
        app.registerReceiver(recorder, new IntentFilter(PROXY_CHANGE));
        ProxyInfo proxy = ProxyInfo.buildDirectProxy("proxy.lan", 3128);
        // no hosts to bypass: the broadcast as sent
        assertSame(proxy, broadcastProxy(recorder, proxy));

        app.bypassProxyForHosts(ApplicationCompat.LOCALHOST);
        ProxyInfo pac = ProxyInfo.buildPacProxy(Uri.parse("http://wpad/wpad.dat"), 8811);
        // A PAC proxy passes unchanged until its receiver class is named to patchPacForReceivers.
        assertSame(pac, broadcastProxy(recorder, pac));
        app.patchPacForReceivers(Recorder.class.getName());
        ProxyInfo patched = broadcastProxy(recorder, pac);
        // The patched info points at localhost on the PAC's local port 8811, with no PAC URL and
        // the loopback hosts as exclusions.
        assertEquals("localhost", patched.getHost());
        assertEquals(8811, patched.getPort());
        assertEquals(Uri.EMPTY, patched.getPacFileUrl());
        assertArrayEquals(new String[]{"localhost", "127.0.0.1", "0.0.0.0"}, patched.getExclusionList());
        // a PAC proxy whose local port is not known yet cannot be patched: no proxy
        ProxyInfo unpatched = broadcastProxy(recorder, ProxyInfo.buildPacProxy(Uri.parse("http://wpad/wpad.dat")));
        assertEquals("", unpatched.getHost());
        assertEquals(Uri.EMPTY, unpatched.getPacFileUrl());
        // no proxy stays no proxy
        ProxyInfo none = (ProxyInfo) new ProxyInfoCompat().getProxyInfo();
        assertSame(none, broadcastProxy(recorder, none));

        app.bypassProxyForReceivers(Recorder.class.getName());
        // For a receiver named to bypassProxyForReceivers, even a direct proxy arrives with an
        // empty host.
        assertEquals("", broadcastProxy(recorder, proxy).getHost());

        // After unregistering, the looper is idled on both sides of a wait, so a late delivery
        // from the worker would still be caught.
        app.unregisterReceiver(recorder);
        app.sendBroadcast(new Intent(PROXY_CHANGE));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(recorder.received.poll());
    }

    @Test
    public void activityReceiversAndImmersiveMode() throws Exception {
        ActivityCompat activity = Robolectric.buildActivity(ActivityCompat.class).setup().get();
        Recorder recorder = new Recorder();
        IntentFilter filter = new IntentFilter(PROXY_CHANGE);
        filter.addAction("com.norrelio.compat.TEST");
        // Receivers registered through an activity get the same filtering as those on the
        // application.
        activity.registerReceiver(recorder, filter);
        app.bypassProxyForReceivers(Recorder.class.getName());
        // Actions other than PROXY_CHANGE are delivered unchanged.
        activity.sendBroadcast(new Intent("com.norrelio.compat.TEST"));
        assertEquals("com.norrelio.compat.TEST", recorder.next().getAction());
        assertEquals("", broadcastProxy(recorder, ProxyInfo.buildDirectProxy("proxy.lan", 3128)).getHost());

        View decor = activity.getWindow().getDecorView();
        activity.setStickyImmersiveFullscreenModeEnabled(true);
        int immersive = decor.getSystemUiVisibility();
        // Only these three flags are compared; any other visibility bits may be set.
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN,
                immersive & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN));
        // When the visibility is cleared and the change is dispatched, the activity puts back the
        // same immersive value.
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(immersive, decor.getSystemUiVisibility());
        activity.setStickyImmersiveFullscreenModeEnabled(false);
        // Turning the mode off leaves no visibility flags set.
        assertEquals(0, decor.getSystemUiVisibility());
    }
}

/*
 * Publishes an EthernetManager backed by a dynamic proxy of IEthernetManager, registered as the
 * ethernet system service of the application's base context. The proxy reports one available
 * interface, eth0, hands out copies of config and replaces config on setConfiguration, so a test
 * reads what was applied straight from config.
 */
package com.norrelio.deviceinfo;

import android.app.Application;
import android.net.EthernetManager;
import android.net.IEthernetManager;
import android.net.IpConfiguration;

import java.lang.reflect.Proxy;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

/** The platform's ethernet service with one interface, eth0, which Robolectric does not publish. */
final class FakeEthernet {
    /**
     * A default configuration, whose assignment is UNASSIGNED until setConfiguration replaces it.
     */
    IpConfiguration config = new IpConfiguration();

    static FakeEthernet install(Application app) {
        FakeEthernet fake = new FakeEthernet();
        IEthernetManager service = (IEthernetManager) Proxy.newProxyInstance(IEthernetManager.class.getClassLoader(),
                new Class<?>[]{IEthernetManager.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getAvailableInterfaces": return new String[]{"eth0"};
                        // A copy, so changes made to a returned configuration do not reach config.
                        case "getConfiguration": return new IpConfiguration(fake.config);
                        // args[0] is the interface name and args[1] the new configuration.
                        case "setConfiguration": fake.config = (IpConfiguration) args[1]; return null;
                        case "isAvailable": return true;
                        // Every other method returns null.
                        default: return null;
                    }
                });
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext()))
                .setSystemService("ethernet", new EthernetManager(app, service));
        return fake;
    }
}

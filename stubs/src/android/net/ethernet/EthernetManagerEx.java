/*
 * Stand-in for the NorreLio players' firmware, which these machines lack: the compile-time shape of
 * the firmware type, with the members the compat library calls. It declares no extension level,
 * so FrameworkExtensionInterfaceCompat.getVersion gives 0 and the compat classes take their
 * platform fallbacks.
 */
package android.net.ethernet;

public interface EthernetManagerEx {
    EthernetConfigEx getConfigEx(String iface);

    EthernetConfigEx getConfigEx();

    void setConfigEx(String iface, EthernetConfigEx config);

    void setConfigEx(EthernetConfigEx config);
}

/*
 * Stand-in for the NorreLio players' firmware, which these machines lack: the compile-time shape of
 * the firmware type, with the members the compat library calls. It declares no extension level,
 * so FrameworkExtensionInterfaceCompat.getVersion gives 0 and the compat classes take their
 * platform fallbacks.
 */
package android.os;

public interface PowerManagerEx {
    /**
     * Not a compile-time constant, so that callers read the firmware's value at run time. The
     * stand-in has no such level and gives 0.
     */
    int SCREEN_OFF_WAKE_LOCK = Integer.valueOf(0);
}

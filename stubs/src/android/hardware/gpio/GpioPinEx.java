/*
 * Stand-in for the NorreLio players' firmware, which these machines lack: the compile-time shape of
 * the firmware type, with the members the compat library calls. It declares no extension level,
 * so FrameworkExtensionInterfaceCompat.getVersion gives 0 and the compat classes take their
 * platform fallbacks.
 */
package android.hardware.gpio;

import android.os.Bundle;

public interface GpioPinEx {
    int getId();

    String getName();

    int[] getSupportedModes();

    Bundle getParameters();

    boolean setParameters(Bundle parameters);

    boolean isActive();

    int getValue();

    boolean setValue(int value);
}

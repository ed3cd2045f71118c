/*
 * Stand-in for the NorreLio players' firmware, which these machines lack: the compile-time shape of
 * the firmware type, with the members the compat library calls. It declares no extension level,
 * so FrameworkExtensionInterfaceCompat.getVersion gives 0 and the compat classes take their
 * platform fallbacks.
 */
package android.lights;

import android.os.Bundle;

import java.util.BitSet;

public interface NamedLightEx {
    int getId();

    String getName();

    Bundle getCurrentParameters();

    void setCurrentParameters(Bundle parameters);

    void setColor(int color);

    Bundle getSavedParameters();

    void saveCurrentParameters();

    String[] getSupportedParameters();

    BitSet getSupportedLightModes();
}

/*
 * Wraps an InputDevice and adds enable, disable and enabled-state operations through an optional
 * extension object, used only when ProxyUtil.wrap succeeded and EX_VERSION reaches the required
 * threshold. Exceptions from wrapping or from extension calls are swallowed without logging.
 */
package com.norrelio.compat.view;

import android.view.InputDevice;
import android.view.InputDeviceEx;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;
import com.norrelio.compat.util.ProxyUtil;

public class InputDeviceCompat {
    private static final String TAG = "InputDeviceCompat";

    private static final boolean DEBUG = false;

    public static final int EX_VERSION = FrameworkExtensionInterfaceCompat.getVersion("android.view.InputDeviceEx");

    /**
     * Returns null when InputDevice.getDevice finds no device for the id.
     */
    public static InputDeviceCompat getInputDevice(int id) {
        InputDevice inputDevice = InputDevice.getDevice(id);
        if (inputDevice == null) {
            return null;
        } else {
            return new InputDeviceCompat(inputDevice);
        }
    }

    private final InputDevice mInputDevice;
    private final InputDeviceEx mInputDeviceEx;

    private InputDeviceCompat(InputDevice inputDevice) {
        InputDeviceEx inputDeviceEx = null;
        try {
            if (EX_VERSION > 0) inputDeviceEx = (InputDeviceEx) ProxyUtil.wrap(inputDevice, InputDeviceEx.class);
        } catch (Exception ex) {
        }

        mInputDevice = inputDevice;
        mInputDeviceEx = inputDeviceEx;
    }

    public InputDevice getInputDevice() {
        return mInputDevice;
    }

    /**
     * Both source bits of the mask must be set in getSources; one of them alone is not enough.
     */
    public boolean isTouchScreen() {
        int mask = (InputDevice.SOURCE_TOUCHSCREEN | InputDevice.SOURCE_CLASS_POINTER);
        return ((getInputDevice().getSources() & mask) == mask);
    }

    /**
     * Reports true when the extension cannot answer, so devices count as enabled by default.
     */
    public boolean isEnabled() {
        try {
            if (mInputDeviceEx != null && EX_VERSION >= 20181029) {
                return mInputDeviceEx.isEnabledEx();
            }
        } catch (Exception ex) {
        }
        return true;
    }

    /**
     * Returns true only after the extension call completed without throwing; false means nothing
     * was attempted or the call failed.
     */
    public boolean enable() {
        try {
            if (mInputDeviceEx != null && EX_VERSION >= 20181029) {
                mInputDeviceEx.enableEx();
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Same contract as enable: false covers both a missing extension and a failed call.
     */
    public boolean disable() {
        try {
            if (mInputDeviceEx != null && EX_VERSION >= 20181029) {
                mInputDeviceEx.disableEx();
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }
}

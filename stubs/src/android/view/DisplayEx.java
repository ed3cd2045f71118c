/*
 * Stand-in for the NorreLio players' firmware, which these machines lack: the compile-time shape of
 * the firmware type, with the members the compat library calls. It declares no extension level,
 * so FrameworkExtensionInterfaceCompat.getVersion gives 0 and the compat classes take their
 * platform fallbacks.
 */
package android.view;

public interface DisplayEx {
    void setUserRotationEx(int rotation);

    int getUserRotationEx();

    VideoFormatEx[] getSupportedVideoFormatsEx();

    boolean requestVideoFormatEx(VideoFormatEx videoFormat);

    VideoFormatEx getVideoFormatEx();

    boolean setPreferredVideoFormatEx(VideoFormatEx videoFormat);

    VideoFormatEx getPreferredVideoFormatEx();
}

/*
 * Stand-in for the NorreLio players' firmware, which these machines lack: the compile-time shape of
 * the firmware type, with the members the compat library calls. It declares no extension level,
 * so FrameworkExtensionInterfaceCompat.getVersion gives 0 and the compat classes take their
 * platform fallbacks.
 */
package android.view;

/**
 * Video formats of the HDMI output; the VIC is the CEA-861 video identification code, 0 for the
 * formats that have none.
 */
public enum VideoFormatEx {
    INVALID(0), DEFAULT(0), AUTO(0),
    SD480P60(2), SD576P50(17),
    HD720P50(19), HD720P60(4),
    FHD1080P30(34), FHD1080P50(31), FHD1080P60(16),
    UHD2160P30(95), UHD2160P60(97);

    private final int mVic;

    VideoFormatEx(int vic) {
        mVic = vic;
    }

    public int getVIC() {
        return mVic;
    }

    /**
     * INVALID for a code no format has.
     */
    public static VideoFormatEx valueOf(int vic) {
        for (VideoFormatEx format : values()) {
            if (vic > 0 && format.mVic == vic) {
                return format;
            }
        }
        return INVALID;
    }

    /**
     * As valueOf(String), ignoring case.
     */
    public static VideoFormatEx valueOfIgnoreCase(String name) {
        for (VideoFormatEx format : values()) {
            if (format.name().equalsIgnoreCase(name)) {
                return format;
            }
        }
        throw new IllegalArgumentException("No video format " + name);
    }
}

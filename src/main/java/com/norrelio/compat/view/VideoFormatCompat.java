/*
 * Represents a video format by name, backed by an extension VideoFormatEx when one can be
 * resolved, and interns instances in a map keyed by the upper-cased name. Each constructor
 * registers its instance in that map, so the three static constants are registered from the start
 * and an exact-name lookup returns the same object each time. The valueOf overloads and
 * valueOfIgnoreCase read and extend the map under its own lock. They differ in whether a cached
 * entry that matches only up to case yields INVALID or that entry.
 */
package com.norrelio.compat.view;

import android.util.Log;
import android.view.VideoFormatEx;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;

import java.util.HashMap;
import java.util.Locale;

public class VideoFormatCompat {
    private static final String TAG = "VideoFormatCompat";

    private static final boolean DEBUG = true;
    private static void onException(Throwable throwable) {
        if (DEBUG) Log.d(TAG, "EX_VERSION=" + EX_VERSION , throwable);
    }

    public static final int EX_VERSION = FrameworkExtensionInterfaceCompat.getVersion("android.view.VideoFormatEx");

    /**
     * Must be declared before the static constants, because their constructors put entries into it
     * during class initialisation.
     */
    private static final HashMap<String, VideoFormatCompat> gUCaseMap = new HashMap<>();

    public static final VideoFormatCompat INVALID = new VideoFormatCompat("INVALID");
    public static final VideoFormatCompat DEFAULT = new VideoFormatCompat("DEFAULT");
    public static final VideoFormatCompat AUTO = new VideoFormatCompat("AUTO");

    private final String mName;
    private final VideoFormatEx mVideoFormatEx;

    /**
     * Used for the static constants; if VideoFormatEx cannot resolve the name, the failure is
     * logged and mVideoFormatEx stays null, so getVIC reports -1.
     */
    private VideoFormatCompat(String name) {
        VideoFormatEx videoFormatEx = null;
        try {
            if (EX_VERSION >= 20190919) {
                videoFormatEx = VideoFormatEx.valueOf(name);
            }
        } catch (Exception ex) {
            onException(ex);
        }

        mName = name;
        mVideoFormatEx = videoFormatEx;

        gUCaseMap.put(name.toUpperCase(Locale.ROOT), this);
    }

    private VideoFormatCompat(VideoFormatEx videoFormatEx) {
        mName = videoFormatEx.name();
        mVideoFormatEx = videoFormatEx;

        gUCaseMap.put(mName.toUpperCase(Locale.ROOT), this);
    }

    /**
     * A cached entry is returned only when its name equals the extension name exactly, while an
     * entry differing only in case yields INVALID; a null argument also yields INVALID.
     */
    public static VideoFormatCompat valueOf(VideoFormatEx videoFormatEx) {
        synchronized (gUCaseMap) {
            if (videoFormatEx != null) {
                VideoFormatCompat videoFormatCompat = gUCaseMap.get(videoFormatEx.name().toUpperCase(Locale.ROOT));
                if (videoFormatCompat == null) {
                    return new VideoFormatCompat(videoFormatEx);
                } else {
                    if (videoFormatCompat.name().equals(videoFormatEx.name())) return videoFormatCompat;
                    else return INVALID;
                }
            } else {
                return INVALID;
            }
        }
    }

    /**
     * Resolves the code through VideoFormatEx and then by name; a missing extension, a null result
     * or any exception all give INVALID.
     */
    public static VideoFormatCompat valueOf(int vic) {
        try {
            if (EX_VERSION >= 20190919) {
                VideoFormatEx videoFormatEx = VideoFormatEx.valueOf(vic);
                return VideoFormatCompat.valueOf(videoFormatEx.name());
            }
        } catch (Exception ex) {
            onException(ex);
        }

        return INVALID;
    }

    /**
     * The name must be non-null, since it is upper-cased outside any try block. Matching is
     * case-sensitive: AUTO is cached under the key AUTO, so valueOf("auto") finds it, fails the
     * exact equals check and returns INVALID.
     */
    public static VideoFormatCompat valueOf(String name) {
        synchronized (gUCaseMap) {
            VideoFormatCompat videoFormatCompat = gUCaseMap.get(name.toUpperCase(Locale.ROOT));
            if (videoFormatCompat == null) {
                VideoFormatEx videoFormatEx = null;
                try {
                    if (EX_VERSION >= 20190919) {
                        videoFormatEx = VideoFormatEx.valueOf(name);
                    }
                } catch (Exception ex) {
                    onException(ex);
                }
                if (videoFormatEx != null) {
                    return new VideoFormatCompat(videoFormatEx);
                } else {
                    return INVALID;
                }
            } else {
                if (videoFormatCompat.name().equals(name)) return videoFormatCompat;
                else return INVALID;
            }
        }
    }

    /**
     * Unlike valueOf(String), returns any cached entry whose upper-cased name matches, so
     * valueOfIgnoreCase("auto") returns AUTO; names not yet cached are resolved through
     * VideoFormatEx.valueOfIgnoreCase.
     */
    public static VideoFormatCompat valueOfIgnoreCase(String name) {
        synchronized (gUCaseMap) {
            VideoFormatCompat videoFormatCompat = gUCaseMap.get(name.toUpperCase(Locale.ROOT));
            if (videoFormatCompat == null) {
                VideoFormatEx videoFormatEx = null;
                try {
                    if (EX_VERSION >= 20190919) {
                        videoFormatEx = VideoFormatEx.valueOfIgnoreCase(name);
                    }
                } catch (Exception ex) {
                    onException(ex);
                }
                if (videoFormatEx != null) {
                    return new VideoFormatCompat(videoFormatEx);
                } else {
                    return INVALID;
                }
            } else {
                return videoFormatCompat;
            }
        }
    }

    VideoFormatEx getVideoFormatEx() {
        return mVideoFormatEx;
    }

    public String name() {
        return mName;
    }

    @Override
    public String toString() {
        return mName;
    }

    /**
     * Returns -1 when no extension format is attached or the call fails.
     */
    public int getVIC() {
        try {
            if (mVideoFormatEx != null && EX_VERSION >= 20190919) {
                return mVideoFormatEx.getVIC();
            }
        } catch (Exception ex) {
            onException(ex);
        }
        return -1;
    }
}

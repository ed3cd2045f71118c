/*
 * Holds four margin fractions (left, top, right, bottom). When the reported extension version is
 * above zero they live in a framework DisplayMarginEx; otherwise they live in four float fields.
 * Every constructor, setter, getter, equals and hashCode branches on EX_VERSION, so an instance
 * only ever uses one storage. parseFrom turns one to four percent tokens into an instance, and
 * toString writes the values back in the shortest matching form.
 */
package com.norrelio.compat.view;

import android.view.DisplayMarginEx;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;

import java.util.Arrays;

public class DisplayMarginCompat {
    private static final String TAG = DisplayMarginCompat.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Read once when the class loads and shared by all instances: above zero selects
     * DisplayMarginEx storage, zero or less selects the float fields.
     */
    public static final int EX_VERSION = FrameworkExtensionInterfaceCompat.getVersion("android.view.DisplayMarginEx");

    /**
     * These four fields are used only in fallback mode; otherwise they stay at their default 0.
     */
    private float mLeftCompat;
    private float mTopCompat;
    private float mRightCompat;
    private float mBottomCompat;
    /**
     * Null exactly when EX_VERSION is not above zero, so callers of getDisplayMarginEx must handle
     * null in fallback mode.
     */
    private final DisplayMarginEx mDisplayMarginEx;

    public DisplayMarginCompat() {
        if (EX_VERSION > 0) {
            mDisplayMarginEx = new DisplayMarginEx();
        } else {
            mDisplayMarginEx = null;
        }
    }

    /**
     * previous must be non-null, because both branches dereference it; with the extension, the
     * copy goes through DisplayMarginEx's copy constructor.
     */
    public DisplayMarginCompat(DisplayMarginCompat previous) {
        if (EX_VERSION > 0) {
            mDisplayMarginEx = new DisplayMarginEx(previous.mDisplayMarginEx);
        } else {
            mDisplayMarginEx = null;
            mLeftCompat = previous.mLeftCompat;
            mTopCompat = previous.mTopCompat;
            mRightCompat = previous.mRightCompat;
            mBottomCompat = previous.mBottomCompat;
        }
    }

    public DisplayMarginCompat(float left, float top, float right, float bottom) {
        if (EX_VERSION > 0) {
            mDisplayMarginEx = new DisplayMarginEx(left, top, right, bottom);
        } else {
            mDisplayMarginEx = null;
            this.mLeftCompat = left;
            this.mTopCompat = top;
            this.mRightCompat = right;
            this.mBottomCompat = bottom;
        }
    }

    /**
     * In fallback mode the argument is not read, so all four margins stay at 0.
     */
    public DisplayMarginCompat(DisplayMarginEx ex) {
        if (EX_VERSION > 0) {
            mDisplayMarginEx = new DisplayMarginEx(ex);
        } else {
            mDisplayMarginEx = null;
        }
    }

    public DisplayMarginEx getDisplayMarginEx() {
        return mDisplayMarginEx;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DisplayMarginCompat that = (DisplayMarginCompat) o;
        // Both objects see the same EX_VERSION, so that.mDisplayMarginEx is non-null here too; the
        // fallback branch compares floats with ==, so NaN never matches.
        if (EX_VERSION > 0) {
            return mDisplayMarginEx.equals(that.mDisplayMarginEx);
        } else {
            if (mLeftCompat != that.mLeftCompat) return false;
            if (mTopCompat != that.mTopCompat) return false;
            if (mRightCompat != that.mRightCompat) return false;
            return mBottomCompat == that.mBottomCompat;
        }
    }

    @Override
    public int hashCode() {
        if (EX_VERSION > 0) {
            return mDisplayMarginEx.hashCode();
        } else {
            return Arrays.hashCode(new float[]{mLeftCompat, mTopCompat, mRightCompat, mBottomCompat});
        }
    }

    @Override
    public String toString() {
        // Each value is clamped to 0..1 before printing, so a stored 1.5 prints as 100.00% and
        // -0.2 as 0.00%.
        float left = 0.0f, top = 0.0f, right = 0.0f, bottom = 0.0f;
        if (mDisplayMarginEx != null) {
            left = Math.min(Math.max(0.0f, mDisplayMarginEx.left), 1.0f);
            top = Math.min(Math.max(0.0f, mDisplayMarginEx.top), 1.0f);
            right = Math.min(Math.max(0.0f, mDisplayMarginEx.right), 1.0f);
            bottom = Math.min(Math.max(0.0f, mDisplayMarginEx.bottom), 1.0f);
        } else {
            left = Math.min(Math.max(0.0f, mLeftCompat), 1.0f);
            top = Math.min(Math.max(0.0f, mTopCompat), 1.0f);
            right = Math.min(Math.max(0.0f, mRightCompat), 1.0f);
            bottom = Math.min(Math.max(0.0f, mBottomCompat), 1.0f);
        }
        // Chooses the form: one value when all four are equal, two when left equals right and top
        // equals bottom (0.1, 0.2, 0.1, 0.2 gives "10.00% 20.00%"), otherwise all four.
        if (left ==  right && top == bottom) {
            if (left == top) {
                return String.format("%.2f%%", left * 100);
            } else {
                return String.format("%.2f%% %.2f%%", left * 100, top * 100);
            }
        } else {
            return String.format("%.2f%% %.2f%% %.2f%% %.2f%%", left * 100, top * 100, right * 100, bottom * 100);
        }
    }

    /**
     * value must be non-null. A blank string gives a default instance, and any token that lacks a
     * trailing % or falls outside 0..100 gives null. Because the split limit is 4, "1% 2% 3% 4%
     * 5%" leaves "4% 5%" as the last token, which fails to parse and returns null.
     */
    public static DisplayMarginCompat parseFrom(String value) {
        value = value.trim();
        if (value.isEmpty()) {
            return new DisplayMarginCompat();
        }
        String[] splitted = value.split("\\s+", 4);
        float[] result = new float[4];
        for (int i = 0; i < result.length; ++i) {
            float v = 0.0f;
            if (i < splitted.length) {
                String s = splitted[i];
                if (s.endsWith("%")) {
                    try {
                        s = s.substring(0, s.length() - 1);
                        v = Float.parseFloat(s);
                        v /= 100.0f;
                        // The negated range test also rejects NaN, since every comparison with NaN
                        // is false.
                        if (!(0.0f <= v && v <= 1.0f)) return null;
                    } catch (Exception e) {
                        return null;
                    }
                } else {
                    return null;
                }
            } else if (i >= 1) {
                // Missing values repeat earlier ones, as in CSS margin shorthand
                v = result[(i - 1) / 2];
            }
            // Fill-in index (i - 1) / 2 copies left into top and right, and top into bottom: "10%
            // 20% 30%" gives 0.1, 0.2, 0.3, 0.2.
            result[i] = v;
        }
        return new DisplayMarginCompat(result[0], result[1], result[2], result[3]);
    }

    /**
     * In extension mode this writes into the same DisplayMarginEx that getDisplayMarginEx hands
     * out; unlike parseFrom, no range check is applied.
     */
    public void set(float left, float top, float right, float bottom) {
        if (EX_VERSION > 0) {
            mDisplayMarginEx.set(left, top, right, bottom);
        } else {
            this.mLeftCompat = left;
            this.mTopCompat = top;
            this.mRightCompat = right;
            this.mBottomCompat = bottom;
        }
    }

    /**
     * The per-side setters and getters below use the same split and also accept any float.
     */
    public void setLeft(float value) {
        if (EX_VERSION > 0) {
            mDisplayMarginEx.left = value;
        } else {
            mLeftCompat = value;
        }
    }

    public void setTop(float value) {
        if (EX_VERSION > 0) {
            mDisplayMarginEx.top = value;
        } else {
            mTopCompat = value;
        }
    }

    public void setRight(float value) {
        if (EX_VERSION > 0) {
            mDisplayMarginEx.right = value;
        } else {
            mRightCompat = value;
        }
    }

    public void setBottom(float value) {
        if (EX_VERSION > 0) {
            mDisplayMarginEx.bottom = value;
        } else {
            mBottomCompat = value;
        }
    }

    public float getLeft() {
        if (EX_VERSION > 0) {
            return mDisplayMarginEx.left;
        } else {
            return mLeftCompat;
        }
    }

    public float getTop() {
        if (EX_VERSION > 0) {
            return mDisplayMarginEx.top;
        } else {
            return mTopCompat;
        }
    }

    public float getRight() {
        if (EX_VERSION > 0) {
            return mDisplayMarginEx.right;
        } else {
            return mRightCompat;
        }
    }

    public float getBottom() {
        if (EX_VERSION > 0) {
            return mDisplayMarginEx.bottom;
        } else {
            return mBottomCompat;
        }
    }

}

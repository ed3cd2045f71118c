/*
 * Stand-in for the NorreLio players' firmware, which these machines lack: the compile-time shape of
 * the firmware type, with the members the compat library calls. It declares no extension level,
 * so FrameworkExtensionInterfaceCompat.getVersion gives 0 and the compat classes take their
 * platform fallbacks.
 */
package android.view;

/**
 * Margins of the picture on a display, as fractions of its size.
 */
public class DisplayMarginEx {
    public float left;
    public float top;
    public float right;
    public float bottom;

    public DisplayMarginEx() {
    }

    public DisplayMarginEx(DisplayMarginEx other) {
        this(other.left, other.top, other.right, other.bottom);
    }

    public DisplayMarginEx(float left, float top, float right, float bottom) {
        set(left, top, right, bottom);
    }

    public void set(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DisplayMarginEx)) return false;
        DisplayMarginEx that = (DisplayMarginEx) o;
        return left == that.left && top == that.top && right == that.right && bottom == that.bottom;
    }
}

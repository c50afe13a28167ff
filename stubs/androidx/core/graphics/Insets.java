/*
 * Stand-in for androidx.core's Insets (Google's repository only): four pixel edges, made from the
 * platform's android.graphics.Insets or from four values.
 */
package androidx.core.graphics;

/**
 * There is no equals or hashCode here, so two Insets with the same edges compare unequal, unlike
 * the library's.
 */
public final class Insets {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    private Insets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public static Insets of(int left, int top, int right, int bottom) {
        return new Insets(left, top, right, bottom);
    }

    public static Insets toCompatInsets(android.graphics.Insets insets) {
        return of(insets.left, insets.top, insets.right, insets.bottom);
    }

    @Override
    public String toString() {
        return "Insets{left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom + "}";
    }
}

package widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the context's theme attributes, and the state sets the tint lists use.
 */
public final class ThemeColors {
    /**
     * A negated attribute matches only when that state is absent, here when not enabled.
     */
    public static final int[] DISABLED_STATE = {-android.R.attr.state_enabled};
    public static final int[] PRESSED_STATE = {android.R.attr.state_pressed};
    public static final int[] FOCUSED_STATE = {android.R.attr.state_focused};
    public static final int[] CHECKED_STATE = {android.R.attr.state_checked};
    /**
     * An empty state set matches any state.
     */
    public static final int[] EMPTY_STATE = new int[0];

    private ThemeColors() {
    }

    /** The theme's colour for attr, or 0 when the theme does not set it. */
    public static int color(Context context, int attr) {
        // With no attribute set, only the theme supplies values; finally recycles the array even
        // when reading throws.
        TypedArray a = context.obtainStyledAttributes(null, new int[]{attr});
        try {
            // An unset attribute and a theme colour of 0 both give 0.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The theme's colour state list for attr, or null when the theme does not set it. */
    public static ColorStateList colorStateList(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(null, new int[]{attr});
        try {
            return a.hasValue(0) ? a.getColorStateList(0) : null;
        } finally {
            a.recycle();
        }
    }

    /**
     * The disabled form of attr's colour: the disabled entry of a stateful list, else the colour
     * faded by the theme's android:disabledAlpha.
     */
    public static int disabledColor(Context context, int attr) {
        ColorStateList list = colorStateList(context, attr);
        if (list != null && list.isStateful()) {
            return list.getColorForState(DISABLED_STATE, list.getDefaultColor());
        }
        TypedValue value = new TypedValue();
        // Half opacity is used when the theme has no disabledAlpha.
        float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                ? value.getFloat() : 0.5f;
        int color = color(context, attr);
        // Only alpha is scaled: an opaque colour at 0.38 gets round(255 × 0.38) = 97, with the
        // same RGB.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color),
                Color.blue(color));
    }
}

/*
 * Holds the default tint blend mode. The class cannot be instantiated.
 */
package widget;

import android.graphics.PorterDuff;

public final class DrawableTint {
    public static final PorterDuff.Mode DEFAULT_MODE = PorterDuff.Mode.SRC_IN;

    private DrawableTint() {
    }
}

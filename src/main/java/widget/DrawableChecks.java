package widget;

import android.graphics.drawable.Drawable;

public final class DrawableChecks {
    private DrawableChecks() {
    }

    /** True when the drawable shares a constant state, so tinting it must work on a copy. */
    public static boolean shouldMutate(Drawable drawable) {
        // A null drawable throws NullPointerException here.
        return drawable.getConstantState() != null;
    }
}

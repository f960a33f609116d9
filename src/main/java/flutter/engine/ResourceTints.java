/*
 * Resolves tint colors for resource ids and passes activity results to text-processing handlers;
 * each instance is built for one of these two jobs. resolveColorStateList searches int id tables,
 * while onActivityResult reads resultListeners as a set of ProcessTextHandler. Calling a method on
 * an instance built for the other job fails on the cast. The static helpers build pressed, focused
 * and disabled tint lists and apply cached color filters to drawables.
 */
package flutter.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.ColorUtils;

import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import reply.ReplyCallback;

import text.ProcessTextHandler;

import widget.DrawableChecks;
import widget.DrawableTint;
import widget.FilterCache;
import widget.ThemeColors;

// Holds either the tint resource id tables or the activity listener sets, depending on the constructor used.
public final class ResourceTints {
    public final Object owner;
    public final Object buttonIds;
    public final Object resultListeners;
    public final Object switchIds;
    public final Object toolbarIds;
    public final Object indicatorIds;

    /**
     * Only this constructor makes resolveColorStateList usable. containsId searches its tables
     * linearly, so order within a table does not matter.
     */
    public ResourceTints() {
        this.owner = new int[]{2131165267, 2131165265, 2131165184};
        this.buttonIds = new int[]{2131165208, 2131165249, 2131165215, 2131165210, 2131165211, 2131165214, 2131165213};
        this.resultListeners = new int[]{2131165264, 2131165266, 2131165201, 2131165257, 2131165258, 2131165260,
                2131165262, 2131165259, 2131165261, 2131165263};
        this.switchIds = new int[]{2131165239, 2131165199, 2131165238};
        this.toolbarIds = new int[]{2131165255, 2131165268};
        this.indicatorIds = new int[]{2131165187, 2131165193, 2131165188, 2131165194};
    }

    /**
     * Only this constructor makes onActivityResult usable. Every set starts empty, and owner holds
     * the activity.
     */
    public ResourceTints(Activity activity, androidx.lifecycle.Lifecycle lifecycle) {
        this.buttonIds = new HashSet<>();
        this.resultListeners = new HashSet<>();
        this.switchIds = new HashSet<>();
        this.toolbarIds = new HashSet<>();
        this.indicatorIds = new HashSet<>();
        this.owner = activity;
        new HiddenLifecycleReference(lifecycle);
    }

    /**
     * Linear scan that returns true on the first equal element. An empty array gives false, and a
     * null array throws NullPointerException.
     */
    public static boolean containsId(int[] ids, int id) {
        for (int candidate : ids) {
            if (candidate == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds four entries, matched in order: disabled, pressed, focused, then the fallback.
     * Pressed and focused both show the highlight composited over color. With color 0, a fully
     * transparent background, compositing returns the highlight unchanged, so pressed and focused
     * show the plain highlight and the fallback is transparent.
     */
    public static ColorStateList createTintStateList(Context context, int color) {
        int[][] states = new int[4][2];
        int highlight = ThemeColors.color(context, 2130903130);
        int disabled = ThemeColors.disabledColor(context, 2130903128);
        states[0] = ThemeColors.DISABLED_STATE;
        states[1] = ThemeColors.PRESSED_STATE;
        states[2] = ThemeColors.FOCUSED_STATE;
        states[3] = ThemeColors.EMPTY_STATE;
        return new ColorStateList(states, new int[]{disabled, ColorUtils.compositeColors(highlight, color),
                ColorUtils.compositeColors(highlight, color), color});
    }

    /**
     * Drawables that DrawableChecks approves are mutated first, so the filter goes on their own
     * copy of the state and not on state shared with other drawables.
     */
    public static void applyTint(Drawable drawable, int color, PorterDuff.Mode mode) {
        if (DrawableChecks.shouldMutate(drawable)) {
            drawable = drawable.mutate();
        }
        // A null mode falls back to DrawableTint.DEFAULT_MODE.
        if (mode == null) {
            mode = DrawableTint.DEFAULT_MODE;
        }
        PorterDuffColorFilter filter;
        // The cache lookup runs under the DrawableTint class lock, so it never overlaps other code
        // holding that lock.
        synchronized (DrawableTint.class) {
            filter = FilterCache.obtain(color, mode);
        }
        drawable.setColorFilter(filter);
    }

    /**
     * Needs the int tables from the no-argument constructor. Checks run in order: six single ids,
     * then the pair 2131165251 and 2131165252, then buttonIds, toolbarIds and indicatorIds, then
     * 2131165248; any other id gives null. For example, 2131165249 matches none of the single ids
     * or the pair, is found in buttonIds, and gets the theme list for 2130903131.
     */
    public ColorStateList resolveColorStateList(Context context, int id) {
        if (id == 2131165204) {
            return context.getColorStateList(2131034132);
        }
        if (id == 2131165254) {
            return context.getColorStateList(2131034135);
        }
        if (id == 2131165253) {
            int[][] states = new int[3][];
            int[] colors = new int[3];
            ColorStateList baseList = ThemeColors.colorStateList(context, 2130903135);
            // With no stateful theme list, the disabled color comes from disabledColor and the
            // fallback from the plain theme color. Otherwise both come from the list, with 0 as
            // the disabled color if the list has no entry for that state. The checked color is the
            // same in both cases.
            if (baseList == null || !baseList.isStateful()) {
                states[0] = ThemeColors.DISABLED_STATE;
                colors[0] = ThemeColors.disabledColor(context, 2130903135);
                states[1] = ThemeColors.CHECKED_STATE;
                colors[1] = ThemeColors.color(context, 2130903129);
                states[2] = ThemeColors.EMPTY_STATE;
                colors[2] = ThemeColors.color(context, 2130903135);
            } else {
                states[0] = ThemeColors.DISABLED_STATE;
                colors[0] = baseList.getColorForState(states[0], 0);
                states[1] = ThemeColors.CHECKED_STATE;
                colors[1] = ThemeColors.color(context, 2130903129);
                states[2] = ThemeColors.EMPTY_STATE;
                colors[2] = baseList.getDefaultColor();
            }
            return new ColorStateList(states, colors);
        }
        if (id == 2131165192) {
            return createTintStateList(context, ThemeColors.color(context, 2130903128));
        }
        if (id == 2131165186) {
            return createTintStateList(context, 0);
        }
        if (id == 2131165191) {
            return createTintStateList(context, ThemeColors.color(context, 2130903126));
        }
        // Ids 2131165251 and 2131165252 skip the table checks and get the list at the end.
        if (id != 2131165251 && id != 2131165252) {
            if (containsId((int[]) this.buttonIds, id)) {
                return ThemeColors.colorStateList(context, 2130903131);
            }
            if (containsId((int[]) this.toolbarIds, id)) {
                return context.getColorStateList(2131034131);
            }
            if (containsId((int[]) this.indicatorIds, id)) {
                return context.getColorStateList(2131034130);
            }
            if (id != 2131165248) {
                return null;
            }
            return context.getColorStateList(2131034133);
        }
        return context.getColorStateList(2131034134);
    }

    /**
     * Needs the sets from the activity constructor. The loop runs over a copy, so replies that
     * change resultListeners do not disturb it. Every handler with a pending entry for requestCode
     * is replied to and loses that entry, so a repeated result with the same code finds nothing.
     * The method returns true if at least one handler was replied to.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        Iterator it = new HashSet<>((HashSet) this.resultListeners).iterator();
        boolean handled = false;
        while (it.hasNext()) {
            HashMap map = ((ProcessTextHandler) it.next()).pendingResults;
            // The int key is boxed to Integer for both the lookup and the removal, so it matches
            // Integer keys.
            if (map.containsKey(requestCode)) {
                // Any result other than RESULT_OK replies with null text.
                String text = resultCode == Activity.RESULT_OK ? intent.getStringExtra(Intent.EXTRA_PROCESS_TEXT) : null;
                ((ReplyCallback) map.remove(Integer.valueOf(requestCode))).reply(text);
                handled = true;
            }
        }
        return handled;
    }
}

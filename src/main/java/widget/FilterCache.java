/*
 * Shares filters across callers, so equal colour and mode pairs reuse one object.
 */
package widget;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the most recently used colour filters, one per colour and mode; callers hold the
 * DrawableTint class lock.
 */
public final class FilterCache {
    private static final int MAX_SIZE = 6;
    private static final Map<String, PorterDuffColorFilter> CACHE =
            new LinkedHashMap<String, PorterDuffColorFilter>(MAX_SIZE, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, PorterDuffColorFilter> eldest) {
                    // Adding a seventh entry evicts the eldest, so the cache keeps at most six.
                    return size() > MAX_SIZE;
                }
            };

    private FilterCache() {
    }

    public static PorterDuffColorFilter obtain(int color, PorterDuff.Mode mode) {
        // Colour 255 with SRC_IN gets the key 255:SRC_IN. On a miss, the filter is created and
        // stored.
        String key = color + ":" + mode;
        PorterDuffColorFilter filter = CACHE.get(key);
        if (filter == null) {
            filter = new PorterDuffColorFilter(color, mode);
            CACHE.put(key, filter);
        }
        return filter;
    }
}

/* Stand-in for a piece of the Flutter engine, which is not rebuilt here: the loader of the engine's native
 * library; there is no native library here, so it only notes that it was asked. */
package loader;

import android.content.Context;

public final class NativeLoader {
    public static final class Settings {
        public boolean enabled = true;
    }

    public final Settings settings = new Settings();
    public volatile boolean initialized;

    public void startInit(Context context) {
    }

    public void ensureInit(Context context, String[] args) {
        initialized = true;
    }
}

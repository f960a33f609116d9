package flutter.engine;

import android.util.SparseArray;

import java.util.HashSet;

public final class RestartHandler implements RestartCallback {
    public final FlutterEngineHost host;

    public RestartHandler(FlutterEngineHost host) {
        this.host = host;
    }

    @Override
    public final void onBeforeRestart() {
        FlutterEngineHost flutterEngineHost = this.host;
        for (RestartCallback callback : (HashSet<RestartCallback>) flutterEngineHost.restartListeners) {
            callback.onBeforeRestart();
        }
        // Dispose every remaining platform view, always taking the first key.
        while (true) {
            io.flutter.plugin.platform.j_2 platformViews = flutterEngineHost.platformViews;
            SparseArray sparseArray = platformViews.k;
            if (sparseArray.size() <= 0) {
                break;
            }
            // The loop ends only if t removes the key it is given; otherwise it keeps taking the
            // same first key.
            int keyAt = sparseArray.keyAt(0);
            platformViews.u.t(keyAt);
        }
        while (true) {
            io.flutter.plugin.platform.i_2 platformViewsHelper = flutterEngineHost.platformViewsHelper;
            SparseArray sparseArray2 = platformViewsHelper.g;
            if (sparseArray2.size() <= 0) {
                break;
            }
            // The same rule applies here: t must remove that key for the loop to end.
            int keyAt = sparseArray2.keyAt(0);
            platformViewsHelper.m.t(keyAt);
        }
        // Cleared last, after every platform view is gone.
        flutterEngineHost.accessibilityChannel.listener = null;
    }

    @Override
    public final void onAfterRestart() {
    }
}

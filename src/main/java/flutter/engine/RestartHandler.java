package flutter.engine;

import android.util.SparseArray;

import io.flutter.plugin.platform.PlatformViewsController;
import io.flutter.plugin.platform.PlatformViewsController2;

public final class RestartHandler implements RestartCallback {
    public final FlutterEngineHost host;

    public RestartHandler(FlutterEngineHost host) {
        this.host = host;
    }

    @Override
    public final void onBeforeRestart() {
        for (RestartCallback callback : this.host.restartListeners) {
            callback.onBeforeRestart();
        }
        // Dispose every remaining platform view, always taking the first key.
        while (true) {
            PlatformViewsController platformViews = this.host.platformViews;
            SparseArray sparseArray = platformViews.platformViews;
            if (sparseArray.size() <= 0) {
                break;
            }
            // The loop ends only if dispose removes the key it is given; otherwise it keeps taking
            // the same first key.
            int keyAt = sparseArray.keyAt(0);
            platformViews.channelHandler.dispose(keyAt);
        }
        while (true) {
            PlatformViewsController2 platformViewsHelper = this.host.platformViewsHelper;
            SparseArray sparseArray2 = platformViewsHelper.platformViews;
            if (sparseArray2.size() <= 0) {
                break;
            }
            // The same rule applies here: dispose must remove that key for the loop to end.
            int keyAt = sparseArray2.keyAt(0);
            platformViewsHelper.channelHandler.dispose(keyAt);
        }
        // Cleared last, after every platform view is gone.
        this.host.accessibilityChannel.listener = null;
    }

    @Override
    public final void onAfterRestart() {
    }
}

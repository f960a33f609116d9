/* Stand-in for a piece of the Flutter engine, which is not rebuilt here: the second platform-views controller.
 * platformViews holds its platform views by id; channelHandler.dispose(id) disposes one and removes it. */
package io.flutter.plugin.platform;

import android.util.SparseArray;

import io.flutter.embedding.engine.FlutterJNI;

public final class PlatformViewsController2 {
    public Object registry;
    public FlutterJNI flutterJNI;
    public final SparseArray<Object> platformViews = new SparseArray<>();
    public final PlatformViewsController2 channelHandler = this;

    public void dispose(int id) {
        platformViews.remove(id);
    }
}

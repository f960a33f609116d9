/* Stand-in for a piece of the Flutter engine, which is not rebuilt here: the platform-views controller. k holds
 * the platform views by id; t(id) disposes one and removes it. */
package io.flutter.plugin.platform;

import android.util.SparseArray;

import io.flutter.embedding.engine.FlutterJNI;

public final class j_2 {
    public Object a;
    public FlutterJNI d;
    public final SparseArray<Object> k = new SparseArray<>();
    public final j_2 u = this;

    public void t(int id) {
        k.remove(id);
    }
}

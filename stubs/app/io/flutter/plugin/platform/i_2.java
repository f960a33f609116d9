/* Stand-in for a piece of the Flutter engine, which is not rebuilt here: the second platform-views controller. g
 * holds its platform views by id; t(id) disposes one and removes it. */
package io.flutter.plugin.platform;

import android.util.SparseArray;

import io.flutter.embedding.engine.FlutterJNI;

public final class i_2 {
    public Object a;
    public FlutterJNI d;
    public final SparseArray<Object> g = new SparseArray<>();
    public final i_2 m = this;

    public void t(int id) {
        g.remove(id);
    }
}

/* Stand-in for a piece of the Flutter engine, which is not rebuilt here: the renderer, which draws nothing here. */
package io.flutter.embedding.engine.renderer;

import io.flutter.embedding.engine.FlutterJNI;

public final class j_2 {
    public final FlutterJNI jni;

    public j_2(FlutterJNI jni) {
        this.jni = jni;
    }
}

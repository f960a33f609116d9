/* Stand-in for a piece of the Flutter engine, which is not rebuilt here: the renderer, which draws nothing here. */
package io.flutter.embedding.engine.renderer;

import io.flutter.embedding.engine.FlutterJNI;

public final class FlutterRenderer {
    public final FlutterJNI jni;

    public FlutterRenderer(FlutterJNI jni) {
        this.jni = jni;
    }
}

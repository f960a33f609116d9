/* Stand-in for a piece of the Flutter engine, which is not rebuilt here: the engine's shared services (the native
 * loader). */
package services;

import bridge.MessageBridge;

import io.flutter.embedding.engine.FlutterJNI;

import loader.NativeLoader;

public final class EngineServices {
    private static final EngineServices INSTANCE = new EngineServices(null, null);

    public final NativeLoader loader = new NativeLoader();
    public final MessageBridge bridge;
    public final FlutterJNI jni;

    public EngineServices(MessageBridge bridge, FlutterJNI jni) {
        this.bridge = bridge;
        this.jni = jni;
    }

    public static EngineServices instance() {
        return INSTANCE;
    }
}

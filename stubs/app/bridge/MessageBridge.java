/* Stand-in for a piece of the Flutter engine, which is not rebuilt here: the engine's message bridge. It hands
 * each call from Dart to the handler registered for its channel, and sends events back to Dart
 * through the JNI. */
package bridge;

import android.content.res.AssetManager;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import reply.ReplyCallback;
import reply.StateSink;

public final class MessageBridge {
    public interface Handler {
        void handle(String channel, MethodCall call, ReplyCallback reply);
    }

    public final FlutterJNI jni;
    public final AssetManager assets;
    public final long engineId;
    private final Map<String, MethodHandler> handlers = new ConcurrentHashMap<>();
    public final Handler messageHandler = this::dispatch;

    public MessageBridge(FlutterJNI jni, AssetManager assets, long engineId) {
        this.jni = jni;
        this.assets = assets;
        this.engineId = engineId;
    }

    public void setMethodHandler(String channel, MethodHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    /** The stream of events on channel, as Dart receives them. */
    public StateSink eventSink(String channel) {
        return event -> jni.dispatchToDart(channel, event);
    }

    private void dispatch(String channel, MethodCall call, ReplyCallback reply) {
        MethodHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.error("notImplemented", "no handler on channel " + channel);
            return;
        }
        handler.onMethodCall(call, reply);
    }
}

/* Stand-in for a piece of the Flutter engine, which is not rebuilt here: the engine's JNI handle. It keeps the
 * handlers and controllers it is given, and is the entry by which the host side delivers a call from
 * Dart, receives what the app sends to Dart, and fires an engine restart. */
package io.flutter.embedding.engine;

import bridge.MessageBridge;
import bridge.MethodCall;

import flutter.engine.RestartCallback;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.BiConsumer;

import reply.ReplyCallback;

public class FlutterJNI {
    private volatile boolean attached;
    private MessageBridge.Handler platformMessageHandler;
    private final Set<RestartCallback> engineLifecycleListeners = new CopyOnWriteArraySet<>();
    private volatile BiConsumer<String, Object> dartReceiver;
    public Object platformViewsController;
    public Object platformViewsController2;
    public Object localizationPlugin;
    public Object deferredComponentManager;

    public boolean isAttached() {
        return attached;
    }

    public void attachToNative() {
        attached = true;
    }

    public void setPlatformMessageHandler(MessageBridge.Handler handler) {
        platformMessageHandler = handler;
    }

    public void addEngineLifecycleListener(RestartCallback listener) {
        engineLifecycleListeners.add(listener);
    }

    public void setPlatformViewsController(Object controller) {
        platformViewsController = controller;
    }

    public void setPlatformViewsController2(Object controller) {
        platformViewsController2 = controller;
    }

    public void setLocalizationPlugin(Object plugin) {
        localizationPlugin = plugin;
    }

    public void setDeferredComponentManager(Object manager) {
        deferredComponentManager = manager;
    }

    /** A call from Dart on a channel, answered through reply. */
    public void handlePlatformMessage(String channel, MethodCall call, ReplyCallback reply) {
        if (platformMessageHandler == null) {
            reply.error("unattached", "no message handler for " + channel);
            return;
        }
        platformMessageHandler.handle(channel, call, reply);
    }

    /** Where messages the app sends to Dart arrive (channel, message). */
    public void setDartReceiver(BiConsumer<String, Object> receiver) {
        dartReceiver = receiver;
    }

    public void dispatchToDart(String channel, Object message) {
        BiConsumer<String, Object> receiver = dartReceiver;
        if (receiver != null) receiver.accept(channel, message);
    }

    /** A hot restart of the Dart side. */
    public void restartEngine() {
        for (RestartCallback listener : engineLifecycleListeners) listener.onBeforeRestart();
        for (RestartCallback listener : engineLifecycleListeners) listener.onAfterRestart();
    }
}

/* Stand-in for a piece of the Flutter engine, which is not rebuilt here: the registry of engines whose plugins
 * are registered automatically. */
package common;

import flutter.engine.FlutterEngineHost;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class Closeables {
    public static final Set<FlutterEngineHost> registered = new CopyOnWriteArraySet<>();

    private Closeables() {
    }

    public static void register(FlutterEngineHost host) {
        registered.add(host);
    }
}

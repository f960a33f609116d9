/* Stand-in for a piece of the Flutter engine, which is not rebuilt here: the engine's error log, which notes
 * each engine that is set up. */
package diagnostics;

import android.content.Context;
import android.util.Log;

import flutter.engine.FlutterEngineHost;

public final class ErrorLogger {
    private ErrorLogger() {
    }

    public static void install(Context context, FlutterEngineHost host) {
        Log.i("FlutterEngine", "engine " + host.id + " ready in " + context.getPackageName());
    }
}

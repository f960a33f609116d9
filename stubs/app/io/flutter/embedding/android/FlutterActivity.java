/* Stand-in for a piece of the Flutter engine, which is not rebuilt here: the Flutter activity. It creates the
 * app's FlutterEngineHost, lets the subclass configure it, attaches the plugins to itself and hands
 * activity results to them. */
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;

import flutter.engine.FlutterEngineHost;

import io.flutter.plugin.platform.PlatformViewsController;

public class FlutterActivity extends Activity {
    protected FlutterEngineHost engine;
    private volatile Lifecycle.State state = Lifecycle.State.INITIALIZED;
    /**
     * Observers are ignored here and the state only goes through created, resumed and destroyed.
     * The real FlutterActivity keeps a lifecycle registry that notifies its observers of each
     * change.
     */
    private final Lifecycle lifecycle = new Lifecycle() {
        @Override
        public void addObserver(LifecycleObserver observer) {
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
        }

        @Override
        public Lifecycle.State getCurrentState() {
            return state;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        state = Lifecycle.State.CREATED;
        engine = new FlutterEngineHost(this, null, new PlatformViewsController(), true, true);
        configureFlutterEngine(engine);
        engine.plugins.attachToActivity(this, lifecycle);
        setContentView(new FlutterView(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        state = Lifecycle.State.RESUMED;
    }

    @Override
    protected void onDestroy() {
        state = Lifecycle.State.DESTROYED;
        super.onDestroy();
    }

    public void configureFlutterEngine(FlutterEngineHost engine) {
    }

    public FlutterEngineHost getFlutterEngine() {
        return engine;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        engine.plugins.onActivityResult(requestCode, resultCode, data);
    }
}

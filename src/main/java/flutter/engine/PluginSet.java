/*
 * Collects an engine's plugins. Once an activity is attached, it wires each process-text handler
 * to that activity and to the tints' result listeners. onActivityResult forwards results to those
 * tints.
 */
package flutter.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import text.ProcessTextHandler;

/**
 * The plugins of one engine; attaching an activity makes the activity form of ResourceTints and
 * registers each process-text handler among its result listeners.
 */
public final class PluginSet {
    public final Context context;
    public final FlutterEngineHost host;
    public final List<Object> plugins = new ArrayList<>();
    public ResourceTints activityTints;

    public PluginSet(Context context, FlutterEngineHost host) {
        this.context = context;
        this.host = host;
    }

    public void add(Object plugin) {
        plugins.add(plugin);
        // Plugins added after attachToActivity are attached at once. Earlier ones wait for it.
        if (activityTints != null) attach(plugin);
    }

    public void attachToActivity(Activity activity, Lifecycle lifecycle) {
        // Each attach creates a new ResourceTints, so a second activity replaces the first and
        // every plugin is attached again.
        activityTints = new ResourceTints(activity, lifecycle);
        for (Object plugin : plugins) attach(plugin);
    }

    private void attach(Object plugin) {
        if (plugin instanceof ProcessTextHandler) {
            ((ProcessTextHandler) plugin).activity = (Activity) activityTints.owner;
            ((HashSet<Object>) activityTints.resultListeners).add(plugin);
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // False until an activity is attached. After that, ResourceTints decides.
        return activityTints != null && activityTints.onActivityResult(requestCode, resultCode, data);
    }
}

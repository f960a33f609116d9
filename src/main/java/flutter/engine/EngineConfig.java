/*
 * Mutable settings holder for starting an engine: only the context is fixed, enabled starts true,
 * verbose starts false, and the other fields start null.
 */
package flutter.engine;

import android.content.Context;

import bridge.EntryPoint;

import java.util.List;

public final class EngineConfig {
    public EntryPoint entryPoint;
    public String name;
    public List arguments;
    public boolean enabled = true;
    public boolean verbose = false;
    public final Context context;

    public EngineConfig(Context context) {
        this.context = context;
    }
}

/* Stand-in for a piece of the Flutter engine, which is not rebuilt here: the accessibility channel; listener is
 * the engine's accessibility listener, cleared on a restart. */
package channels;

import bridge.MessageBridge;

public final class ToggleChannel {
    public final MessageBridge bridge;
    public final boolean enabled;
    public Object listener;

    public ToggleChannel(MessageBridge bridge, boolean enabled) {
        this.bridge = bridge;
        this.enabled = enabled;
    }
}

/* Stand-in for a piece of the Flutter engine, which is not rebuilt here: one of the engine's system channels,
 * which the app's code only creates. */
package channels;

import bridge.MessageBridge;

public final class BasicChannel {
    public final MessageBridge bridge;

    public BasicChannel(MessageBridge bridge) {
        this.bridge = bridge;
    }
}

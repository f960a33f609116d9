/* Stand-in for a piece of the Flutter engine, which is not rebuilt here: the lifecycle channel, which the app's
 * code only creates. */
package listeners;

import bridge.MessageBridge;

public final class BridgeObserver {
    public final MessageBridge bridge;

    public BridgeObserver(MessageBridge bridge) {
        this.bridge = bridge;
    }
}

/* Stand-in for a piece of the Flutter engine, which is not rebuilt here: one of the engine's numbered system
 * channels, which the app's code only creates. */
package channels;

import bridge.MessageBridge;

public final class CodedChannel {
    public final MessageBridge bridge;
    public final int code;

    public CodedChannel(MessageBridge bridge, int code) {
        this.bridge = bridge;
        this.code = code;
    }
}

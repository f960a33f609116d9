/* Stand-in for a piece of the Flutter engine, which is not rebuilt here: the handler of one method channel. */
package bridge;

import reply.ReplyCallback;

public interface MethodHandler {
    void onMethodCall(MethodCall call, ReplyCallback result);
}

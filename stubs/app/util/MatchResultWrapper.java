/* Stand-in for a piece of the Flutter engine, which is not rebuilt here: an engine channel. The form given a
 * PackageManager is the process-text channel: it hands calls on "flutter/processtext" to its
 * handler. */
package util;

import android.content.pm.PackageManager;

import bridge.MessageBridge;

import text.ProcessTextHandler;

public final class MatchResultWrapper {
    public final MessageBridge bridge;
    public final int code;
    public final PackageManager packageManager;
    public ProcessTextHandler handler;

    public MatchResultWrapper(MessageBridge bridge, int code) {
        this.bridge = bridge;
        this.code = code;
        this.packageManager = null;
    }

    public MatchResultWrapper(MessageBridge bridge, PackageManager packageManager) {
        this.bridge = bridge;
        this.code = -1;
        this.packageManager = packageManager;
        bridge.setMethodHandler("flutter/processtext", (call, result) -> {
            if (handler == null) result.error("unavailable", "no process-text handler");
            else handler.onMethodCall(call, result);
        });
    }
}

/*
 * Runnable that holds a target and an argument and, by kind, passes them to one of eight actions.
 * These are replies to a ReplyCallback with a ping Integer, a traffic Triple or a String; tile and
 * main-activity launches; a broadcast's run-once work; and state delivery to a sink or to
 * VpnManager listeners. Both fields are Object, so each kind must be paired with matching types,
 * or the cast throws ClassCastException.
 */
package com.telbelio.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;

import kotlin.Triple;

import reply.ReplyCallback;
import reply.StateSink;

public final class SyncRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public SyncRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kinds 0 to 6 each pick a fixed action. Any other value, including a negative one,
        // notifies VpnManager listeners with target as the Context.
        switch (this.kind) {
            case 0:
                MainActivity.replyPing((ReplyCallback) this.target, (Integer) this.argument);
                break;
            case 1:
                MainActivity.replyTraffic((ReplyCallback) this.target, (Triple) this.argument);
                break;
            case 2:
                MainActivity.replyString((ReplyCallback) this.target, (String) this.argument);
                break;
            case 3:
                // Here target is the Handler and argument is the activity.
                TileActionActivity.startMainActivity((Handler) this.target, (TileActionActivity) this.argument);
                break;
            // Kind 4 reads only argument; target is not used.
            case 4:
                ((TileWorkService) this.argument).openMainActivity();
                break;
            case 5:
                BgReceiver.runOnceAndFinish((Context) this.target, (BroadcastReceiver.PendingResult) this.argument);
                break;
            case 6:
                VpnManager.State state = (VpnManager.State) this.argument;
                MainActivity.emitState((StateSink) this.target, state);
                break;
            default:
                VpnManager.INSTANCE.notifyListeners((Context) this.target, (VpnManager.State) this.argument);
                break;
        }
    }
}

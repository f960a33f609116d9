package com.telbelio.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;

import reply.ReplyCallback;
import reply.StateSink;
import stats.TrafficStats;
import support.TaskRef;

/**
 * The target and argument are cast according to the kind, so a mismatched pair fails with
 * ClassCastException only when run executes.
 */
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
        switch (this.kind) {
            case 0:
                MainActivity$handle$2.replyPing((ReplyCallback) this.target, (Integer) this.argument);
                break;
            case 1:
                MainActivity$handle$3.replyTraffic((ReplyCallback) this.target, (TrafficStats) this.argument);
                break;
            case 2:
                MainActivity$handle$4.replyString((ReplyCallback) this.target, (String) this.argument);
                break;
            case 3:
                TileActionActivity$onResume$1.startMainActivity((TaskRef) this.target, (TileActionActivity) this.argument);
                break;
            case 4:
                TileWorkService$onStartCommand$1.openMainActivity((TaskRef) this.target, (TileWorkService) this.argument);
                break;
            case 5:
                BgReceiver.runInBackground((Context) this.target, (BroadcastReceiver.PendingResult) this.argument);
                break;
            case 6:
                VpnManager.State state = (VpnManager.State) this.argument;
                MainActivity$configureFlutterEngine$2.emitState((StateSink) this.target, state);
                break;
            // Every kind above 6 falls through to notifying listeners, so the target here must be
            // a Context.
            default:
                VpnManager.notifyListeners((Context) this.target, (VpnManager.State) this.argument);
                break;
        }
    }
}

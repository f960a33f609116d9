/*
 * Handles background broadcasts. Boot completion or replacement of this app's package reschedules
 * work through BackgroundSync.schedule. Any other action runs one BackgroundSync.runOnce on a new
 * thread. goAsync keeps the broadcast open until runOnceAndFinish calls finish, so the sync can
 * keep running after onReceive returns.
 */
package com.telbelio.vpn;

import kotlin.jvm.internal.Intrinsics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BgReceiver extends BroadcastReceiver {
    public static final String ACTION_TICK = "com.telbelio.vpn.BG_TICK";
    public static final Companion Companion = new Companion(null);

    static final void runOnceAndFinish(Context context, BroadcastReceiver.PendingResult pendingResult) {
        try {
            BackgroundSync backgroundSync = BackgroundSync.INSTANCE;
            Intrinsics.checkNotNull(context);
            backgroundSync.runOnce(context);
        } catch (Throwable e) {
            // a failed sync is dropped; the broadcast is finished either way
        }
        // finish is reached even when runOnce throws, since every Throwable is caught above;
        // skipping it would leave the broadcast pending.
        pendingResult.finish();
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // Both branches get the application context, which stays valid after this receive call
        // ends and is what the worker thread keeps.
        Context applicationContext = context.getApplicationContext();
        if (Intrinsics.areEqual(intent.getAction(), Intent.ACTION_BOOT_COMPLETED) || Intrinsics.areEqual(intent.getAction(), Intent.ACTION_MY_PACKAGE_REPLACED)) {
            BackgroundSync backgroundSync = BackgroundSync.INSTANCE;
            Intrinsics.checkNotNull(applicationContext);
            backgroundSync.schedule(applicationContext);
        } else {
            // goAsync must be called inside onReceive, before it returns, to get the PendingResult
            // the thread later finishes.
            BroadcastReceiver.PendingResult pendingResult = goAsync();
            new Thread(() -> runOnceAndFinish(applicationContext, pendingResult)).start();
        }
    }

    public static final class Companion {
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}

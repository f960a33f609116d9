/*
 * Handles the broadcast sent by the status notification's disconnect button by calling
 * VpnManager.disconnect. Broadcasts with any other action return without doing anything.
 */
package com.telbelio.vpn;

import kotlin.jvm.internal.Intrinsics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class DisconnectReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        if (!Intrinsics.areEqual(intent.getAction(), Notifications.ACTION_DISCONNECT)) {
            return;
        }
        // The receiver's own context is passed straight through, unlike BgReceiver, which switches
        // to the application context.
        VpnManager.INSTANCE.disconnect(context);
    }
}

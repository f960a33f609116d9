package com.telbelio.vpn;

import F0.j_2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class DisconnectReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        j_2.e(context, "context");
        j_2.e(intent, "intent");
        // Other actions are ignored so only the notification button disconnects.
        if (!j_2.a(intent.getAction(), Notifications.ACTION_DISCONNECT)) {
            return;
        }
        VpnManager.INSTANCE.disconnect(context);
    }
}

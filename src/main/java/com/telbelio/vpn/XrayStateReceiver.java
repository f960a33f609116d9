/*
 * Turns broadcasts carrying ACTION into VpnManager state updates attributed to the "xray" engine,
 * or into a reset to the default State on disconnect.
 */
package com.telbelio.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.jetbrains.annotations.NotNull;

public final class XrayStateReceiver extends BroadcastReceiver {

    public static final Companion Companion = new Companion();
    public static final String ACTION = "com.telbelio.vpn.XRAY_STATE";

    @Override
    public void onReceive(@NotNull Context context, @NotNull Intent intent) {
        if (!ACTION.equals(intent.getAction())) return;
        // A "disconnected" event from xray is dropped while a connection is in progress
        // or when WireGuard is the active engine.
        VpnManager.Status status;
        try {
            String extra = intent.getStringExtra("status");
            // valueOf throws for an empty or unrecognised name, so a missing or unknown status
            // extra is handled as disconnected and goes through the checks below.
            status = VpnManager.Status.valueOf(extra == null ? "" : extra);
        } catch (Throwable _e) {
            status = VpnManager.Status.disconnected;
        }
        if (status == VpnManager.Status.disconnected) {
            VpnManager mgr = VpnManager.INSTANCE;
            if (mgr.getState().getStatus() == VpnManager.Status.connecting
                    || "wireguard".equals(mgr.getState().getEngine())) {
                return;
            }
        }
        // A disconnect that passes the checks resets to the default State; any other status builds
        // a state from the extras, with since defaulting to 0.
        VpnManager.State state = new VpnManager.State();
        if (status != VpnManager.Status.disconnected) {
            state = new VpnManager.State(status, "xray",
                    intent.getStringExtra("serverId"), intent.getStringExtra("name"),
                    intent.getStringExtra("message"), intent.getLongExtra("since", 0L));
        }
        VpnManager.INSTANCE.update(context, state);
    }

    public static final class Companion {
        private Companion() {}
    }
}

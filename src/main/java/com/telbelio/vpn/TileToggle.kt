package com.telbelio.vpn

import android.content.Context
import android.net.VpnService
import fn.Producer

/** The tile's toggle, shared by TileWorkService and TileActionActivity. */
object TileToggle {
    private const val SETTLE_MS = 15_000L

    /**
     * Volatile, so TileActionActivity's main-thread check sees the value set on the toggle thread.
     */
    @Volatile var running = false
        private set

    /**
     * Disconnects when connected or connecting; else connects the last server when there is one
     * and VPN permission is granted, else calls openApp. Returns once the state has settled, or
     * after SETTLE_MS.
     */
    fun run(ctx: Context, openApp: Producer) {
        running = true
        try {
            val status = VpnManager.state.status
            if (status == VpnManager.Status.connected || status == VpnManager.Status.connecting) {
                VpnManager.disconnect(ctx)
            } else {
                val last = VpnManager.last(ctx)
                // A non-null prepare result means VPN consent is still needed, and the toggle
                // cannot ask for it.
                if (last == null || VpnService.prepare(ctx) != null) {
                    openApp.produce()
                    return
                }
                VpnManager.connect(ctx, last.engine, last.config, last.serverId, last.name)
            }
            var waited = 0L
            // Polls every 100 ms, at most 150 times; any other status, such as error, ends the
            // wait.
            while (waited < SETTLE_MS && VpnManager.state.status.let {
                    it == VpnManager.Status.connecting || it == VpnManager.Status.disconnecting }) {
                Thread.sleep(100)
                waited += 100
            }
        } finally {
            // Cleared on every exit, including the early return and an interrupted sleep.
            running = false
        }
    }
}

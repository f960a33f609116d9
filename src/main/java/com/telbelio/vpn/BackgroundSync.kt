package com.telbelio.vpn

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/** A repeating background tick that keeps the VPN state in step with the engines. */
object BackgroundSync {
    private const val INTERVAL_MS = AlarmManager.INTERVAL_FIFTEEN_MINUTES

    /** Arms the tick to BgReceiver, replacing any earlier one. */
    fun schedule(ctx: Context) {
        val alarms = ctx.getSystemService(AlarmManager::class.java) ?: return
        // Elapsed-realtime alarms ignore wall-clock changes and wake the device; the first tick
        // comes one interval after arming, and the system may batch it.
        alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + INTERVAL_MS, INTERVAL_MS, tick(ctx))
    }

    fun runOnce(ctx: Context) {
        VpnManager.syncFromEngines(ctx)
    }

    /** The tick stays armed only while connected. */
    fun onVpnState(ctx: Context, connected: Boolean) {
        if (connected) schedule(ctx)
        else ctx.getSystemService(AlarmManager::class.java)?.cancel(tick(ctx))
    }

    /**
     * The same request code and action give the same PendingIntent, so schedule replaces the
     * earlier alarm and cancel finds it.
     */
    private fun tick(ctx: Context): PendingIntent = PendingIntent.getBroadcast(ctx, 2,
        Intent(ctx, BgReceiver::class.java).setAction(BgReceiver.ACTION_TICK),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
}

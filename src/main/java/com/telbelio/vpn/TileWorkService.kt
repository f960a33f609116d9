/*
 * Runs as a foreground service that shows a working notification and then, unless a TileToggle run
 * is already in progress, launches TileToggle.run on VpnManager's scope and afterwards posts a
 * runnable to the main thread. The companion start() launches the service from any context and
 * reports whether the start call threw. openMainActivity and finish are helpers for bringing the
 * main screen forward and leaving the foreground state.
 */
package com.telbelio.vpn

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import kotlinx.coroutines.launch

class TileWorkService : Service() {
    private val ID = 1002
    private val main = Handler(Looper.getMainLooper())

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any status other than connected counts as connecting, and the notification label follows
        // that choice.
        val connecting = VpnManager.state.status != VpnManager.Status.connected
        val n: Notification = Notifications.INSTANCE.working(
            this,
            if (connecting) "در حال اتصال…" else "در حال قطع…"
        )
        // From Android 14 the foreground service type is passed explicitly, here system-exempted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
        else
            startForeground(ID, n)

        // Foreground is entered before this check, so a repeated start still meets the
        // startForegroundService requirement while only one toggle runs at a time.
        if (TileToggle.running) return START_NOT_STICKY
        VpnManager.scope.launch {
            // The callback brings the app UI to the front from the main thread
            TileToggle.run(applicationContext, ValueSupplier(this@TileWorkService, main, 1))
            main.post(DispatchRunnable(2, this@TileWorkService))
        }

        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    fun postOpenMainActivity(main: Handler): Any = main.post(SyncRunnable(4, main, this))

    fun openMainActivity() {
        // Any exception from startActivity is swallowed, so a failed launch does not affect the
        // service.
        runCatching {
            startActivity(
                Intent(applicationContext, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    fun finish() {
        // A failure to remove the notification never prevents stopSelf.
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        stopSelf()
    }

    companion object {
        fun start(ctx: Context): Boolean {
            try {
                val i = Intent(ctx, TileWorkService::class.java)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ctx.startForegroundService(i)
                else
                    ctx.startService(i)
                // False means the start call threw, so the caller knows the service was not
                // launched.
                return true
            } catch (e: Throwable) { return false }
        }
    }
}

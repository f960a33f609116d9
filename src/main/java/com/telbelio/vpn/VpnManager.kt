/*
 * Tracks one process-wide VPN state and drives two engines: WireGuard through WireGuardEngine, and
 * xray through XrayVpnService, which is started by intent. connect saves the chosen server and
 * publishes connecting. It then works on an IO coroutine: it stops whatever engine is running,
 * then starts the requested one. syncFromEngines reconciles the stored state with what
 * XrayProvider and WireGuardEngine report. Every change goes through update, which stores the
 * state, tells BackgroundSync whether it is connected, and posts listener callbacks and a
 * quick-tile refresh to the main thread.
 */
package com.telbelio.vpn

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArraySet

object VpnManager {
    /**
     * The most recent connection request, written by saveLast and read back by last.
     */
    data class Last(val engine: String, val config: String, val serverId: String, val name: String)

    enum class Status { disconnected, connecting, connected, disconnecting, error }

    /**
     * since holds epoch milliseconds when a connection came up, and stays 0 otherwise.
     */
    data class State(
        val status: Status = Status.disconnected,
        val engine: String? = null,
        val serverId: String? = null,
        val name: String? = null,
        val message: String? = null,
        val since: Long = 0L
    ) {
        /**
         * Status is emitted by its enum name, for example "connected", and null fields stay in the
         * map as null values.
         */
        fun toMap(): Map<String, Any?> = mapOf(
            "status" to status.name,
            "engine" to engine,
            "serverId" to serverId,
            "name" to name,
            "message" to message,
            "since" to since
        )
    }

    /**
     * SupervisorJob keeps the scope usable for later launches after one coroutine fails.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val main = Handler(Looper.getMainLooper())
    /**
     * The copy-on-write set lets notifyListeners iterate while listeners add or remove themselves;
     * adding the same lambda instance twice returns false and keeps one entry.
     */
    private val listeners = CopyOnWriteArraySet<(State) -> Unit>()

    /**
     * Volatile so any thread reads the latest value written by update from IO coroutines.
     */
    @Volatile var state: State = State()
        private set

    fun addListener(l: (State) -> Unit): Boolean = listeners.add(l)
    fun removeListener(l: (State) -> Unit): Boolean = listeners.remove(l)

    /**
     * Any engine string other than "wireguard" takes the xray path.
     */
    fun connect(ctx: Context, engine: String, config: String, serverId: String, name: String) {
        val app = ctx.applicationContext
        BackgroundSync.schedule(app)

        saveLast(app, Last(engine, config, serverId, name))
        update(app, State(Status.connecting, engine, serverId, name))

        scope.launch {
            // keepState = true keeps teardown of the previous engine from publishing disconnected
            // over the connecting state set above.
            stopEngines(app, keepState = true)
            if (engine == "wireguard") {
                try {
                    WireGuardEngine.INSTANCE.up(app, config, name)
                    update(app, State(Status.connected, engine, serverId, name, since = System.currentTimeMillis()))
                    startStatusService(app)
                } catch (t: Throwable) {
                    Log.w("NeshanVpn", "wireguard up failed", t)
                    // Clears a partly raised tunnel; errors from this cleanup are ignored so that
                    // the error state is still published.
                    runCatching { WireGuardEngine.INSTANCE.down(app) }
                    update(app, State(Status.error, engine, serverId, name, friendlyError(t)))
                }
            } else {
                // On this path connect publishes no further state itself; it only hands config,
                // server and split-tunnel settings to the service.
                val intent = Intent(app, XrayVpnService::class.java)
                    .setAction(XrayVpnService.ACTION_START)
                    .putExtra("config", config)
                    .putExtra("name", name)
                    .putExtra("server", serverId)
                    .putExtra("split_mode", SplitTunnel.INSTANCE.effective(app).first)
                    .putExtra("split_apps", SplitTunnel.INSTANCE.effective(app).second.joinToString(","))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationHelper.startForegroundService(app, intent)
                } else {
                    app.startService(intent)
                }
            }
        }
    }

    fun disconnect(ctx: Context) {
        val app = ctx.applicationContext
        // A repeat call while disconnected does nothing, while the error status still goes through
        // teardown.
        if (state.status == Status.disconnected) return
        // copy keeps engine, server and name visible during teardown.
        update(app, state.copy(status = Status.disconnecting))
        scope.launch { stopEngines(app, keepState = false) }
    }

    fun last(ctx: Context): Last? {
        val sp = prefs(ctx)
        // Returns null unless both engine and config are stored; a missing serverId or name
        // becomes an empty string.
        val engine = sp.getString("engine", null) ?: return null
        val config = sp.getString("config", null) ?: return null
        return Last(engine, config, sp.getString("serverId", "") ?: "", sp.getString("name", "") ?: "")
    }

    fun syncFromEngines(ctx: Context): State {
        val app = ctx.applicationContext
        val current = state
        // Transitional states are returned unchanged so a sync cannot overwrite an in-flight
        // connect or disconnect.
        if (current.status == Status.connecting || current.status == Status.disconnecting) return current
        val x = XrayProvider.call(app, "state")
        val xrayUp = x?.getBoolean("running") == true
        when {
            // For example, if the provider reports running while the state is disconnected, the
            // state becomes connected with the server, name and since values taken from the
            // provider.
            xrayUp && current.status != Status.connected -> update(app, State(Status.connected, "xray", x?.getString("serverId"), x?.getString("name"), since = x?.getLong("since") ?: 0L))
            !xrayUp && WireGuardEngine.INSTANCE.isUp() && current.status != Status.connected -> update(app, State(Status.connected, "wireguard", current.serverId, current.name, since = System.currentTimeMillis()))
            // The x != null check means only a reachable provider that reports not running drops
            // an xray connection; a null reply leaves the state as it is.
            current.status == Status.connected && current.engine == "xray" && x != null && !xrayUp -> update(app, State(Status.disconnected))
        }
        return state
    }

    private fun stopEngines(ctx: Context, keepState: Boolean) {
        runCatching { WireGuardEngine.INSTANCE.down(ctx) }
        ctx.stopService(Intent(ctx, StatusService::class.java))
        if (xrayRunning(ctx)) {
            // Ask the running xray service to stop, then wait up to 3 s for it to go down.
            ctx.startService(Intent(ctx, XrayVpnService::class.java).setAction(XrayVpnService.ACTION_STOP))
            // Polls every 150 ms, up to 20 checks, then continues even if xray is still up; the
            // blocking sleep runs on the IO scope.
            var waited = 0L
            while (waited < 3000 && xrayRunning(ctx)) {
                Thread.sleep(150)
                waited += 150
            }
        }
        if (!keepState) {
            update(ctx, State(Status.disconnected))
        }
    }

    fun update(ctx: Context, s: State) {
        state = s
        BackgroundSync.onVpnState(ctx, s.status == Status.connected)
        // The post captures s, so listeners receive each state in order even if state has changed
        // since.
        main.post { notifyListeners(ctx, s) }
    }

    fun notifyListeners(ctx: Context, s: State) {
        for (l in listeners) {
            // An exception in one listener does not stop the others or the tile refresh.
            runCatching { l(s) }
        }
        QuickTileService.refresh(ctx)
    }

    private fun startStatusService(ctx: Context) {
        val intent = Intent(ctx, StatusService::class.java)
        // A failure to start the status service is swallowed, so the connected state stands.
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationHelper.startForegroundService(ctx, intent)
            else ctx.startService(intent)
        }
    }

    /**
     * A null provider reply counts as not running.
     */
    fun xrayRunning(ctx: Context): Boolean = XrayProvider.call(ctx, "state")?.getBoolean("running") == true

    /**
     * Checks run case-insensitively in order and the first match wins; for example "Unable to
     * resolve host" gets the DNS message, and unmatched errors include the raw message or the
     * class name.
     */
    fun friendlyError(t: Throwable): String {
        val msg = t.message ?: t.javaClass.simpleName
        return when {
            msg.contains("permission", true) || msg.contains("VPN_PERMISSION", true) -> "اجازه\u200cی VPN داده نشده یا اپ VPN دیگری روشن است."
            msg.contains("always-on", true) -> "یک اپ VPN دیگر روی حالت «همیشه روشن» است؛ آن را خاموش کنید."
            msg.contains("DNS", true) || msg.contains("resolve", true) || msg.contains("UnknownHost", true) -> "آدرس سرور پیدا نشد؛ اینترنت را بررسی کنید."
            else -> "اتصال برقرار نشد: $msg"
        }
    }

    private fun prefs(ctx: Context): SharedPreferences = ctx.applicationContext.getSharedPreferences("neshan_vpn_native", Context.MODE_PRIVATE)

    /**
     * apply commits asynchronously, so a read straight after may still see old values.
     */
    private fun saveLast(ctx: Context, last: Last) = prefs(ctx).edit().putString("engine", last.engine).putString("config", last.config).putString("serverId", last.serverId).putString("name", last.name).apply()
}

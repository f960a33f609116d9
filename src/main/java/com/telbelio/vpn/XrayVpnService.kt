/*
 * Runs Xray inside an Android VpnService. `onStartCommand` saves the connection name, server id
 * and split-tunnel settings, goes foreground, then builds the tunnel and starts the core on a
 * worker thread. `startCore` and `stopCore` are synchronized on the service. Each outcome is
 * broadcast through `XrayCore.report`: connected, disconnected, or error with a readable message.
 * After a stop or a failure, `cleanup` stops the core and closes the tunnel descriptor, and then
 * the service stops itself.
 */
package com.telbelio.vpn

import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import kotlin.concurrent.thread

/** سرویس VPN که هستهٔ Xray را از طریق gomobile (libv2ray) روی تونل اجرا می‌کند. */
class XrayVpnService : VpnService() {

    /**
     * This is the tunnel descriptor returned by `establish`. It is owned here and closed only in
     * `cleanup` or before a new `establish`.
     */
    private var tun: ParcelFileDescriptor? = null

    /** هسته و تونل را آزاد می‌کند، قطع اتصال را گزارش می‌دهد و سرویس را متوقف می‌کند. */
    @Synchronized
    fun stopCore() {
        // The core is stopped and the tunnel closed before disconnected is reported, so anyone
        // receiving the broadcast finds the core already stopped.
        cleanup()
        XrayCore.report(this, VpnManager.Status.disconnected)
        stopSelfSafely()
    }

    /**
     * The stop runs on a new thread because `stopCore` takes the service monitor, which a running
     * `startCore` may be holding.
     */
    override fun onRevoke() {
        thread { stopCore() }
    }

    override fun onDestroy() {
        // The service reports disconnected only when the core is still running, so a stop that was
        // already reported is not reported again.
        if (XrayCore.running) {
            cleanup()
            XrayCore.report(this, VpnManager.Status.disconnected)
        }
        super.onDestroy()
    }

    /** توقف هسته و بستن تونل. */
    private fun cleanup() {
        XrayCore.stop()
        runCatching { tun?.close() }
        tun = null
    }

    /** پاک‌سازی، گزارش حالت خطا و توقف سرویس. */
    private fun fail(reason: String?) {
        cleanup()
        XrayCore.report(this, VpnManager.Status.error, error = reason)
        stopSelfSafely()
    }

    /** سرویس را با اعلان وضعیت به foreground می‌برد. */
    private fun goForeground() {
        val n = Notifications.INSTANCE.status(this, XrayCore.name)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            startForeground(Notifications.ID_STATUS, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
        else startForeground(Notifications.ID_STATUS, n)
    }

    /**
     * ساخت تونل (builder/establish) و اجرای هسته روی آن؛
     * هر خطا با [fail] به پیام قابل‌فهم تبدیل و گزارش می‌شود.
     */
    @Synchronized
    fun startCore(config: String) {
        // A core that is already running is stopped first, so a new start replaces the existing
        // session.
        try { if (XrayCore.running) XrayCore.stop() } catch (e: Throwable) { fail(VpnManager.friendlyError(e)) ; return }
        val builder = try {
            Builder().setSession(XrayCore.name).setMtu(MTU)
                .addAddress("10.10.14.1", 30)
                .addRoute("0.0.0.0", 0)
                .addDnsServer("1.1.1.1").addDnsServer("8.8.8.8")
                .apply {
                    // IPv6 اختیاری است؛ خطای آن مانع اتصال نمی‌شود.
                    runCatching {
                        // Any failure while adding IPv6 is swallowed by `runCatching`, and the
                        // IPv4 setup stays in place.
                        addAddress("fd66:6e65:7368::1", 126)
                        addRoute("::", 0)
                    }
                }
                .also { SplitTunnel.INSTANCE.applyToBuilder(this@XrayVpnService, it, splitMode, splitApps) }
                .apply { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) setMetered(false) }
        } catch (e: Throwable) { fail(VpnManager.friendlyError(e)) ; return }
        // تونل قبلی پیش از establish بسته می‌شود.
        try { tun?.close() } catch (e: Throwable) { fail(VpnManager.friendlyError(e)) ; return }
        try {
            // `establish` returns null when the app lacks VPN permission; that case becomes an
            // exception handled by `fail`.
            val fd = builder.establish()
                ?: throw IllegalStateException("\u0627\u062c\u0627\u0632\u0647\u200c\u06cc VPN \u062f\u0627\u062f\u0647 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a.")
            // The descriptor is stored before the core starts, so `cleanup` can still close it if
            // `XrayCore.start` throws.
            tun = fd
            XrayCore.start(this, config, fd.fd)
            XrayCore.report(this, VpnManager.Status.connected)
        } catch (e: Throwable) { fail(VpnManager.friendlyError(e)) }
    }

    private fun stopSelfSafely() {
        // Any exception from `stopForeground` is ignored, so `stopSelf` is still called.
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        stopSelf()
    }

    private var splitMode = "all"
    private var splitApps = listOf<String>()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            XrayVpnService.ACTION_STOP -> {
                thread { stopCore() }
                return START_NOT_STICKY
            }
            XrayVpnService.ACTION_START -> {
                // `intent!!` cannot fail here, because a non-null action means the intent is
                // non-null.
                val cfg = intent!!.getStringExtra(XrayVpnService.EXTRA_CONFIG)
                XrayCore.name = intent.getStringExtra(XrayVpnService.EXTRA_NAME) ?: "Example VPN"
                XrayCore.serverId = intent.getStringExtra(XrayVpnService.EXTRA_SERVER) ?: ""
                splitMode = intent.getStringExtra(XrayVpnService.EXTRA_SPLIT_MODE) ?: "all"
                // The app list is comma-separated and blank entries are dropped, so "com.a,,com.b"
                // becomes [com.a, com.b].
                splitApps = (intent.getStringExtra(XrayVpnService.EXTRA_SPLIT_APPS) ?: "")
                    .split(',').filter { it.isNotBlank() }
                // The service goes foreground before the config is checked, so it is foreground
                // even when the start then fails.
                goForeground()
                if (cfg != null && cfg.isNotBlank()) {
                    thread { startCore(cfg) }
                    return START_NOT_STICKY
                }
                // An empty or missing config ends in the error state and stops the service.
                fail("کانفیگ خالی است.")
            }
        }
        return START_NOT_STICKY
    }

    companion object {
        const val MTU = 1500
        const val ACTION_START = "com.telbelio.vpn.XRAY_START"
        const val ACTION_STOP = "com.telbelio.vpn.XRAY_STOP"
        const val EXTRA_CONFIG = "config"
        const val EXTRA_NAME = "name"
        const val EXTRA_SERVER = "server"
        const val EXTRA_SPLIT_MODE = "split_mode"
        const val EXTRA_SPLIT_APPS = "split_apps"
    }
}

package com.telbelio.vpn

import android.content.Context
import android.content.Intent
import go.Seq
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * هستهٔ Xray از طریق gomobile AAR (libv2ray).
 *
 * این آبجکت حالت سراسری اتصال را نگه می‌دارد و هر تغییر حالت را با [report]
 * به صورت Broadcast به [XrayStateReceiver] می‌فرستد. [XrayProvider] هم
 * حالت، ترافیک و پینگ را از همین‌جا کوئری می‌کند.
 */
object XrayCore {

    @Volatile
    var running = false
        private set

    /** مجموع ترافیک پراکسی از آخرین start. */
    private var totalRx = 0L
    private var totalTx = 0L

    /** مشخصات اتصال فعال، برای گزارش وضعیت. */
    @Volatile var serverId = ""
    @Volatile var name = ""
    @Volatile var since = 0L

    /** کنترلر هسته؛ یک‌بار با [callback] ساخته و بعد دوباره استفاده می‌شود. */
    private var controller: CoreController? = null
    /**
     * Every callback returns 0 and does nothing. Status events from the core are ignored.
     */
    private val callback: CoreCallbackHandler = object : CoreCallbackHandler {
        override fun shutdown() = 0L
        override fun onEmitStatus(l: Long, s: String?) = 0L
        override fun startup() = 0L
    }

    /** محیط هسته فقط یک‌بار در هر پروسه آماده می‌شود. */
    @Volatile
    private var envReady = false

    fun initEnv(ctx: Context) {
        // Double-checked locking with the volatile flag means setContext and initCoreEnv run at
        // most once per process.
        if (envReady) return
        synchronized(this) {
            if (envReady) return
            // gomobile به Context اپلیکیشن نیاز دارد.
            Seq.setContext(ctx.applicationContext)
            // پوشهٔ فایل‌های هسته = filesDir
            Libv2ray.initCoreEnv(ctx.filesDir.absolutePath, "")
            envReady = true
        }
    }

    /** پینگ واقعی: تأخیر GET به TEST_URL از داخل هسته، بر حسب میلی‌ثانیه؛ در خطا یا مقدار غیرمثبت null. */
    fun realDelay(ctx: Context, config: String): Int? = try {
        // This can be called from the provider before any start, so the environment has to be
        // ready first.
        initEnv(ctx)
        // اندازه‌گیری روی استخر رشته‌ها اجرا می‌شود تا انتظار برای نتیجه حداکثر ۱۰ ثانیه باشد.
        pool.submit(Callable { Libv2ray.measureOutboundDelay(config, TEST_URL) })
            .get(10, TimeUnit.SECONDS)
            .takeIf { it > 0 }
            ?.toInt()
    } catch (_: Throwable) { null }

    /** Broadcast وضعیت به [XrayStateReceiver] همراه با مشخصات اتصال جاری. */
    fun report(ctx: Context, status: VpnManager.Status, error: String? = null) {
        ctx.sendBroadcast(
            Intent(ctx, XrayStateReceiver::class.java)
                .setAction(XrayStateReceiver.ACTION)
                .putExtra("status", status.name)
                .putExtra("serverId", serverId)
                .putExtra("name", name)
                .putExtra("message", error)
                .putExtra("since", since),
        )
    }

    /**
     * هسته را با JSON پیکربندی و FD تونل (از [android.net.VpnService.Builder.establish]) اجرا می‌کند.
     * شمارنده‌های ترافیک صفر می‌شوند.
     */
    @Synchronized
    fun start(ctx: Context, config: String, tunFd: Int) {
        initEnv(ctx)
        totalRx = 0L
        totalTx = 0L
        // The controller is created lazily and reused for every later start, all with the same
        // no-op callback.
        controller = controller ?: Libv2ray.newCoreController(callback)

        // startLoop runs with the tunnel FD. running is set only when isRunning confirms the loop;
        // otherwise the exception leaves running and since as they were.
        controller!!.startLoop(config, tunFd)
        val isRunning = controller!!.isRunning
        if (!isRunning) {
            throw IllegalStateException("\u0647\u0633\u062a\u0647\u200c\u06cc Xray \u0627\u062c\u0631\u0627 \u0646\u0634\u062f.")
        }
        running = true
        since = System.currentTimeMillis()
    }

    /** توقف هسته؛ خطای stopLoop نادیده گرفته می‌شود. */
    @Synchronized
    fun stop() {
        // Errors from stopLoop are swallowed so that running and since are always cleared, even
        // when the core fails to stop.
        runCatching { controller?.stopLoop() }
        running = false
        since = 0L
    }

    /**
     * آمار ترافیک تجمیعی پراکسی (دریافت، ارسال).
     * خروجی queryAllOutboundTrafficStats رکوردهای «tag,direction,value» است که با `;` جدا شده‌اند.
     */
    @Synchronized
    fun traffic(): Pair<Long, Long>? {
        val c = controller ?: return null
        if (!running) return null
        val raw = runCatching { c.queryAllOutboundTrafficStats() }.getOrNull()
        // A failed or null query is treated as an empty string, so the totals are returned
        // unchanged instead of returning null.
        for (line in (raw ?: "").split(';')) {
            val parts = line.split(',')
            if (parts.size == 3 && parts[0] == "proxy") {
                // Records whose value is not a number are skipped. The counters only grow, and
                // start resets them to zero.
                val bytes = parts[2].toLongOrNull() ?: continue
                when (parts[1]) {
                    "downlink" -> totalRx += bytes
                    "uplink" -> totalTx += bytes
                }
            }
        }
        return totalRx to totalTx
    }

    const val TEST_URL = "https://www.gstatic.com/generate_204"
    private val pool = Executors.newCachedThreadPool()

}

package com.telbelio.vpn

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle

/**
 * پل بین پروسه‌ها از طریق call() در ContentProvider:
 * حالت، ترافیک و پینگ هسته را از [XrayCore] برمی‌گرداند.
 */
class XrayProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    /**
     * The reply Bundle is created before the dispatch, so an unknown method name gets an empty
     * Bundle rather than null.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val ctx = context!!
        val r = Bundle()
        when (method) {
            "state" -> {
                r.putBoolean("running", XrayCore.running)
                r.putString("serverId", XrayCore.serverId)
                r.putString("name", XrayCore.name)
                r.putLong("since", XrayCore.since)
            }
            "traffic" -> {
                // `traffic()` returns null when the core is not running or has no controller; then
                // the Bundle carries no rx/tx keys.
                val s = XrayCore.traffic()
                if (s != null) {
                    r.putLong("rx", s.first)
                    r.putLong("tx", s.second)
                }
            }
            // ping: arg = JSON پیکربندی Xray؛ تأخیر را بر حسب ms برمی‌گرداند (در خطا ‎-1).
            "ping" -> {
                // A null `arg` or a null delay from `realDelay` (a failure, a timeout or a
                // non-positive value) becomes -1. For example, a 230 ms measurement gives `ms =
                // 230`.
                val ms = arg?.let { XrayCore.realDelay(ctx, it) } ?: -1
                r.putInt("ms", ms)
            }
        }
        return r
    }

    // این provider فقط برای call() است.
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?,
                        selectionArgs: Array<out String>?): Int = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun getType(uri: Uri): String? = null

    companion object {
        /**
         * `runCatching` makes a missing provider or a call that throws return null instead of
         * crashing the caller.
         */
        fun call(ctx: Context, method: String, arg: String? = null): Bundle? = runCatching {
            ctx.contentResolver.call(uri(ctx), method, arg, null)
        }.getOrNull()

        fun uri(ctx: Context): Uri = Uri.parse("content://${ctx.packageName}.xray")
    }
}

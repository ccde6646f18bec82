package app.upgrade

import android.content.Context
import app.flutter.plugin.base.AnalysisChannelPlugin
import java.io.File
import k.d.a.e.a
import n.a.e.a.e
import n.a.e.a.k_2
import n.a.e.a.l_2

class UpgradePlugin :
    AnalysisChannelPlugin("fplugin.upgrade/channel", "fplugin.upgrade/events"),
    k.d.a.d.b,
    e.d {
    private var downloader: a? = null
    private var apkFile: File? = null
    private var eventSink: e.b? = null

    override fun a(apk: File) {
        apkFile = apk
        eventSink?.a(mapOf("s" to 2, "f" to apk.absolutePath))
    }

    override fun cancel() {
        eventSink?.a(mapOf("s" to -1))
    }

    override fun f(arguments: Any?, events: e.b?) {
        eventSink = events
    }

    override fun i(arguments: Any?) {
        eventSink = null
    }

    override fun k(total: Int, current: Int) {
        eventSink?.a(mapOf("s" to 1, "c" to current, "t" to total))
    }

    override fun l(exception: Throwable) {
        eventSink?.a(mapOf("s" to -2, "m" to exception.message))
    }

    override fun handleMethodCall(context: Context, call: k_2, result: l_2.d) {
        if (call.a == "download") {
            apkFile = null
            val url = call.a("url") as String?
            val version = call.a("version") as String?
            if (!(url.isNullOrEmpty())) {
                downloader?.d()
                downloader = a.b(context)
                    .b(url)
                    .a("app_upgrade_$version.apk")
                    .C(R.drawable.ic_download_for_offline_black_24dp)
                    .B(this)
                    .c()
                downloader?.h()
                result.a(true)
            } else {
                result.a(false)
            }
        } else if (call.a == "cancel") {
            downloader?.d()
            result.a(true)
        } else if (call.a == "install") {
            val file = apkFile
            if (file != null && file.exists()) {
                k.d.a.f.a.a.c(context, k.d.a.c.a.a.b()!!, file)
                result.a(true)
            } else {
                result.a(false)
            }
        } else {
            result.c()
        }
    }

    override fun start() {
        eventSink?.a(mapOf("s" to 0))
    }
}

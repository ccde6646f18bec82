/*
 * Bridges Flutter method calls to an APK download manager and streams download status back over an
 * event channel. A download call replaces any running downloader, which then reports through the
 * OnDownloadListener callbacks. Each callback sends a map whose key s is 0 for started, 1 for
 * progress, 2 for done, -1 for cancelled and -2 for error. The finished file is kept, so a later
 * install call works only after done has fired for the current download.
 */
package app.upgrade

import android.content.Context
import app.flutter.plugin.base.AnalysisChannelPlugin
import brimetor.pet.weather.R
import com.azhon.appupdate.config.Constant
import com.azhon.appupdate.listener.OnDownloadListener
import com.azhon.appupdate.manager.DownloadManager
import com.azhon.appupdate.util.ApkUtil
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

class UpgradePlugin :
    AnalysisChannelPlugin("fplugin.upgrade/channel", "fplugin.upgrade/events"),
    OnDownloadListener,
    EventChannel.StreamHandler {
    /**
     * Only one download is tracked; the previous one is cancelled before it is replaced.
     */
    private var downloader: DownloadManager? = null
    private var apkFile: File? = null
    /**
     * Null while Dart has no active listener, so status events sent then are dropped.
     */
    private var eventSink: EventChannel.EventSink? = null

    override fun done(apk: File) {
        // Kept so the install method call can find the finished APK.
        apkFile = apk
        eventSink?.success(mapOf("s" to 2, "f" to apk.absolutePath))
    }

    override fun cancel() {
        eventSink?.success(mapOf("s" to -1))
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    override fun downloading(total: Int, current: Int) {
        // Passes current and total as the manager reports them, e.g. s=1, c=512, t=2048.
        eventSink?.success(mapOf("s" to 1, "c" to current, "t" to total))
    }

    override fun error(exception: Throwable) {
        // m can be null when the exception has no message.
        eventSink?.success(mapOf("s" to -2, "m" to exception.message))
    }

    override fun onMethodCall(context: Context, call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "download") {
            // Cleared first, even when the url turns out empty, so install cannot pick up an APK
            // from an earlier download.
            apkFile = null
            val url = call.argument<String>("url")
            val version = call.argument<String>("version")
            if (!(url.isNullOrEmpty())) {
                downloader?.cancel()
                // The file name includes the version, so version 1.2.0 gives
                // app_upgrade_1.2.0.apk.
                downloader = DownloadManager.Builder(context)
                    .apkUrl(url)
                    .apkName("app_upgrade_$version.apk")
                    .smallIcon(R.drawable.ic_download_for_offline_black_24dp)
                    .onDownloadListener(this)
                    .build()
                downloader?.download()
                // true only means the download was started; completion arrives later as an s=2
                // event.
                result.success(true)
            } else {
                // A missing or empty url starts nothing.
                result.success(false)
            }
        } else if (call.method == "cancel") {
            downloader?.cancel()
            result.success(true)
        } else if (call.method == "install") {
            val file = apkFile
            // Gives false when no APK has been recorded or the file was removed after done fired.
            if (file != null && file.exists()) {
                ApkUtil.installApk(context, Constant.AUTHORITIES!!, file)
                result.success(true)
            } else {
                result.success(false)
            }
        } else {
            // Any other method name is reported back to Dart as not implemented.
            result.notImplemented()
        }
    }

    override fun start() {
        eventSink?.success(mapOf("s" to 0))
    }
}

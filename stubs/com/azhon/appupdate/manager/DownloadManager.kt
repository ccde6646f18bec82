// Stand-in for the azhon appupdate library's DownloadManager (library not served by any
// registry): downloads the APK over HTTP on a worker thread, reporting on the main looper.
package com.azhon.appupdate.manager

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.azhon.appupdate.config.Constant
import com.azhon.appupdate.listener.OnDownloadListener
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class DownloadManager private constructor(
    private val context: Context,
    val apkUrl: String,
    val apkName: String,
    private val listener: OnDownloadListener?,
) {
    private val main = Handler(Looper.getMainLooper())
    private var job: Job? = null

    @Synchronized
    fun download() {
        if (job != null) return
        val job = Job(File(context.getExternalFilesDir(null) ?: context.filesDir, apkName))
        this.job = job
        job.post { it.start() }
        thread(name = "apk-download") { job.run() }
    }

    @Synchronized
    fun cancel() {
        val job = job ?: return
        this.job = null
        job.canceled = true
        runCatching { job.conn?.disconnect() }
        job.apk.delete()
        main.post { listener?.cancel() }
    }

    @Synchronized
    private fun finished(job: Job) {
        if (this.job === job) this.job = null
    }

    private inner class Job(val apk: File) {
        @Volatile var canceled = false
        @Volatile var conn: HttpURLConnection? = null

        // Dropped at delivery time once cancelled, so cancel() is the last thing the listener hears.
        fun post(block: (OnDownloadListener) -> Unit) {
            main.post { if (!canceled) listener?.let(block) }
        }

        fun run() {
            try {
                val c = URL(apkUrl).openConnection() as HttpURLConnection
                conn = c
                if (c.responseCode !in 200..299) throw IOException("HTTP ${c.responseCode} for $apkUrl")
                val max = c.contentLength
                var got = 0
                var lastReport = 0L
                apk.parentFile?.mkdirs()
                c.inputStream.use { input ->
                    FileOutputStream(apk).use { out ->
                        val buf = ByteArray(16 * 1024)
                        while (!canceled) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            got += n
                            val now = System.nanoTime()
                            if (now - lastReport > 100_000_000L) {
                                lastReport = now
                                val progress = got
                                post { it.downloading(max, progress) }
                            }
                        }
                    }
                }
                val total = got
                if (!canceled) post {
                    it.downloading(if (max > 0) max else total, total)
                    it.done(apk)
                }
            } catch (e: Throwable) {
                if (!canceled) {
                    apk.delete()
                    post { it.error(e) }
                }
            } finally {
                conn?.disconnect()
                if (canceled) apk.delete()
                finished(this)
            }
        }
    }

    class Builder(context: Context) {
        private val context = context.applicationContext ?: context
        private var apkUrl = ""
        private var apkName = "update.apk"
        private var listener: OnDownloadListener? = null

        fun apkUrl(url: String): Builder = apply { apkUrl = url }
        fun apkName(name: String): Builder = apply { apkName = name }
        /**
         * This stub ignores the icon and shows no notification, whereas the library uses it as the
         * download notification's small icon.
         */
        fun smallIcon(@Suppress("UNUSED_PARAMETER") icon: Int): Builder = this
        fun onDownloadListener(listener: OnDownloadListener): Builder = apply { this.listener = listener }

        fun build(): DownloadManager {
            Constant.AUTHORITIES = "${context.packageName}.fileprovider"
            return DownloadManager(context, apkUrl, apkName, listener)
        }
    }
}

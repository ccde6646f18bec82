/*
 * Queues analytics events as byte records in an on-disk cache run by DataReporter and uploads them
 * to the configured server in batches, encrypting each batch unless debug is on. preInit sets this
 * up only in the main process and registers for activity callbacks, which log page enter and exit
 * events and wake the reporter. Uploads are refused until init marks the module ready, and each
 * batch is acknowledged to the reporter by id as succeeded or failed.
 */
package analysis.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Base64
import android.util.Log
import analysis.AnalysisConfig
import analysis.AnalysisModule
import app.device.DeviceInfo
import brimetor.pet.weather.PetApp
import com.iget.datareporter.DataReporter
import com.iget.datareporter.IReport
import java.io.File
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class DataReporterModule : AnalysisModule(), Application.ActivityLifecycleCallbacks, IReport {
    // Stays null outside the main process
    private var reporter: DataReporter? = null
    private val httpClient: OkHttpClient by lazy(HttpClientProvider)

    private var debug = false
    /**
     * Set by init, and until then every upload request is answered as failed.
     */
    private var ready = false
    private var uploadUrl = ""
    private val deviceInfo = DeviceInfo.instance

    override fun preInit(app: Application, config: AnalysisConfig) {
        debug = config.debug
        // In any other process it returns here, leaving reporter null so later push and reaWaken
        // calls do nothing and no activity callbacks are registered.
        if (PetApp.processName != app.packageName) {
            return
        }

        app.registerActivityLifecycleCallbacks(this)

        uploadUrl = config.uploadUrl
        // Cache files live under ea-an in the app's private files directory, and mkdirs does no
        // harm if the folder already exists.
        val path = File(app.filesDir, "ea-an").apply {
            mkdirs()
        }
        // This module is passed as the IReport callback, so the reporter calls upload below with
        // batches. The expiry works out to 30 × 24 × 60 × 60 = 2,592,000, and the file limit to
        // 1,048,576 bytes.
        reporter = DataReporter.makeDataReporter(
            "test",
            path.absolutePath,
            "demo.studio.ana",
            this
        ).apply {
            setExpiredTime(30L * 24 * 60 * 60) // 缓存保存多久
            setReportCount(50) // 每次上传多少条缓存
            setReportingInterval(10000) // 多久后新开启线程进行上传
            setFileMaxSize(1024 * 1024) // 缓存文件的最大限制
            setRetryInterval(3L) // 缓存上传有问题之后，多久后重试
        }
        reporter?.start()
    }

    /**
     * Base64 keeps the error text free of the :: and && separators that onEvent uses, since its
     * alphabet has no colon or ampersand.
     */
    override fun reportError(ctx: Context, error: String) {
        val str = Base64.encodeToString(error.toByteArray(), Base64.DEFAULT)
        onEvent(ctx, "exception", mapOf("reason" to str))

    }

    /**
     * Called from AnalysisManager.onAppStarted. From here on uploads are allowed, and the reporter
     * is woken with reaWaken.
     */
    override fun init(ctx: Application, config: AnalysisConfig) {
        ready = true
        reporter?.reaWaken()
    }

    /**
     * Wraps the records as a datas array, each record decoded as a string, and posts it
     * synchronously to uploadUrl with statistic/poke appended and every device info entry as a
     * query parameter. Returns whether the HTTP status was 2xx. It throws if uploadUrl cannot be
     * parsed or the request fails, and upload catches that.
     */
    fun uploadBatch(bs: Array<out ByteArray>): Boolean {
        val jsonRoot = JSONObject()
        val jsonArray = JSONArray().also {
            jsonRoot.put("datas", it)
        }
        bs.forEach {
            jsonArray.put(String(it))
        }
        var plainText = jsonRoot.toString(0)
        // Payload is sent in plain text only in debug builds
        if (!debug) {
            plainText = AesEncryptor.encrypt(plainText)
        }
        val requestBuilder = Request.Builder()
        // addPathSegments appends after any path uploadUrl already has.
        val url = uploadUrl.toHttpUrl().newBuilder().apply {
            addPathSegments("statistic/poke")
            deviceInfo.deviceInfo.entries.forEach {
                addQueryParameter(it.key, it.value.toString())
            }
        }.build()

        requestBuilder.url(url).post(
            plainText.toRequestBody(contentType = "application/json;charset=UTF-8".toMediaType())
        )
        val request: Request = requestBuilder.build()
        val response: Response = httpClient.newCall(request).execute()
        // use closes the response so the connection is released whatever the status.
        return response.use { it.isSuccessful }
    }

    /**
     * Callback from the reporter with a batch id, where each path calls one of uploadFailed or
     * uploadSucess for that id. A null batch reaches the success call without sending any request.
     */
    override fun upload(uploadId: Long, bs: Array<out ByteArray>?) {
        if (uploadUrl.isBlank()) {
            reporter?.uploadFailed(uploadId)
            return
        }
        if (!ready) {
            reporter?.uploadFailed(uploadId)
            return
        }
        if (bs != null) {
            // runCatching turns a parse, network or encryption exception into a failed upload
            // instead of letting it propagate out of the callback.
            val result = runCatching {
                uploadBatch(bs)
            }
            result.exceptionOrNull()?.printStackTrace()
            if (!result.getOrDefault(false)) {
                reporter?.uploadFailed(uploadId)
                Log.d("事件上报状态", "上报失败....")
                return
            }
        }
        Log.d("事件上报状态", "上报成功....")
        reporter?.uploadSucess(uploadId)
    }

    /**
     * Device info is refreshed each time an activity is created, and uploadBatch reads its entries
     * for query parameters.
     */
    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        deviceInfo.refresh()
    }

    /**
     * Paused and resumed map to PageExit and PageEnter events named by the activity's class name.
     */
    override fun onActivityPaused(activity: Activity) {
        onEvent(activity.applicationContext, "PageExit", mapOf("name" to activity.javaClass.name))
    }

    override fun onActivityResumed(activity: Activity) {
        onEvent(activity.applicationContext, "PageEnter", mapOf("name" to activity.javaClass.name))
    }

    /**
     * Starting or stopping any activity wakes the reporter.
     */
    override fun onActivityStarted(activity: Activity) {
        reporter?.reaWaken()
    }

    override fun onActivityStopped(activity: Activity) {
        reporter?.reaWaken()
    }

    override fun onEvent(ctx: Context, name: String, map: Map<String, String>?) {
        // Events become name__millis__k::v&&k::v. For example, PageEnter with name=Main at 1000 ms
        // is PageEnter__1000__name::Main, and a null or empty map leaves the text after the last
        // __ empty.
        val text = map?.entries?.map { "${it.key}::${it.value}" }?.joinToString(separator = "&&")
            ?: ""
        reporter?.push("${name}__${System.currentTimeMillis()}__$text".toByteArray())

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }
}

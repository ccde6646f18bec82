/*
 * Gathers device and app attributes into one shared map and hands that map to an optional listener
 * after each update. onAttach stores the context and fills fixed values such as build, channel,
 * version and screen size. onStart must come after it because it reads appContext; it adds
 * permission-dependent identifiers and starts the OAID SDK with a saved or bundled certificate.
 * Identifier keys are written only once through putIfEmpty, so refresh fills only gaps. OAID
 * values come back through the OaidHelper callback and are cached in preferences for later
 * collectExtras calls.
 */
package app.device

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Base64
import app.startup.AnalysisContract
import java.util.UUID

/**
 * 设备分析
 */
class DeviceInfo : AnalysisContract {

    companion object {
        /**
         * Process-wide instance, created on first access.
         */
        val instance: DeviceInfo by lazy { DeviceInfo() }
    }

    /**
     * Assigned in onAttach; any use before then throws UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context

    /**
     * Receives the live map itself, so later writes are visible through any reference the listener
     * keeps.
     */
    var listener: ((Map<String, Any>) -> Unit)? = null

    private val prefs by lazy {
        appContext.getSharedPreferences("device_config", Context.MODE_PRIVATE)
    }

    val deviceInfo: MutableMap<String, Any> = mutableMapOf()

    /**
     * Bundled certificate text, used when no certificate has been saved; a missing or unreadable
     * asset gives an empty string.
     */
    private val pemCert by lazy {
        try {
            appContext.assets.open("ap.pem").readBytes().decodeToString()
        } catch (e: Throwable) {
            ""
        }
    }

    /**
     * A null result is ignored. A non-null value is offered to putIfEmpty, which skips blanks and
     * existing keys. Only non-blank values are persisted for collectExtras to reuse, and only
     * those trigger a listener notification.
     */
    private val oaidFetcher = OaidHelper {
        if (it != null) {
            putIfEmpty("oaid") { _ -> it }
            if (!it.isBlank()) {
                prefs.edit().putString("oaid", it).commit()
                notifyListener()
            }
        }
    }

    override fun onAttach(appContext: Application) {
        // Must be set before collectBaseInfo, which reads appContext for the channel, package info
        // and screen size.
        this.appContext = appContext
        collectBaseInfo()
        notifyListener()
    }

    /**
     * Set by onStart and checked by refresh, so extras are never collected before the start phase.
     */
    private var started = false

    override fun onStart(appContext: Application) {
        started = true
        updateOaidCert()
        collectExtras()
        notifyListener()
    }

    fun saveOaidCert(oaidCert: String?) {
        if (oaidCert.isNullOrEmpty()) {
            return
        }
        // Input is Base64, and the decoded bytes become a string in the platform default charset.
        // The SDK is reinitialised only when this text differs from the stored value; a missing
        // entry compares as "unconfig".
        val cert = String(Base64.decode(oaidCert, Base64.DEFAULT))
        val editor = prefs.edit()
        val notEquals = prefs.getString("oaid_cert", "unconfig") != cert
        if (notEquals) {
            editor.putString("oaid_cert", cert)
        }
        editor.commit()
        if (notEquals) {
            updateOaidCert()
        }
    }

    /**
     * Uses a preferences file separate from prefs, and commit writes synchronously so the same id
     * is read on the next launch. A missing or blank id is regenerated; for example,
     * 1b4e28ba-2fa1-11d2-883f-0016d3cca427 is stored as 1b4e28ba2fa111d2883f0016d3cca427.
     */
    @SuppressLint("ApplySharedPref")
    fun getDeviceId(context: Context): String {
        val sharedPreferences = context.getSharedPreferences("device-plugin", Context.MODE_PRIVATE)
        var id = sharedPreferences.getString("device_id", null)
        if (id.isNullOrBlank()) {
            id = UUID.randomUUID().toString()
            id = id.replace("-", "").lowercase()
            sharedPreferences.edit().putString("device_id", id).commit()
        }
        return id
    }


    /**
     * The lambda runs only when the key is absent, so lookups stop once a value exists. A blank
     * result leaves the key absent, so a later call can try again.
     */
    private fun putIfEmpty(key: String, value: (Context) -> String) {
        if (deviceInfo.containsKey(key)) return
        val res = value(appContext)
        if (res.isNotBlank()) {
            deviceInfo[key] = res
        }
    }


    fun notifyListener() {
        listener?.invoke(deviceInfo)
    }

    /**
     * Every key goes through putIfEmpty, so a second call only fills keys that were missing or
     * blank before, e.g. imei once the phone permission has been granted.
     */
    fun collectExtras() {
        putIfEmpty("imei") {
            it.getImei("")
        }
        putIfEmpty("aid") {
            appContext.getAndroidId("")
        }
        putIfEmpty("mac") {
            it.getMacAddress()
        }
        putIfEmpty("imsi") {
            it.getSubscriptionId()
        }
        putIfEmpty("oper") {
            it.getSimOperator()
        }
        // Falls back to the OAID that the callback cached in preferences when the key has not been
        // filled yet in this process.
        putIfEmpty("oaid") {
            prefs.getString("oaid", null) ?: ""
        }

    }

    fun collectBaseInfo() {
        // Unlike collectExtras, these writes overwrite existing values on each call.
        deviceInfo["brand"] = Build.BRAND
        deviceInfo["model"] = Build.MODEL
        deviceInfo["from"] = appContext.getChannel()
        deviceInfo["deviceId"] = getDeviceId(appContext)
        deviceInfo["os"] = "android"
        deviceInfo["osv"] = Build.VERSION.SDK_INT
        val packageInfo = appContext.getPackageInfo()
        deviceInfo["appv"] = packageInfo.versionName
        // longVersionCode exists from API 28; older releases widen the int versionCode, so appc is
        // a Long on every level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            deviceInfo["appc"] = packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            deviceInfo["appc"] = packageInfo.versionCode.toLong()
        }
        val bounds = appContext.getScreenBounds()
        // On a 1080x2400 display, sw is 1080 and sh is 2400.
        deviceInfo["sw"] = bounds.width()
        deviceInfo["sh"] = bounds.height()
    }

    fun refresh(): Boolean {
        // Returns false without collecting anything before onStart has run.
        if (started) {
            collectExtras()
            notifyListener()
            return true
        }
        return false
    }

    fun updateOaidCert() {
        // A certificate saved through saveOaidCert takes precedence over the bundled asset, and
        // initSdk is called again on every call.
        val cert = prefs.getString("oaid_cert", null)
            ?: pemCert
        oaidFetcher.initSdk(
            appContext,
            cert,
        )
    }

}

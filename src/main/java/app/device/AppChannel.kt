/*
 * Context extension helpers that read device and app identifiers, mostly by wrapping a platform
 * query and falling back to a caller-supplied default when the value is null or the call throws.
 * The telephony and window services come through two extension properties that fetch the service
 * again on every access. getImei falls back to getMeid and then to the default. getScreenBounds
 * chooses between API 30 window metrics and older display metrics based on the SDK level.
 */
package app.device

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.WindowManager
import java.net.NetworkInterface
import java.util.Collections
import androidx.core.content.ContextCompat
import androidx.core.telephony.TelephonyManagerCompat
import com.meituan.android.walle.WalleChannelReader

@SuppressLint("HardwareIds")
fun Context.getAndroidId(default: String): String =
    try {
        // A null from the settings lookup becomes the default here, and any throw from it becomes
        // the default in the catch below.
        val id = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: default
        // 排除部分设备共用的无效 ANDROID_ID
        if ("9774d56d682e549c" != id) id else default
    } catch (e: Throwable) {
        default
    }

fun Context.getChannel(): String {
    val value = WalleChannelReader.getChannel(this)
    // When the channel reader returns null, a fixed fallback name is used, so callers always get a
    // non-null string.
    return if (value == null) "acmesoft" else value
}

fun Context.getImei(default: String): String {
    var imei = default
    try {
        // Without READ_PHONE_STATE granted, no telephony call is made and the default is returned
        // unchanged; anything thrown inside is swallowed and also leaves the default.
        if (
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // IMEI is tried first, then MEID (always null below API 26), then the default.
            imei = TelephonyManagerCompat.getImei(telephonyManager) ?: getMeid() ?: default
        }
    } catch (e: Throwable) {
    }
    return imei
}

fun Context.getSubscriptionId(default: String = ""): String {
    return try {
        val id = TelephonyManagerCompat.getSubscriptionId(telephonyManager)
        // Integer.MAX_VALUE is treated as no subscription id; any other value, e.g. 1, is returned
        // as the string "1".
        if (id != Integer.MAX_VALUE) "$id" else default
    } catch (e: Throwable) {
        default
    }
}

fun Context.getMeid(): String? {
    // MEID is read only on API 26 and above, so older releases return null and getImei moves on to
    // its default.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        telephonyManager.meid
    } else {
        null
    }
}

fun Context.getMacAddress(default: String = ""): String {
    return try {
        val inter = NetworkInterface.getNetworkInterfaces()
        // Only the interface named wlan0, matched case-insensitively, is used, and a missing
        // interface or null hardware address gives the default. Each byte prints as two uppercase
        // hex digits with a colon before all but the first, so bytes 0x02, 0x1A give "02:1A".
        Collections.list(inter)
            .find { it.name.equals("wlan0", true) }
            ?.hardwareAddress
            ?.mapIndexed { index, byte -> String.format(if (index == 0) "%02X" else ":%02X", byte) }
            ?.joinToString("")
            ?: default
    } catch (e: Throwable) {
        default
    }
}

fun Context.getSimOperator(default: String = ""): String {
    return try {
        // A null operator string is replaced by the default.
        telephonyManager.simOperator ?: default
    } catch (e: Throwable) {
        default
    }
}

/**
 * Unlike the other helpers this has no try/catch, so any exception from the package manager
 * reaches the caller, including DeviceInfo.collectBaseInfo.
 */
fun Context.getPackageInfo(): PackageInfo {
    @Suppress("DEPRECATION")
    return packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)
}

/**
 * Looked up from the system on every access rather than cached.
 */
val Context.telephonyManager: TelephonyManager
    get() = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

val Context.windowManager: WindowManager
    get() = getSystemService(Context.WINDOW_SERVICE) as WindowManager

/**
 * Both branches give the display size in pixels. The pre-API 30 branch builds a Rect at origin
 * 0,0, so its width and height equal its right and bottom edges.
 */
fun Context.getScreenBounds(): Rect = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
    windowManager.maximumWindowMetrics.bounds
} else {
    val metrics = DisplayMetrics()
    @Suppress("DEPRECATION")
    windowManager.defaultDisplay.getMetrics(metrics)
    Rect(0, 0, metrics.widthPixels, metrics.heightPixels)
}

package app.push

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import app.activity.result.contract.RequestMultiplePermissions

/**
 * Whether notifications may be shown, and the request for them (a runtime permission from
 * Android 13).
 */
object PushPermission {
    private const val REQUEST_CODE = 0x7075

    fun isGranted(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    fun request(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val permissions = arrayOf(Manifest.permission.POST_NOTIFICATIONS)
        // Already granted answers at once and asks nothing.
        if (RequestMultiplePermissions().getSynchronousResult(activity, permissions) == null) {
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE)
        }
    }
}

/*
 * Requests a set of runtime permissions through an intent action and reports each permission's
 * grant state as a map. Before launching, getSynchronousResult answers directly: an empty map for
 * empty input, or all-true when every permission is already held. Otherwise it returns null, so
 * the intent from createIntent is launched. parseResult then pairs the permission names carried in
 * the returned intent with its grant codes.
 */
package app.activity.result.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

internal class RequestMultiplePermissions : ResultContract<Array<out String>, Map<String, Boolean>>() {
    companion object {
        const val ACTION_REQUEST_PERMISSIONS = "androidx.activity.result.contract.action.REQUEST_PERMISSIONS"

        const val EXTRA_PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS"

        const val EXTRA_PERMISSION_GRANT_RESULTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS"

        fun createPermissionsIntent(input: Array<out String>): Intent {
            return Intent(ACTION_REQUEST_PERMISSIONS)
                .putExtra(EXTRA_PERMISSIONS, input)
        }
    }

    override fun createIntent(context: Context, input: Array<out String>): Intent {
        return createPermissionsIntent(input)
    }

    override fun getSynchronousResult(
        context: Context,
        input: Array<out String>
    ): SynchronousResult<Map<String, Boolean>>? {
        if (input.isEmpty()) {
            return SynchronousResult(emptyMap())
        }

        // Only answer without a request when every permission is already granted
        val allGranted = input.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        if (allGranted) {
            val permissionMap = mutableMapOf<String, Boolean>()
            input.forEach {
                permissionMap[it] = true
            }
            return SynchronousResult(permissionMap)
        }

        // Null means at least one permission is not yet held, so the caller must launch the
        // request intent.
        return null
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
        // A cancelled result, or one without data, yields an empty map rather than marking each
        // permission as denied.
        if (resultCode != Activity.RESULT_OK) return emptyMap()
        if (intent == null) return emptyMap()

        val permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS)
        val grantResults = intent.getIntArrayExtra(EXTRA_PERMISSION_GRANT_RESULTS)

        if (grantResults == null || permissions == null) return emptyMap()

        // zip stops at the shorter array, so unmatched names or codes are dropped; for example,
        // [CAMERA, MIC] with [GRANTED, DENIED] gives {CAMERA=true, MIC=false}.
        return permissions.zip(grantResults.map { it == PackageManager.PERMISSION_GRANTED }).toMap()
    }
}

// Stand-in for the QQ Open SDK's Tencent entry point (SDK not served by any registry): login and
// share launch the QQ app for a result; onActivityResultData decodes that result.
package com.tencent.tauth

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import com.tencent.connect.common.Constants
import org.json.JSONException
import org.json.JSONObject

class Tencent private constructor(val appId: String) {

    fun isQQInstalled(context: Context): Boolean = qqInstalled(context)

    fun login(activity: Activity, scope: String, listener: IUiListener?): Int =
        launch(activity, Constants.REQUEST_LOGIN, "login", listener) { putExtra(Constants.KEY_SCOPE, scope) }

    fun shareToQQ(activity: Activity, params: Bundle, listener: IUiListener?) {
        launch(activity, Constants.REQUEST_QQ_SHARE, "share", listener) { putExtra(Constants.KEY_PARAMS, Bundle(params)) }
    }

    private fun launch(activity: Activity, code: Int, action: String, listener: IUiListener?, fill: Intent.() -> Unit): Int {
        if (!permissionGranted) {
            listener?.onError(UiError(-1, "privacy permission not granted", null))
            return -1
        }
        if (!qqInstalled(activity)) {
            listener?.onError(UiError(-6, "QQ is not installed", null))
            return -1
        }
        val intent = Intent().setClassName(Constants.PACKAGE_QQ, AGENT_ACTIVITY)
            .putExtra(Constants.KEY_APP_ID, appId)
            .putExtra(Constants.KEY_ACTION, action)
            .apply(fill)
        return try {
            activity.startActivityForResult(intent, code)
            0
        } catch (e: ActivityNotFoundException) {
            listener?.onError(UiError(-6, "QQ cannot handle the request", e.message))
            -1
        }
    }

    companion object {
        private const val AGENT_ACTIVITY = "com.tencent.open.agent.AgentActivity"

        @Volatile
        private var permissionGranted = false

        /**
         * Only a blank appId is checked, and context and authorities are ignored; in the QQ SDK,
         * authorities names the app's FileProvider, which is used to pass shared local files to
         * QQ.
         */
        @JvmStatic
        fun createInstance(appId: String, context: Context, authorities: String): Tencent? =
            if (appId.isBlank()) null else Tencent(appId)

        @JvmStatic
        fun setIsPermissionGranted(granted: Boolean) {
            permissionGranted = granted
        }

        @JvmStatic
        fun isSupportShareToQQ(context: Context): Boolean = qqInstalled(context)

        @JvmStatic
        fun isSupportPushToQZone(context: Context): Boolean = qqInstalled(context)

        @JvmStatic
        fun onActivityResultData(requestCode: Int, resultCode: Int, data: Intent?, listener: IUiListener?): Boolean {
            if (requestCode != Constants.REQUEST_LOGIN && requestCode != Constants.REQUEST_QQ_SHARE) return false
            if (listener == null) return true
            val errorCode = data?.getIntExtra(Constants.KEY_ERROR_CODE, 0) ?: 0
            val errorMsg = data?.getStringExtra(Constants.KEY_ERROR_MSG)
            val response = data?.getStringExtra(Constants.KEY_RESPONSE)
            when {
                resultCode == Activity.RESULT_CANCELED -> listener.onCancel()
                resultCode != Activity.RESULT_OK -> listener.onError(UiError(resultCode, "unexpected result code", null))
                errorCode != 0 || errorMsg != null ->
                    listener.onError(UiError(errorCode, errorMsg, data?.getStringExtra(Constants.KEY_ERROR_DETAIL)))
                response == null && requestCode == Constants.REQUEST_LOGIN ->
                    listener.onError(UiError(-4, "empty login response", null))
                else -> {
                    val json = try { JSONObject(response ?: "{}") } catch (e: JSONException) { null }
                    if (json != null) listener.onComplete(json) else listener.onError(UiError(-4, "malformed response", response))
                }
            }
            return true
        }

        private fun qqInstalled(context: Context): Boolean = try {
            context.packageManager.getPackageInfo(Constants.PACKAGE_QQ, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}

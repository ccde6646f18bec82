// Stand-in for JPush's JPushInterface (SDK not served by any registry): registers locally. Once
// init has run and collection is authorised, an id made once and kept in the app's prefs is
// delivered to the app's JPushMessageReceiver by an onRegister broadcast.
package cn.jpush.android.api

import android.content.Context
import android.content.Intent
import android.util.Log
import java.util.UUID

object JPushInterface {
    // Broadcast read by JPushMessageReceiver.onReceive: EXTRA_CALLBACK names the callback (one of
    // the CALLBACK_* values), EXTRA_DATA carries the registration id or the message id.
    const val ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE"
    const val EXTRA_CALLBACK = "cn.jpush.android.CALLBACK"
    const val EXTRA_DATA = "cn.jpush.android.DATA"
    const val CALLBACK_REGISTER = "onRegister"
    const val CALLBACK_ARRIVED = "onNotifyMessageArrived"
    const val CALLBACK_DISMISS = "onNotifyMessageDismiss"
    const val CALLBACK_OPENED = "onNotifyMessageOpened"
    private const val PREFS = "jpush"
    private const val KEY_ID = "registration_id"

    private var debug = false
    private var channel: String? = null
    private var initialized = false
    private var authorised = false

    @JvmStatic
    fun setDebugMode(debug: Boolean) {
        this.debug = debug
    }

    @JvmStatic
    fun setChannel(context: Context, channel: String?) {
        this.channel = channel
    }

    @JvmStatic
    fun init(context: Context) {
        initialized = true
        if (authorised) register(context)
    }

    @JvmStatic
    fun getRegistrationID(context: Context?): String =
        context?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.getString(KEY_ID, null).orEmpty()

    internal fun setAuth(context: Context, auth: Boolean) {
        val granted = auth && !authorised
        authorised = auth
        if (granted && initialized) register(context)
    }

    private fun register(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val id = prefs.getString(KEY_ID, null)
            ?: UUID.randomUUID().toString().replace("-", "").also { prefs.edit().putString(KEY_ID, it).apply() }
        if (debug) Log.d("JPush", "registered $id, channel $channel")
        context.sendBroadcast(
            Intent(ACTION_RECEIVE_MESSAGE).setPackage(context.packageName)
                .putExtra(EXTRA_CALLBACK, CALLBACK_REGISTER).putExtra(EXTRA_DATA, id)
        )
    }
}

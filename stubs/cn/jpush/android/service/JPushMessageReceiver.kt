// Stand-in for JPush's JPushMessageReceiver (SDK not served by any registry): dispatches the
// stand-in's broadcasts (see JPushInterface constants) to the callbacks.
package cn.jpush.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.NotificationMessage

abstract class JPushMessageReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != JPushInterface.ACTION_RECEIVE_MESSAGE) return
        val data = intent.getStringExtra(JPushInterface.EXTRA_DATA)
        when (intent.getStringExtra(JPushInterface.EXTRA_CALLBACK)) {
            JPushInterface.CALLBACK_REGISTER -> onRegister(context, data)
            JPushInterface.CALLBACK_ARRIVED -> onNotifyMessageArrived(context, NotificationMessage(data.orEmpty()))
            JPushInterface.CALLBACK_DISMISS -> onNotifyMessageDismiss(context, NotificationMessage(data.orEmpty()))
            JPushInterface.CALLBACK_OPENED -> onNotifyMessageOpened(context, NotificationMessage(data.orEmpty()))
        }
    }

    open fun onRegister(context: Context, registrationId: String?) {}
    open fun onNotifyMessageArrived(context: Context, message: NotificationMessage) {}
    open fun onNotifyMessageDismiss(context: Context, message: NotificationMessage) {}
    open fun onNotifyMessageOpened(context: Context, message: NotificationMessage) {}
}

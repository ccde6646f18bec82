/*
 * Listens for JPush callbacks and forwards them. Each notification arrival, dismissal and open is
 * reported to AnalysisManager as an event that carries the message id under the key "mid".
 * Registration passes the received string to PushManager. Every override calls super first, so the
 * SDK's own handling still runs.
 */
package brimetor.flutter.plugins.push

import android.content.Context
import androidx.annotation.Keep
import analysis.AnalysisManager
import app.push.PushManager
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver

@Keep
class JPushReceiver : JPushMessageReceiver() {

    override fun onNotifyMessageArrived(ctx: Context, message: NotificationMessage) {
        super.onNotifyMessageArrived(ctx, message)
        AnalysisManager.analysis.onEvent(ctx, "PushMessageArrived", mapOf("mid" to message.msgId))
    }

    override fun onNotifyMessageDismiss(ctx: Context, message: NotificationMessage) {
        super.onNotifyMessageDismiss(ctx, message)
        AnalysisManager.analysis.onEvent(ctx, "PushMessageDismiss", mapOf("mid" to message.msgId))
    }

    override fun onNotifyMessageOpened(ctx: Context, message: NotificationMessage) {
        super.onNotifyMessageOpened(ctx, message)
        AnalysisManager.analysis.onEvent(ctx, "PushMessageOpened", mapOf("mid" to message.msgId))
    }

    override fun onRegister(ctx: Context, s: String?) {
        super.onRegister(ctx, s)
        // A null or blank value is dropped, so dispatchToken is never called with an empty token.
        if (!s.isNullOrBlank()) {
            PushManager.getInstance().dispatchToken(s)
        }
    }
}

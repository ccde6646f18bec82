/*
 * Refreshes home-screen widgets in a background job by asking the Flutter side for data over a
 * method channel and rendering the reply into the widgets through a template. doWork reads widget
 * ids, a widget class name, a channel method and a template id from its input data. It stops early
 * with success when there is no method or no widget to update, and pings and fails while the
 * channel is not ready. Otherwise it may promote itself to a foreground job with a silent,
 * persistent notification, then suspends until the channel callback has updated the widgets and
 * chosen the result.
 */
package brimetor.pet.appwidget

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import app.widget.TemplateRender
import brimetor.pet.weather.MainActivity
import brimetor.pet.weather.R
import io.flutter.plugin.common.MethodChannel
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class AppWidgetWorker(
    private val context: Context,
    private val workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    /**
     * WorkManager asks for this whenever the job must run in the foreground; doWork reuses it for
     * its own setForeground call.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        return createForegroundInfo()
    }

    /**
     * Notification id 1 is fixed, so every run replaces the same notification instead of stacking
     * new ones.
     */
    fun createForegroundInfo(): ForegroundInfo {
        // 创建一个notification
        return ForegroundInfo(1, createNotification())
    }

    fun createNotification(): Notification {
        val id = "CHANNEL_NOTIFY_SYSTEM"
        // Channels exist only from Android O; creating a channel whose id already exists does not
        // add a second one, so this is safe to repeat on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notifyChannel = NotificationChannel(
                id, "应用通知", NotificationManager.IMPORTANCE_DEFAULT
            )
            notifyChannel.enableVibration(false)//是否启用震动
            notifyChannel.enableLights(false)//是否启用指示灯
            notifyChannel.setSound(null, null)//设置声音
            val notificationManager: NotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notifyChannel)
        }
        val intent = Intent(context, MainActivity::class.java)
        // FLAG_IMMUTABLE exists only from API 23 and is required for apps targeting API 31 and
        // later.
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        val pendingIntent: PendingIntent = PendingIntent.getActivity(context, 0, intent, flag)

        val builder = NotificationCompat.Builder(context, id)
        builder
            .setSmallIcon(R.drawable.native_icon)//第一个icon通知栏小图标
            .setContentIntent(pendingIntent)//点击意图
            .setContentTitle("正在更新小组件")
        val notification = builder.build()
        // 设置点击通知后自动删除 FLAG_AUTO_CANCEL，设置设置常驻 FLAG_NO_CLEAR
        notification.flags = notification.flags or Notification.FLAG_NO_CLEAR
        return notification
    }

    /**
     * Runs on the main thread because Flutter method channels must be called from the platform
     * thread, and the callbacks below launch into this same scope.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.Main) {
        // Registers the unlock receiver so that unlocking the screen re-arms the refresh alarm.
        AutoRefresh.registerUserPresent(context)
        val inputData = workerParams.inputData
        val ids = inputData.getIntArray("ids")
        val widgetType = inputData.getString("type") ?: ""
        val method = inputData.getString("method")
        val templateId = inputData.getString("templateId") ?: ""
        if (method.isNullOrEmpty()) {
            return@withContext Result.success()
        }
        val appWidgetManager = context.getSystemService(Context.APPWIDGET_SERVICE) as AppWidgetManager
        // Given ids win unless they are missing, or empty while a class name is given; for
        // example, ids = [] with a non-blank type looks up every placed widget of that class in
        // this package.
        val widgetIds =
            if (ids == null || (ids.isEmpty() && !widgetType.isBlank())) {
                appWidgetManager.getAppWidgetIds(ComponentName(context.packageName, widgetType))
            } else {
                ids
            }
        if (widgetIds == null || widgetIds.isEmpty()) {
            return@withContext Result.success()
        }
        // 状态判断，未初始化时 ping 一下
        if (!AppWidgetService.inited) {
            // Failure is final for this job and is not retried; the ping only wakes the channel
            // for a later job.
            AppWidgetService.channel.invokeMethod("ping", null)
            return@withContext Result.failure()
        }

        // 忽略电池优化时以前台方式运行，失败不影响更新
        runCatching {
            // The battery-optimization check exists only from M, and only exempt apps try to go
            // foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                val hasIgnored = pm.isIgnoringBatteryOptimizations(context.packageName)
                if (hasIgnored) {
                    setForeground(getForegroundInfo())
                }
            }
        }

        // Suspends doWork until a callback resumes it, and that callback's Result becomes the
        // job's result; if the job is cancelled first, the later resume is ignored.
        suspendCancellableCoroutine<Result> { continuation ->

            AppWidgetService.channel.invokeMethod(method, null, object : MethodChannel.Result {
                override fun success(data: Any?) {
                    // Rendering is dispatched onto the main scope, so the channel callback returns
                    // at once while the job resumes only after the widgets have been updated.
                    this@withContext.launch {
                        val views = TemplateRender.renderWithTemplate(applicationContext, templateId, data)
                        // A null render leaves the widgets unchanged but still reports success.
                        if (views != null) {
                            Log.d("AppWidgetWorker", "updateAppWidget ${Looper.myLooper() == Looper.getMainLooper()}")
                            appWidgetManager.updateAppWidget(widgetIds, views)
                        }
                        continuation.resume(Result.success())
                    }
                }

                override fun error(errorCode: String, message: String?, details: Any?) {
                    this@withContext.launch {
                        // On a channel error the template is rendered without data, so widgets can
                        // show a fallback, and the job fails.
                        val views = TemplateRender.renderWithTemplate(applicationContext, templateId, null)
                        if (views != null) {
                            appWidgetManager.updateAppWidget(widgetIds, views)
                        }
                        continuation.resume(Result.failure())
                    }
                }

                override fun notImplemented() {
                    // Retry makes WorkManager run the job again later with backoff.
                    continuation.resume(Result.retry())
                }
            })

        }
    }

}

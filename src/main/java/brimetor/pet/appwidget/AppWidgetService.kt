/*
 * Refreshes home-screen widgets with data fetched from a Flutter engine, running as a foreground
 * service. Each start posts a notification and works out the target widget ids from the intent
 * extras. It then asks Dart, over the ws_channel method channel, for the named method's data and
 * renders that data into the widgets through TemplateRender. The companion object holds the
 * engine, the channel and the inited flag, which Dart sets by calling inited. Until that call
 * arrives, a start only pings Dart and stops.
 */
package brimetor.pet.appwidget

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import brimetor.pet.weather.MainActivity
import brimetor.pet.weather.PetApp
import brimetor.pet.weather.R
import app.widget.TemplateRender
import app.widget.WidgetEngines
import androidx.core.app.NotificationCompat
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class AppWidgetService : Service() {

    @SuppressLint("NewApi")
    private fun createNotification(): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                "CHANNEL_NOTIFY_SYSTEM",
                "应用通知", NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationChannel.apply {
                this.enableVibration(false)
                this.enableLights(false)
                this.setSound(null, null)
            }
            val manager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(notificationChannel)
        }
        // FLAG_IMMUTABLE is added only from API 23 upward; tapping the notification opens
        // MainActivity.
        val pendingIntent = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        })
        val notification = NotificationCompat.Builder(this, "CHANNEL_NOTIFY_SYSTEM").apply {
            setSmallIcon(R.drawable.img_launcher_icon_black)
            setContentIntent(pendingIntent)
            setContentTitle("正在更新小组件")
        }.build()
        // FLAG_NO_CLEAR stops the notification from being swiped away while the update runs.
        notification.flags = notification.flags or Notification.FLAG_NO_CLEAR
        return notification
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    fun logMessage(log: String) {
        Log.d("AppWidget", log)
    }

    /**
     * From O upward this only leaves the foreground state and removes the notification; before O
     * it stops the service.
     */
    fun stopWidgetService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true)
        } else {
            stopSelf()
        }
    }
	
	override fun onDestroy() {
        logMessage("退出服务")
        AutoRefresh.registerUserPresent(applicationContext)
        super.onDestroy()
    }

    /**
     * Every path returns super's default start mode; when data is requested, the widget update
     * finishes later in the channel callbacks.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        /**确保在启动服务时先执行startForeground**/
        startForeground(5555, createNotification())
        AutoRefresh.registerUserPresent(this)
        logMessage("更新 ${intent?.getIntArrayExtra("ids")}")
        val ids = intent?.getIntArrayExtra("ids")
        val type = intent?.getSerializableExtra("type")
        val method = intent?.getStringExtra("method")
        val templateId = intent?.getStringExtra("templateId") ?: ""
        if (method.isNullOrEmpty()) {
            logMessage("方法不能为空")
            stopWidgetService()
            return super.onStartCommand(intent, flags, startId)
        }
        val appWidgetManager = getSystemService(APPWIDGET_SERVICE) as AppWidgetManager
        // Explicit ids are used as given; null ids, or empty ids with a provider class in type,
        // fall back to every widget of that class. Example: ids=[3,7] updates only widgets 3 and
        // 7, while ids=[] with a type queries that provider's ids.
        val widgetIds = if (ids == null || (ids.isEmpty() && type != null)) {
            appWidgetManager.getAppWidgetIds(ComponentName(this, type as Class<*>))
        } else {
            ids
        }
        if (widgetIds != null && widgetIds.isNotEmpty()) {
            // No data request is sent before Dart reports inited; this start ends without touching
            // the widgets.
            if (!inited) {
                logMessage("未完成初始化----ping")
                channel.invokeMethod("ping", null)
                stopWidgetService()
                return super.onStartCommand(intent, flags, startId)
            }
            // The method extra names the Dart method, which is called with no arguments; its
            // answer arrives in one of the callbacks below.
            channel.invokeMethod(method, null, object : MethodChannel.Result {
                override fun success(data: Any?) {
                    logMessage("数据获取成功：$data")
                    MainScope().launch {
                        // A null render result skips the update, but the service still stops.
                        TemplateRender.renderWithTemplate(applicationContext, templateId, data)?.let {
                            appWidgetManager.updateAppWidget(widgetIds, it)
                        }
                        stopWidgetService()
                    }
                }

                override fun notImplemented() {
                    logMessage("$method notImplemented() called")
                    stopWidgetService()
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    MainScope().launch {
                        Log.d(
                            "AppWidget",
                            "error() called with: errorCode = $errorCode, errorMessage = $errorMessage, errorDetails = $errorDetails"
                        )
                        // On error the template is rendered with null data, so the widgets are
                        // still redrawn.
                        TemplateRender.renderWithTemplate(applicationContext, templateId, null)?.let {
                            appWidgetManager.updateAppWidget(widgetIds, it)
                        }
                        stopWidgetService()
                    }
                }
            })
        } else {
            logMessage("ids不能为空")
            stopWidgetService()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    companion object {
        /**
         * Set only by Dart's inited call and never reset here.
         */
        var inited: Boolean = false

        private val engineLazy by lazy {
            WidgetEngines.obtainWidgetEngine(PetApp.getInstance())
        }

        private val engine: FlutterEngine
            get() {
                return engineLazy
            }
        private val channelLazy by lazy {
            // The handler is installed when the channel is first read, which happens in
            // onStartCommand.
            MethodChannel(engine.dartExecutor, "ws_channel").apply {
                setMethodCallHandler { call, result ->
                    if (call.method == "inited") {
                        Log.d("AppWidget", "Engine Inited Success")
                        // Only the first inited call schedules the refresh; later calls just
                        // answer true.
                        if (!inited) {
                            inited = true
                            //初始完成后开启刷新
                            AutoRefresh.scheduleRefresh(PetApp.getInstance())
                        }
                        result.success(true)
                    } else {
                        result.notImplemented()
                    }
                }
            }
        }

        val channel: MethodChannel
            get() {
                return channelLazy
            }
    }
}

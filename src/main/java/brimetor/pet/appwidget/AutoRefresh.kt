/*
 * Keeps widgets refreshing by re-arming a one-shot alarm that sends a broadcast scoped to this
 * package. scheduleRefresh cancels any pending alarm and refreshes every widget kind. It re-arms
 * only when a widget is placed: one minute ahead with device wakeup when immediate, or ten minutes
 * ahead without wakeup. Screen unlocks reach onReceive through a runtime registration made once
 * per process.
 */
package brimetor.pet.appwidget

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import androidx.core.app.AlarmManagerCompat
import java.util.Calendar

/**
 * 需要动态注册的广播类
 */
class AutoRefresh : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.d("AppWidget", "onReceive() called with: context = $context, intent = $intent")
        // An unlock re-arms the alarm at the slower pace, ten minutes ahead with no wakeup.
        scheduleRefresh(context,false)
    }


    companion object {
        /**
         * Lives for the process, so the shared instance is registered only once until the process
         * restarts.
         */
        private var registered = false
        private val instanceLazy = lazy { AutoRefresh() }
        fun getInstance() = instanceLazy.value

        fun registerUserPresent(context: Context){
            // From Android O, manifest receivers no longer get implicit broadcasts such as
            // USER_PRESENT, so the receiver is registered at runtime on the application context,
            // which outlives the caller.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!registered) {
                    context.applicationContext.registerReceiver(AutoRefresh.getInstance(), IntentFilter(Intent.ACTION_USER_PRESENT))
                    registered = true
                }
            }
        }
        fun scheduleRefresh(context: Context, immediately: Boolean= true) {
            val intent = Intent("brimetor.autorefresh.wdiget").apply {
                setPackage(context.packageName)
            }
            // The same request code and intent return the same PendingIntent every call, so cancel
            // removes the alarm set on the previous call.
            val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    intent,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    } else {
                        PendingIntent.FLAG_UPDATE_CURRENT
                    }
            )
            val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Cancelling first ensures that no alarm is left once the last widget is removed.
            alarmMgr.cancel(pendingIntent)
            if (!hasActiveWidgets(context)) {
                return
            }
            if (immediately) {
                registerUserPresent(context)
            }
            // The alarm may fire during Doze but is inexact.
            AlarmManagerCompat.setAndAllowWhileIdle(
                    alarmMgr,
                    // 非立即刷新时不唤醒设备
                    if (!immediately) {
                        AlarmManager.RTC
                    }else{
                        AlarmManager.RTC_WAKEUP
                    },
                    Calendar.getInstance().apply {
                        // For example, a call at 10:00 fires around 10:01 when immediate and
                        // around 10:10 otherwise.
                        add(Calendar.MINUTE, if (immediately) 1 else 10)
                    }.timeInMillis,
                    pendingIntent
            )
        }


        /** 是否有小部件 */
        fun hasActiveWidgets(context: Context): Boolean {
            // All three calls run before the OR, so every widget kind is refreshed even after one
            // reports true.
            val isPlantWidget = PlantWidget.updateWidgets(context)
            val isWeatherSmallWidget = WeatherSmallWidget.updateWidgets(context)
            val isWeatherBigWidget = WeatherBigWidget.updateWidgets(context)
            return isWeatherBigWidget || isWeatherSmallWidget || isPlantWidget
        }
    }
}

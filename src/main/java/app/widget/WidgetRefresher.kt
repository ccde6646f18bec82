/*
 * Schedules a widget refresh for one provider type, method, template and set of widget ids. Below
 * Android 12 it starts AppWidgetService in the foreground once; from Android 12 on it enqueues
 * hourly periodic work for AppWidgetWorker instead, with the same values. Any exception from
 * either path is logged rather than thrown.
 */
package app.widget

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import brimetor.pet.appwidget.AppWidgetService
import brimetor.pet.appwidget.AppWidgetWorker
import java.time.Duration

internal object WidgetRefresher {

  fun enqueueRefresh(context: Context, type: Class<*>, method: String, templateId: String, ids: IntArray) {
    runCatching {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        val intent = Intent(context, AppWidgetService::class.java)
        // A Class is Serializable and can travel in an Intent, but WorkManager Data holds only
        // primitive types and strings, so the worker path passes type.name.
        intent.putExtra("type", type)
        intent.putExtra("method", method)
        intent.putExtra("templateId", templateId)
        intent.putExtra("ids", ids)
        ContextCompat.startForegroundService(context, intent)
      } else {
        val data = Data.Builder()
            .putString("type", type.name)
            .putString("method", method)
            .putString("templateId", templateId)
            .putIntArray("ids", ids)
            .build()
        val periodicWorkRequest = PeriodicWorkRequest.Builder(AppWidgetWorker::class.java, Duration.ofMinutes(60)).setInputData(data).build()
        // The work is unique per provider class name, and REPLACE cancels any earlier schedule for
        // that class, so each call restarts its 60-minute cycle with the new ids.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(type.name, ExistingPeriodicWorkPolicy.REPLACE, periodicWorkRequest)
      }
    }.onFailure {
      Log.e("RefreshWidget", "异常", it)
    }
  }
}

// Stand-in for the TalkingData analytics SDK (not served by any registry): reports go to logcat.
package com.tendcloud.tenddata

import android.content.Context
import android.util.Log

object TalkingDataSDK {
    private const val TAG = "TalkingData"
    private var reportCrashes = false
    private var hooked = false

    @JvmStatic
    fun init(context: Context, appKey: String, channel: String?, custom: String?) {
        Log.i(TAG, "init app $appKey, channel $channel, custom $custom")
    }

    @JvmStatic
    fun setReportUncaughtExceptions(report: Boolean) {
        reportCrashes = report
        if (!report || hooked) return
        hooked = true
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            if (reportCrashes) Log.e(TAG, "uncaught exception in ${thread.name}", error)
            previous?.uncaughtException(thread, error)
        }
    }

    @JvmStatic
    fun onError(context: Context, throwable: Throwable) {
        Log.e(TAG, "error", throwable)
    }

    @JvmStatic
    fun onEvent(context: Context, eventId: String, value: Double, params: Map<String, String>?) {
        Log.i(TAG, "event $eventId, value $value, params $params")
    }
}

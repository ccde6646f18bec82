// Stand-in for the TalkingData analytics SDK (not served by any registry): reports go to logcat.
package com.tendcloud.tenddata

import android.content.Context
import android.util.Log

object TalkingDataSDK {
    private const val TAG = "TalkingData"

    @JvmStatic
    fun init(context: Context, appKey: String, channel: String?, custom: String?) {
        Log.i(TAG, "init app $appKey, channel $channel, custom $custom")
    }

    /**
     * Only logs the flag and installs no crash handler, whereas TalkingData starts capturing
     * uncaught exceptions.
     */
    @JvmStatic
    fun setReportUncaughtExceptions(report: Boolean) {
        Log.i(TAG, "report uncaught exceptions: $report")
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

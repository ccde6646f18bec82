/*
 * Launches a caller-built intent unchanged and returns the raw result code and data intent as an
 * ActivityResult, with no parsing of its own.
 */
package app.activity.result.contract

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult

internal class IntentPassThroughContract : ResultContract<Intent, ActivityResult>() {
    override fun createIntent(context: Context, input: Intent): Intent {
        return passThrough(context, input)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): ActivityResult {
        return ActivityResult(resultCode, intent)
    }

    fun passThrough(context: Context, input: Intent): Intent {
        return input
    }
}

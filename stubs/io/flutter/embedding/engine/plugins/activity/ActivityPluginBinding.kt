// Stand-in for the Flutter engine API (not served): the attached activity and the plugins'
// activity-result listeners.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.PluginRegistry

/**
 * Here this is a class built directly from the activity; in Flutter it is an interface that the
 * engine implements.
 */
class ActivityPluginBinding(val activity: Activity) {
    private val resultListeners = LinkedHashSet<PluginRegistry.ActivityResultListener>()

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        resultListeners.add(listener)
    }

    fun removeActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        resultListeners.remove(listener)
    }

    internal fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        var handled = false
        for (listener in resultListeners.toList()) {
            handled = listener.onActivityResult(requestCode, resultCode, data) || handled
        }
        return handled
    }
}

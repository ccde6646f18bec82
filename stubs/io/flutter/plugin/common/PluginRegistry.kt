// Stand-in for the Flutter engine API (not served): holds the listener type that plugins add to
// ActivityPluginBinding to receive activity results.
package io.flutter.plugin.common

import android.content.Intent

interface PluginRegistry {
    fun interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }
}

// Stand-in for the class the Flutter tool generates from the app's pub plugins (not served): none
// of those plugins is served, so it registers nothing.
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(@Suppress("UNUSED_PARAMETER") flutterEngine: FlutterEngine) {
    }
}

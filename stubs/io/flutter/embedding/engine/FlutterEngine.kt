// Stand-in for the Flutter engine API (not served): an engine with its Dart executor (messenger),
// plugin registry and platform view registry; destroy detaches every plugin.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.plugin.platform.PlatformViewRegistry

/**
 * Registers no plugins here, unlike Flutter's constructor, which runs GeneratedPluginRegistrant.
 */
class FlutterEngine(context: Context) {
    val dartExecutor: DartExecutor = DartExecutor()
    val platformViewRegistry: PlatformViewRegistry = PlatformViewRegistry()
    val plugins: PluginRegistry =
        PluginRegistry(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor, platformViewRegistry))
    private val lifecycleListeners = LinkedHashSet<EngineLifecycleListener>()

    fun addEngineLifecycleListener(listener: EngineLifecycleListener) {
        lifecycleListeners.add(listener)
    }

    fun destroy() {
        for (listener in lifecycleListeners.toList()) listener.onEngineWillDestroy()
        plugins.destroy()
    }

    interface EngineLifecycleListener {
        fun onPreEngineRestart()
        fun onEngineWillDestroy()
    }
}

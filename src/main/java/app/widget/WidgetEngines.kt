/*
 * Supplies one shared Flutter engine for widget work, kept in FlutterEngineCache under
 * "widget-engine" and started at the Dart entry point appWidgetMain. Later calls reuse the cached
 * engine. When the engine is about to be destroyed, its listener removes the cache entry, so the
 * next call builds and registers a new engine.
 */
package app.widget

import android.content.Context
import app.flutter.plugin.base.FlutterPluginRegistrar
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugins.GeneratedPluginRegistrant

internal object WidgetEngines {

  fun obtainWidgetEngine(context: Context): FlutterEngine {
    val engine = FlutterEngineCache.getInstance().get("widget-engine")
    if (engine != null) {
      return engine
    }
    val loader = FlutterInjector.instance().flutterLoader()
    val entryPoint =
        DartExecutor.DartEntrypoint(loader.findAppBundlePath(), "appWidgetMain")
    val dartEngine = FlutterEngine(context)
    // The Dart entry point starts before plugins are registered and before the engine is cached.
    dartEngine.dartExecutor.executeDartEntrypoint(entryPoint)
    dartEngine.addEngineLifecycleListener(object : FlutterEngine.EngineLifecycleListener {
      override fun onPreEngineRestart() {}
      override fun onEngineWillDestroy() {
        FlutterEngineCache.getInstance().remove("widget-engine")
      }
    })
    GeneratedPluginRegistrant.registerWith(dartEngine)
    FlutterPluginRegistrar.registerPlugins(dartEngine, true)
    FlutterEngineCache.getInstance().put("widget-engine", dartEngine)
    return dartEngine
  }
}

// Stand-in for the Flutter engine API (not served): an activity owning a new engine; onCreate
// attaches itself to the plugins, calls configureFlutterEngine, then runs the Dart "main";
// onDestroy destroys the engine, which detaches the activity and the plugins.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugins.GeneratedPluginRegistrant

open class FlutterActivity : Activity() {
    private var engine: FlutterEngine? = null

    open fun getFlutterEngine(): FlutterEngine? = engine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val flutterEngine = FlutterEngine(this)
        engine = flutterEngine
        flutterEngine.plugins.attachToActivity(this)
        configureFlutterEngine(flutterEngine)
        val bundlePath = FlutterInjector.instance().flutterLoader().findAppBundlePath()
        flutterEngine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint(bundlePath, "main"))
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        engine?.plugins?.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        engine?.destroy()
        engine = null
        super.onDestroy()
    }
}

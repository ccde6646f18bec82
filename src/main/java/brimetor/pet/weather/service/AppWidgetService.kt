/*
 * Runs a headless Flutter engine from the Dart entrypoint and, on every start command, asks Dart
 * over a method channel to produce an update, with the reply going to UpdateCallback. Android
 * calls onCreate once per service instance, before any onStartCommand. So the engine and channel
 * are built first, and every later start reuses them. onDestroy tears the engine down.
 */
package brimetor.pet.weather.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import app.flutter.plugin.base.FlutterPluginRegistrar
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineGroup
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

class AppWidgetService : Service() {

    private var engine: FlutterEngine? = null
    private var channel: MethodChannel? = null

    /**
     * Lazy, so the group is built on first use in onCreate, once the service has its context.
     */
    val engineGroup by lazy { FlutterEngineGroup(this) }


    /// 初始化引擎
    fun startFlutterEngine(): FlutterEngine {
        val loader = FlutterInjector.instance().flutterLoader()
        val config = DartExecutor.DartEntrypoint(loader.findAppBundlePath(), "appWidgetMain")//appWidgetMain顶级方法
        // The Dart entrypoint starts running right away, so it must set up its side of the channel
        // on its own.
        val engine = engineGroup.createAndRunEngine(this, config)
        GeneratedPluginRegistrant.registerWith(engine)
        FlutterPluginRegistrar.registerPlugins(engine, true)
        // Set here as a side effect, so onStartCommand depends on onCreate having run. The name
        // must match the one used on the Dart side.
        channel = MethodChannel(engine.dartExecutor.binaryMessenger,"ws_channel")
        return engine
    }

    override fun onCreate() {
        super.onCreate()
        Log.d("flutter","创建新服务")
        engine = startFlutterEngine()
    }

    override fun onDestroy() {
        Log.d("flutter","退出服务")
        engine?.destroy()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("flutter","收到指令")
        // The arguments are null. If the channel was never set, nothing is sent. The reply arrives
        // later on the callback, not in this method.
        channel?.invokeMethod("updateWidget",null, UpdateCallback())
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Returning null means clients can only start this service, not bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}

package brimetor.pet.weather.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import io.flutter.plugins.GeneratedPluginRegistrant
import j.a.d.b.b
import j.a.d.b.e_2
import j.a.d.b.g.d_2
import j.a.e.a.l_2

public class AppWidgetService : Service() {

    private var engine: b? = null
    private var channel: l_2? = null

    /**
     * Created once per service instance, on first use in startFlutterEngine.
     */
    val engineLazy by lazy { e_2(this) }


    /// 初始化引擎
    fun startFlutterEngine(): b {
        val loader = j.a.a.e().c()
        val config = d_2.b(loader.f(), "appWidgetMain")//appWidgetMain顶级方法
        val engine = engineLazy.a(this, config)
        GeneratedPluginRegistrant.registerWith(engine)
        g.a.a.c_2.a.a(engine)
        engine.q().h(g.a.a.f.a.d.a())
        channel = l_2(engine.i().k(),"ws_channel")
        return engine
    }

    override fun onCreate() {
        super.onCreate()
        Log.d("flutter","创建新服务")
        engine = startFlutterEngine()
    }

    override fun onDestroy() {
        Log.d("flutter","退出服务")
        // Releases the engine made in onCreate before the service goes away. A later start builds
        // a new engine.
        engine?.f()
        super.onDestroy()
    }

    /**
     * The channel is set in onCreate, which always runs before this, so every start command sends
     * "updateWidget" with no arguments and UpdateCallback handles the reply.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("flutter","收到指令")
        channel?.d("updateWidget",null, UpdateCallback())
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}

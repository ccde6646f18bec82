package brimetor.pet.weather

import android.content.Intent
import app.ads.pangle.PanglePlugin
import app.flutter.plugin.base.FlutterPluginRegistrar
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import social.core.Socials

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        FlutterPluginRegistrar.registerPlugins(flutterEngine, PetApp.DEBUG)
        flutterEngine.plugins.add(PanglePlugin())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Socials.handleActivityResult(requestCode, resultCode, data)
    }
}

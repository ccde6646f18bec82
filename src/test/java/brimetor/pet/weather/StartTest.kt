/*
 * Checks the application class, the process name and which plugins reach a Flutter engine.
 * `MainActivity` must register every plugin listed here, including `PanglePlugin`. A plain engine
 * passed to `FlutterPluginRegistrar.registerPlugins` with `true` must get the debug subset and
 * none of the release-only ones.
 */
package brimetor.pet.weather

import analysis.ChannelPlugin
import app.ads.pangle.PanglePlugin
import app.device.DevicePlugin
import app.flutter.plugin.base.FlutterPluginRegistrar
import app.location.LocationPlugin
import app.privacy.PrivacyPlugin
import app.push.PushPlugin
import app.upgrade.UpgradePlugin
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import social.core.SocialPlugin

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Plugins expected both on the activity's engine and when registering with `true`.
     */
    private val debugSubset = listOf(PrivacyPlugin::class.java, LocationPlugin::class.java, DevicePlugin::class.java)
    /**
     * Plugins expected on the activity's engine but absent after registering with `true`.
     */
    private val releaseOnly = listOf(ChannelPlugin::class.java, PushPlugin::class.java, SocialPlugin::class.java, UpgradePlugin::class.java)

    @Test
    fun startRegistersThePluginsOnTheEngine() {
        assertTrue(RuntimeEnvironment.getApplication() is PetApp)
        assertEquals(RuntimeEnvironment.getApplication().packageName, PetApp.processName)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val plugins = activity.getFlutterEngine()!!.plugins
        (debugSubset + releaseOnly + PanglePlugin::class.java).forEach { assertTrue(it.name, plugins.has(it)) }

        // A fresh engine, so only the registrar call below can add plugins to it.
        val debugEngine = FlutterEngine(activity)
        FlutterPluginRegistrar.registerPlugins(debugEngine, true)
        debugSubset.forEach { assertTrue(it.name, debugEngine.plugins.has(it)) }
        releaseOnly.forEach { assertFalse(it.name, debugEngine.plugins.has(it)) }
    }
}

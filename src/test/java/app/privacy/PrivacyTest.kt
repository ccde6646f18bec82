package app.privacy

import android.content.Context
import android.content.ContextWrapper
import app.device.DeviceInfo
import brimetor.pet.weather.Dart
import brimetor.pet.weather.MainActivity
import brimetor.pet.weather.PetApp
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrivacyTest {
    private val ch = "fplugin.privacy/channel"
    private fun dart() = Dart(Robolectric.buildActivity(MainActivity::class.java).setup().get().getFlutterEngine()!!.dartExecutor)
    // DeviceInfo outlives a test here; its refresh tells whether the consent phase ran
    private fun unstart() = DeviceInfo::class.java.getDeclaredField("started").apply { isAccessible = true }.setBoolean(DeviceInfo.instance, false)

    @Test fun consentIsStoredStartsTheContractsAndSurvivesRestart() {
        unstart()
        val dart = dart()
        assertEquals(false, dart.call(ch, "get_privacy").value)
        assertEquals(false, dart.call(ch, "set_privacy", emptyMap<String, Any>()).value)
        assertFalse(DeviceInfo.instance.refresh())
        assertEquals(true, dart.call(ch, "set_privacy", mapOf("agree" to true)).value)
        assertEquals(true, dart.call(ch, "get_privacy").value)
        assertTrue(DeviceInfo.instance.refresh())
        unstart()
        dart.call(ch, "set_privacy", mapOf("agree" to true))
        assertFalse("consent phase runs once", DeviceInfo.instance.refresh())
        // restart: a new PetApp over the same storage
        unstart()
        val app = PetApp()
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }.invoke(app, RuntimeEnvironment.getApplication().baseContext)
        app.onCreate()
        assertTrue(DeviceInfo.instance.refresh())
        assertEquals(true, dart().call(ch, "get_privacy").value)
    }
}

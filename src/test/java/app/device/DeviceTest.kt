package app.device

import android.Manifest.permission.READ_PHONE_STATE
import android.provider.Settings.Secure
import android.telephony.TelephonyManager
import android.util.Base64
import brimetor.pet.weather.Dart
import brimetor.pet.weather.MainActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val info = DeviceInfo.instance
    private val ch = "fplugin.device/channel"

    // DeviceInfo lives as long as the process, here longer than a test: start it unstarted
    @Before fun fresh() {
        info.deviceInfo.clear()
        DeviceInfo::class.java.getDeclaredField("started").apply { isAccessible = true }.setBoolean(info, false)
        info.onAttach(app)
    }

    private fun cert() = Base64.encodeToString("c${Math.random()}".toByteArray(), 0)

    @Test fun initPushesBaseInfoThenConsentFields() {
        Secure.putString(app.contentResolver, Secure.ANDROID_ID, "aid7")
        shadowOf(app).grantPermissions(READ_PHONE_STATE)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setImei("860000000000001")
        val dart = Dart(Robolectric.buildActivity(MainActivity::class.java).setup().get().getFlutterEngine()!!.dartExecutor)
        val got = mutableListOf<Map<*, *>>()
        dart.answer(ch) { c, r -> got += (c.arguments as Map<*, *>).toMap(); r.success(null) }
        assertEquals(true, dart.call(ch, "init", mapOf("oaidCert" to cert())).value)
        val base = got.last()
        listOf("brand", "model", "deviceId", "appv", "appc", "sw", "sh").forEach { assertNotNull(it, base[it]) }
        assertEquals(listOf("acmesoft", "android", 35), listOf(base["from"], base["os"], base["osv"]))
        assertNull(base["aid"])
        assertEquals(true, dart.call("fplugin.privacy/channel", "set_privacy", mapOf("agree" to true)).value)
        val all = got.last()
        assertEquals(listOf("aid7", "860000000000001"), listOf(all["aid"], all["imei"]))
        assertNotNull(all["oaid"])
        assertEquals(true, dart.call(ch, "init", emptyMap<String, Any>()).value)
        assertTrue(dart.call(ch, "nope").notImplemented)
    }

    @Test fun sameCertDoesNotRefetch() {
        var n = 0
        info.listener = { n++ }
        val c = cert()
        repeat(2) { info.saveOaidCert(c); Dart.idle(); assertEquals(1, n) }
    }

    @Test fun refreshCollectsOnlyAfterStart() {
        assertFalse(info.refresh())
        info.onStart(app)
        assertNull(info.deviceInfo["aid"])
        Secure.putString(app.contentResolver, Secure.ANDROID_ID, "aid8")
        assertTrue(info.refresh())
        assertEquals("aid8", info.deviceInfo["aid"])
    }
}

package app.push

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import android.content.Intent
import brimetor.flutter.plugins.push.JPushReceiver
import brimetor.pet.weather.Dart
import brimetor.pet.weather.MainActivity
import cn.jpush.android.api.JPushInterface.ACTION_RECEIVE_MESSAGE
import cn.jpush.android.api.JPushInterface.CALLBACK_ARRIVED
import cn.jpush.android.api.JPushInterface.CALLBACK_DISMISS
import cn.jpush.android.api.JPushInterface.CALLBACK_OPENED
import cn.jpush.android.api.JPushInterface.EXTRA_CALLBACK
import cn.jpush.android.api.JPushInterface.EXTRA_DATA
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PushTest {
    companion object {
        // TalkingData's stand-in logs the analysis events once it has a key
        @BeforeClass @JvmStatic fun up() { System.setProperty("pet.talking_data_key", "k") }
        @AfterClass @JvmStatic fun down() { System.clearProperty("pet.talking_data_key") }
    }

    private val push = "fplugin.push/channel"
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = Dart(activity.getFlutterEngine()!!.dartExecutor).apply { answer(push) }

    @Test
    fun tokenPermissionAndNotificationEvents() {
        dart.call("fplugin.privacy/channel", "set_privacy", mapOf("agree" to true))
        val id = dart.call(push, "register").value as String
        assertTrue(id.isNotBlank())
        assertEquals(listOf("$push onToken $id"), dart.received)
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        notifications.setNotificationsEnabled(false)
        assertEquals(false, dart.call(push, "check_permission").value)
        notifications.setNotificationsEnabled(true)
        assertEquals(true, dart.call(push, "check_permission").value)
        assertEquals(true, dart.call(push, "request_permission").value)
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        mapOf(CALLBACK_ARRIVED to "Arrived", CALLBACK_DISMISS to "Dismiss", CALLBACK_OPENED to "Opened").forEach { (cb, ev) ->
            activity.sendBroadcast(Intent(ACTION_RECEIVE_MESSAGE).setPackage(activity.packageName)
                .putExtra(EXTRA_CALLBACK, cb).putExtra(EXTRA_DATA, "m$ev"))
            Dart.idle()
            assertTrue(ev, ShadowLog.getLogsForTag("TalkingData").any { it.msg == "event PushMessage$ev, value 0.0, params {mid=m$ev}" })
        }
    }

    @Test
    fun blankRegistrationIdIsDropped() {
        JPushReceiver().onRegister(activity, " ")
        JPushReceiver().onRegister(activity, null)
        assertEquals(emptyList<String>(), dart.received)
    }
}

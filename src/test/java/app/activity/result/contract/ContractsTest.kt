package app.activity.result.contract

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContractsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun permissionsAnswerAtOnceWhenGrantedAndParseResults() {
        val c = RequestMultiplePermissions()
        val both = arrayOf(CAMERA, RECORD_AUDIO)
        assertEquals(emptyMap<String, Boolean>(), c.getSynchronousResult(app, arrayOf())!!.value)
        shadowOf(app).grantPermissions(CAMERA)
        assertEquals(mapOf(CAMERA to true), c.getSynchronousResult(app, arrayOf(CAMERA))!!.value)
        assertNull(c.getSynchronousResult(app, both))
        val i = c.createIntent(app, both).putExtra(RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS, intArrayOf(0, -1))
        assertEquals(RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS, i.action)
        assertEquals(mapOf(CAMERA to true, RECORD_AUDIO to false), c.parseResult(RESULT_OK, i))
        assertEquals(emptyMap<String, Boolean>(), c.parseResult(RESULT_CANCELED, i))
        val x = Intent("x")
        IntentPassThroughContract().run { assertSame(x, createIntent(app, x)); assertSame(x, parseResult(3, x).data) }
    }
}

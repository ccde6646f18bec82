package app.location

import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import app.startup.PrivacyState
import brimetor.pet.weather.Dart
import brimetor.pet.weather.MainActivity
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

// ShadowGeocoder keeps its addresses per instance; the SDK makes its own
@Implements(Geocoder::class)
class Places {
    @Implementation fun getFromLocation(lat: Double, lon: Double, max: Int) = list

    companion object { var list = listOf<Address>() }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Places::class])
class LocationTest {
    private val ch = "fplugin.lbs/channel"
    private val fail = mapOf("success" to false, "msg" to "定位失败")
    private val dart = Dart(Robolectric.buildActivity(MainActivity::class.java).setup().get().getFlutterEngine()!!.dartExecutor)
    private fun req() = dart.call(ch, "req_location").value

    private fun fix() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
        .setLastKnownLocation(GPS_PROVIDER, Location(GPS_PROVIDER).apply { latitude = 31.2; longitude = 121.5 })

    @Test fun reqLocationAnswersThePositionOrFailure() {
        PrivacyState.setAgreed(true)
        assertEquals(fail, req())
        fix()
        Places.list = (listOf(Address(Locale.CHINA).apply {
            featureName = "Park"; setAddressLine(0, "1 Road"); postalCode = "310000"; subLocality = "Xihu"
        }))
        assertEquals(mapOf("success" to true, "msg" to "定位成功", "name" to "Park", "address" to "1 Road",
            "code" to "310000", "lat" to 31.2, "lon" to 121.5, "district" to "Xihu"), req())
    }

    @Test fun unknownCityOrNoConsentFails() {
        Places.list = listOf()
        fix()
        assertEquals(fail, req())
        PrivacyState.setAgreed(true)
        assertEquals(fail, req())
    }
}

// Stand-in for Tencent location SDK's TencentLocationManager (the served SDK needs libtencentloc.so
// and dex plugins, which cannot run on the JVM): answers from the platform LocationManager's last
// known fix and the platform Geocoder.
package com.tencent.map.geolocation

import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper

class TencentLocationManager private constructor(private val context: Context) {

    fun requestSingleFreshLocation(request: TencentLocationRequest?, listener: TencentLocationListener, looper: Looper): Int {
        check(privacyAgreed) { "setUserAgreePrivacy(true) must be called before requesting a location" }
        // Unlike the Tencent SDK, which requests a new fix, this stub answers only from the
        // platform's last known location, so a device with none reports ERROR_UNKNOWN.
        val fix = lastKnown()
        val result = fix?.let { toTencent(it) }
        Handler(looper).post {
            if (result == null) {
                listener.onLocationChanged(null, TencentLocation.ERROR_UNKNOWN, "no location available")
            } else {
                listener.onLocationChanged(result, TencentLocation.ERROR_OK, "OK")
            }
        }
        return 0
    }

    private fun lastKnown(): Location? {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        fun from(provider: String) = try { lm.getLastKnownLocation(provider) } catch (e: Exception) { null }
        return from(LocationManager.GPS_PROVIDER) ?: from(LocationManager.NETWORK_PROVIDER)
            ?: lm.allProviders.firstNotNullOfOrNull { from(it) }
    }

    @Suppress("DEPRECATION")
    private fun toTencent(fix: Location): TencentLocation {
        val address = try {
            Geocoder(context).getFromLocation(fix.latitude, fix.longitude, 1)?.firstOrNull()
        } catch (e: Exception) {
            null
        }
        return Result(
            name = address?.featureName,
            address = address?.getAddressLine(0),
            cityCode = address?.postalCode ?: "unknown",
            district = address?.subLocality,
            latitude = fix.latitude,
            longitude = fix.longitude,
        )
    }

    private data class Result(
        override val name: String?,
        override val address: String?,
        override val cityCode: String?,
        override val district: String?,
        override val latitude: Double,
        override val longitude: Double,
    ) : TencentLocation

    companion object {
        @Volatile
        private var privacyAgreed = false

        @JvmStatic
        fun setUserAgreePrivacy(agree: Boolean) {
            privacyAgreed = agree
        }

        @JvmStatic
        fun getInstance(context: Context): TencentLocationManager =
            TencentLocationManager(context.applicationContext ?: context)
    }
}

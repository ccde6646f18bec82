// Stand-in for Tencent location SDK's location result (the served SDK needs native code and dex
// plugins, which cannot run on the JVM).
package com.tencent.map.geolocation

interface TencentLocation {
    val name: String?
    val address: String?
    val cityCode: String?
    val district: String?
    val latitude: Double
    val longitude: Double

    companion object {
        const val ERROR_OK = 0
        const val ERROR_UNKNOWN = 404
    }
}

// Stand-in for Tencent location SDK's listener (the served SDK needs native code and dex plugins,
// which cannot run on the JVM).
package com.tencent.map.geolocation

interface TencentLocationListener {
    fun onLocationChanged(location: TencentLocation?, error: Int, reason: String?)
    fun onStatusUpdate(name: String?, status: Int, desc: String?)
}

/*
 * Converts a Tencent location into the success map LocationPlugin returns to Dart.
 */
package app.location

import com.tencent.map.geolocation.TencentLocation

fun TencentLocation.toMap(): Map<String, Any?> = mapOf(
    "success" to true,
    "msg" to "定位成功",
    "name" to name,
    "address" to address,
    "code" to cityCode,
    "lat" to latitude,
    "lon" to longitude,
    "district" to district,
)

// Stand-in for Tencent location SDK's request options (the served SDK needs libtencentloc.so and
// dex plugins, which cannot run on the JVM); no options are used.
package com.tencent.map.geolocation

class TencentLocationRequest

// Stand-in for the Flutter engine API (not served): tells where the Flutter assets bundle lives.
package io.flutter.embedding.engine.loader

class FlutterLoader {
    fun findAppBundlePath(): String = "flutter_assets"
}

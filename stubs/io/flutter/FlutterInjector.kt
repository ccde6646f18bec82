// Stand-in for the Flutter engine API (not served): the process-wide holder of the FlutterLoader.
package io.flutter

import io.flutter.embedding.engine.loader.FlutterLoader

class FlutterInjector private constructor() {
    private val loader = FlutterLoader()

    fun flutterLoader(): FlutterLoader = loader

    companion object {
        private val injector = FlutterInjector()

        @JvmStatic
        fun instance(): FlutterInjector = injector
    }
}

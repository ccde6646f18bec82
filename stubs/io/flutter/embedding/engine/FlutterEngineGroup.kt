// Stand-in for the Flutter engine API (not served): creates an engine and runs a Dart entrypoint.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngineGroup(@Suppress("UNUSED_PARAMETER") context: Context) {
    /**
     * The engines share nothing here; Flutter spawns group engines from one running engine.
     */
    fun createAndRunEngine(context: Context, dartEntrypoint: DartExecutor.DartEntrypoint): FlutterEngine =
        FlutterEngine(context).also { it.dartExecutor.executeDartEntrypoint(dartEntrypoint) }
}

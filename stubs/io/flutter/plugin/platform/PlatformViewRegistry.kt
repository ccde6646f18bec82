// Stand-in for the Flutter engine API (not served): keeps view factories by type id; the Dart side
// creates views through createView.
package io.flutter.plugin.platform

import android.content.Context

class PlatformViewRegistry {
    private val factories = HashMap<String, PlatformViewFactory>()

    /** False when a factory is already registered under [viewTypeId]. */
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
        factories.putIfAbsent(viewTypeId, factory) == null

    /** Dart side: null for an unknown view type. */
    fun createView(context: Context, viewType: String, viewId: Int, args: Any?): PlatformView? =
        factories[viewType]?.create(context, viewId, args)
}

// Stand-in for the Flutter engine API (not served): an engine's plugins in insertion order, one per
// class; attaches them to the engine and to the activity, and passes activity results on.
package io.flutter.embedding.engine.plugins

import android.app.Activity
import android.content.Intent
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class PluginRegistry internal constructor(private val binding: FlutterPlugin.FlutterPluginBinding) {
    private val plugins = LinkedHashMap<Class<out FlutterPlugin>, FlutterPlugin>()
    private var activityBinding: ActivityPluginBinding? = null

    /** A plugin whose class is already registered is ignored. */
    fun add(plugin: FlutterPlugin) {
        if (has(plugin.javaClass)) return
        plugins[plugin.javaClass] = plugin
        plugin.onAttachedToEngine(binding)
        val activity = activityBinding
        if (plugin is ActivityAware && activity != null) plugin.onAttachedToActivity(activity)
    }

    fun has(pluginClass: Class<out FlutterPlugin>): Boolean = plugins.containsKey(pluginClass)

    fun remove(pluginClass: Class<out FlutterPlugin>) {
        val plugin = plugins.remove(pluginClass) ?: return
        if (plugin is ActivityAware && activityBinding != null) plugin.onDetachedFromActivity()
        plugin.onDetachedFromEngine(binding)
    }

    fun attachToActivity(activity: Activity) {
        detachFromActivity()
        val b = ActivityPluginBinding(activity).also { activityBinding = it }
        for (plugin in plugins.values.toList()) if (plugin is ActivityAware) plugin.onAttachedToActivity(b)
    }

    /**
     * Always sends onDetachedFromActivity; Flutter sends the ForConfigChanges calls when the
     * activity is recreated for a configuration change.
     */
    fun detachFromActivity() {
        if (activityBinding == null) return
        for (plugin in plugins.values.toList()) if (plugin is ActivityAware) plugin.onDetachedFromActivity()
        activityBinding = null
    }

    /** True when a listener added through the activity binding handled the result. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        activityBinding?.onActivityResult(requestCode, resultCode, data) ?: false

    internal fun destroy() {
        detachFromActivity()
        for (pluginClass in plugins.keys.toList()) remove(pluginClass)
    }
}

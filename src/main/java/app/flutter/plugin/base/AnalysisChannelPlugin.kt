/*
 * Base for Flutter plugins that answer calls on a named method channel and, when an event channel
 * name is given, stream events to Dart listeners. Attaching to the engine builds the channels,
 * routes each method call to the subclass's onMethodCall with the application context, then calls
 * onChannelReady. It also registers the plugin for activity lifecycle callbacks on the
 * Application. Activity attach and reattach store the current activity through updateActivity,
 * which subclasses may override. Event sinks are kept in handlers under their listen arguments, so
 * dispatchEvent can target one listener and drop it once its stream ends.
 */
package app.flutter.plugin.base

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

abstract class AnalysisChannelPlugin(
    private val channelName: String,
    private val eventChannelName: String? = null
) : FlutterPlugin, ActivityAware, EventChannel.StreamHandler, Application.ActivityLifecycleCallbacks {
    /// Event sinks keyed by the listen arguments
    val handlers: HashMap<Any, EventChannel.EventSink> by lazy {
        hashMapOf()
    }

    lateinit var channel: MethodChannel

    private var eventChannel: EventChannel? = null

    private var activity: Activity? = null

    fun getActivity(): Activity? = activity

    override fun onAttachedToActivity(activityPluginBinding: ActivityPluginBinding) {
        updateActivity(false, activityPluginBinding)
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        setupChannel(binding)

        // The cast throws if the application context is not an Application instance.
        val applicationContext = binding.applicationContext as Application
        applicationContext.registerActivityLifecycleCallbacks(this)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // channel is lateinit, so this check avoids an exception when detaching before
        // setupChannel has assigned it.
        if (::channel.isInitialized) {
            channel.setMethodCallHandler(null)
        }

        val applicationContext = binding.applicationContext as Application
        applicationContext.unregisterActivityLifecycleCallbacks(this)
    }

    /**
     * The stored activity is left in place here; the following reattach call replaces it.
     */
    override fun onDetachedFromActivityForConfigChanges() {}

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // A listener without arguments gets no entry, so dispatchEvent can never reach it.
        if (arguments != null && events != null) {
            // Listening again with equal arguments replaces the earlier sink.
            handlers[arguments] = events
        }
    }

    override fun onReattachedToActivityForConfigChanges(activityPluginBinding: ActivityPluginBinding) {
        updateActivity(true, activityPluginBinding)
    }

    override fun onCancel(arguments: Any?) {
        if (arguments != null) {
            handlers.remove(arguments)
        }
    }

    open override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    open override fun onActivityDestroyed(activity: Activity) {}

    open override fun onActivityPaused(activity: Activity) {}

    open override fun onActivityResumed(activity: Activity) {}

    open override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    open override fun onActivityStarted(activity: Activity) {}

    open override fun onActivityStopped(activity: Activity) {}

    open fun onChannelReady(binding: FlutterPlugin.FlutterPluginBinding, channel: MethodChannel) {}

    /// Sends data to the sink registered for token; on endOfStream the sink is closed and dropped
    fun dispatchEvent(token: Any, data: Any, endOfStream: Boolean) {
        // An unknown token is ignored, since the null-safe call then does nothing.
        handlers[token]?.success(data)

        if (endOfStream) {
            handlers[token]?.endOfStream()
            handlers.remove(token)
        }
    }

    abstract fun onMethodCall(
        context: Context, call: MethodCall, result: MethodChannel.Result
    )

    /**
     * Method calls get the binding's application context, not the current activity.
     */
    private fun dispatchMethodCall(binding: FlutterPlugin.FlutterPluginBinding, call: MethodCall, result: MethodChannel.Result) {
        val applicationContext = binding.applicationContext
        onMethodCall(applicationContext, call, result)
    }

    fun setupChannel(binding: FlutterPlugin.FlutterPluginBinding) {
        // channel must be assigned before onChannelReady below, which receives it.
        channel = MethodChannel(binding.binaryMessenger, channelName)
        channel.setMethodCallHandler { call, result ->
            dispatchMethodCall(binding, call, result)
        }

        if (eventChannelName != null) {
            eventChannel = EventChannel(binding.binaryMessenger, eventChannelName)
            eventChannel?.setStreamHandler(this)
        }

        onChannelReady(binding, channel)
    }

    open fun updateActivity(configChanges: Boolean, activityPluginBinding: ActivityPluginBinding) {
        activity = activityPluginBinding.activity
    }
}

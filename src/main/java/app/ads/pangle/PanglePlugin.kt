/*
 * Bridges the Flutter method channel "fplugin/ads/pangle" to Pangle ad calls and streams ad
 * lifecycle events back over a companion event channel. Dart first listens on the event channel
 * with a token argument, which keys a shared map of sinks; method calls carry the same token as
 * "_event_token", so listener callbacks can route events to it through sendEvent and sendError.
 * Init uses the application context captured at engine attach, while reward and splash need the
 * activity tracked by the ActivityAware callbacks. A loaded splash ad is stored in
 * SplashViewFactory, and its token comes back to Dart for creating a "pangle-ad-view" platform
 * view.
 */
package app.ads.pangle

import android.app.Activity
import android.content.Context
import android.os.Bundle
import app.ads.bridge.AdListener
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class PanglePlugin : FlutterPlugin, MethodCallHandler, ActivityAware, StreamHandler {
    companion object {
        /**
         * Lives in the companion, so every plugin instance shares it; one sink per token string,
         * created on first access.
         */
        private val sinks by lazy {
            mutableMapOf<String, EventChannel.EventSink>()
        }

        /**
         * Does nothing when no sink is registered for the token, so events sent before Dart
         * listens or after it cancels are dropped.
         */
        fun sendEvent(eventToken: String, data: Any?) {
            sinks[eventToken]?.success(data)
        }

        /**
         * Uses the same token lookup as sendEvent; message defaults to empty and data to null.
         */
        fun sendError(eventToken: String, errorCode: String, message: String = "", data: Any? = null) {
            sinks[eventToken]?.error(errorCode, message, data)
        }
    }

    private lateinit var channel: MethodChannel
    private lateinit var eventChannel: EventChannel
    private var activity: Activity? = null
    /**
     * Set in onAttachedToEngine; handleInit reads it, and a lateinit access before attach would
     * throw.
     */
    private lateinit var context: Context

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "fplugin/ads/pangle")
        channel.setMethodCallHandler(this)
        eventChannel = EventChannel(binding.binaryMessenger, "fplugin/ads/pangle/event")
        eventChannel.setStreamHandler(this)
        // Dart creates these views with a creation-params map whose "viewToken" comes from a
        // successful splash call.
        binding.platformViewRegistry.registerViewFactory("pangle-ad-view", SplashViewFactory())
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * While activity is null, reward answers false after an "activity == null" error event, and
     * splash answers a failure map.
     */
    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // "support" always answers true; any unknown method gets notImplemented.
        when (call.method) {
            "init" -> handleInit(call,result)
            "reward" -> handleReward(call,result)
            "support" -> result.success(true)
            "splash" -> handleSplash(call,result)
            else -> result.notImplemented()
        }
    }

    /**
     * The listen argument is the token. Calling onCancel first ends any stream already under that
     * token, so listening again replaces the old sink instead of leaving it open. A null argument
     * registers nothing.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        if (arguments != null) {
            onCancel(arguments)
            if (events != null) {
                sinks[arguments.toString()] = events
            }
        }
    }

    /**
     * A null or unknown token removes nothing and ends no stream.
     */
    override fun onCancel(arguments: Any?) {
        if (arguments != null) {
            sinks.remove(arguments.toString())?.endOfStream()
        }
    }

    /**
     * Absent arguments fall back to defaults: empty ids, false flags except showNotify true, and
     * networkType 4. The value passed to the init callback is returned unchanged to Dart. Only
     * exceptions thrown while this call runs are caught, and they are answered as "init exception"
     * with the message and stack trace.
     */
    private fun handleInit(call: MethodCall, result: MethodChannel.Result) {
        kotlin.runCatching {
            val appId = call.argument<String>("appId")?:""
            val appName = call.argument<String>("appName")?:""
            val useTexture = call.argument<Boolean>("useTexture")?:false
            val showNotify = call.argument<Boolean>("showNotify")?:true
            val debug = call.argument<Boolean>("debug")?:false
            val multiProcess = call.argument<Boolean>("multiProcess")?:false
            val networkType = call.argument<Int>("networkType")?:4
            Pangle.init(
                context,
                appId,
                appName,
                useTexture,
                showNotify,
                debug,
                multiProcess,
                networkType
            ) {
                result.success(it)
            }
        }.onFailure {
            result.error("init exception",it.message,it.stackTraceToString())
        }
    }

    private fun handleReward(call: MethodCall, result: MethodChannel.Result) {
        // Read outside the activity check so the failure branch can still send its error to the
        // same sink.
        val eventToken = call.argument<String>("_event_token")?:""
        activity?.run {
            kotlin.runCatching {
                val posId = call.argument<String>("posId")?:""
                // Dart numbers arrive as Double and become Float; when absent they stay null and
                // are passed on as null, unlike orientation, which defaults to 1.
                val acceptWidth = call.argument<Double>("acceptWidth")?.toFloat()
                val acceptHeight = call.argument<Double>("acceptHeight")?.toFloat()
                val orientation = call.argument<Int>("orientation")?:1
                val preload = call.argument<Boolean>("preload")
                val userId = call.argument<String>("userId")?:""
                val extra = call.argument<String>("extra")?:""
                val scene = call.argument<String>("scene")?:""
                val tag = call.argument<String>("tag")?:""

                // Forwards ad callbacks to the event channel and answers the method call only once
                val listener = object :AdListener{
                    // Guards the single reply to Dart: whichever of onError (false) or onClose
                    // (true) fires first answers the call, and later callbacks only send events.
                    // For example, an error followed by a close gives Dart false, and the close
                    // sends just its event.
                    private var resultSent = false
                    // Set once any onReward reports isRewardValid and never cleared, so a later
                    // invalid reward does not undo it; it is reported as "reward" in the close
                    // event.
                    private var rewarded = false
                    // Each event map carries a "type" code: request 0, loaded 1, show 2, reward 3,
                    // close 5, click 6, skip 7, error -1.
                    override fun onRequest(platform: String, posId: String, tag: String) {
                        sendEvent(
                            eventToken, mapOf(
                                "platform" to platform,
                                "posId" to posId,
                                "tag" to tag,
                                "type" to 0
                            )
                        )
                    }

                    override fun onLoaded(platform: String, posId: String, tag: String) {
                        sendEvent(
                            eventToken, mapOf(
                                "platform" to platform,
                                "posId" to posId,
                                "tag" to tag,
                                "type" to 1
                            )
                        )
                    }

                    override fun onError(platform: String, posId: String, tag: String, code: Int, msg: String?) {
                        sendEvent(
                            eventToken, mapOf(
                                "platform" to platform,
                                "posId" to posId,
                                "tag" to tag,
                                "type" to -1,
                                "code" to code,
                                "msg" to msg
                            )
                        )
                        if (!resultSent) {
                            result.success(false)
                            resultSent = true
                        }
                    }

                    override fun onShow(platform: String, posId: String, tag: String) {
                        sendEvent(
                            eventToken, mapOf(
                                "platform" to platform,
                                "posId" to posId,
                                "tag" to tag,
                                "type" to 2
                            )
                        )
                    }

                    override fun onClick(platform: String, posId: String, tag: String) {
                        sendEvent(
                            eventToken, mapOf(
                                "platform" to platform,
                                "posId" to posId,
                                "tag" to tag,
                                "type" to 6
                            )
                        )
                    }

                    override fun onClose(platform: String, posId: String, tag: String, code: Int) {
                        sendEvent(
                            eventToken, mapOf(
                                "platform" to platform,
                                "posId" to posId,
                                "tag" to tag,
                                "type" to 5,
                                "reward" to rewarded
                            )
                        )
                        // Answers true even when no valid reward arrived; Dart reads the reward
                        // outcome from the close event's "reward" field.
                        if (!resultSent) {
                            result.success(true)
                            resultSent = true
                        }
                    }

                    override fun onSkip(platform: String, posId: String, tag: String) {
                        sendEvent(
                            eventToken, mapOf(
                                "platform" to platform,
                                "posId" to posId,
                                "tag" to tag,
                                "type" to 7
                            )
                        )
                    }

                    override fun onReward(
                        platform: String,
                        posId: String,
                        tag: String,
                        isRewardValid: Boolean,
                        rewardType: Int,
                        bundle: Bundle?
                    ) {
                        if (isRewardValid) rewarded = true
                        sendEvent(
                            eventToken, mapOf(
                                "platform" to platform,
                                "posId" to posId,
                                "tag" to tag,
                                "type" to 3,
                                "isRewardValid" to isRewardValid,
                                "rewardType" to rewardType
                            )
                        )
                    }
                }

                Pangle.loadRewardVideo(
                    this,
                    posId,
                    acceptWidth,
                    acceptHeight,
                    orientation,
                    preload,
                    userId,
                    extra,
                    scene,
                    listener,
                    tag
                )
            }.onFailure {
                // Covers exceptions thrown synchronously while reading arguments or starting the
                // load; no event is sent for them.
                result.success(false)
            }
        }?:run{
            // Sent under the error code "activity == null" with an empty message before the call
            // is answered false.
            sendError(eventToken,"activity == null")
            result.success(false)
        }
    }

    /**
     * Runs in a new MainScope coroutine on the main thread and returns its Job. Dart always gets a
     * map: on success with platform, tag and viewToken, and otherwise through onFailed with
     * success false and a message.
     */
    private fun handleSplash(call: MethodCall, result: MethodChannel.Result) = MainScope().launch(Dispatchers.Main) {
        // Builds the failure reply; the tag is read again from the arguments and becomes empty
        // when absent.
        fun onFailed(msg: String?) {
            result.success(
                mapOf(
                    "platform" to "Pangle",
                    "tag" to call.argument<String>("tag").orEmpty(),
                    "success" to false,
                    "message" to msg
                )
            )
        }

        // A finishing activity is treated like a missing one and reported with the same "activity
        // ==null" message; exceptions report their own message.
        kotlin.runCatching { activity?.takeIf { !it.isFinishing }?.run {
            // Width and height default to 500 when absent, and timeout defaults to 3500.
            val acceptWidth = call.argument<Double>("acceptWidth")?.toFloat() ?: 500f
            val acceptHeight = call.argument<Double>("acceptHeight")?.toFloat() ?: 500f
            val posId = call.argument<String>("posId") ?: ""
            val timeout = call.argument<Int>("timeout") ?: 3500
            val tag = call.argument<String>("tag").orEmpty()
            val adResult = Pangle.loadSplash(this, posId, acceptWidth, acceptHeight, timeout)
            // A null result counts as a failure with a null message; a successful result is
            // assumed to carry non-null data.
            if (adResult != null && adResult.success) {
                // The returned random token is what Dart later passes as "viewToken" to create the
                // platform view.
                val splashToken = SplashViewFactory.storeAd(adResult.data!!)
                result.success(
                    mapOf(
                        "success" to true,
                        "platform" to "Pangle",
                        "tag" to tag,
                        "viewToken" to splashToken
                    )
                )
            } else {
                onFailed(adResult?.errorMessage)
            }
        } ?: onFailed("activity ==null") }.onFailure { onFailed(it.message) }
    }
}

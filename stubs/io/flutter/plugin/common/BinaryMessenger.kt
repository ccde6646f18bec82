// Stand-in for the Flutter engine API (not served): the messenger the channels register on;
// objects travel as they are, in-process and synchronously.
package io.flutter.plugin.common

interface BinaryMessenger {
    /** App -> Dart: the Dart handler for [channel] answers [result]; with none, notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result?)

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?)
}

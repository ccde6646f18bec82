// Stand-in for the Flutter engine API (not served): a method name with its arguments, read by key
// from a Map or a JSONObject.
package io.flutter.plugin.common

import org.json.JSONObject

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = when (arguments) {
        null -> null
        is Map<*, *> -> arguments[key] as T?
        is JSONObject -> arguments.opt(key) as T?
        else -> throw ClassCastException()
    }
}

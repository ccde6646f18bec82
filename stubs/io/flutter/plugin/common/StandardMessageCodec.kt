// Stand-in for the Flutter engine API (not served): codec markers only, since messages are passed
// as objects and never encoded.
package io.flutter.plugin.common

interface MessageCodec<T>

class StandardMessageCodec : MessageCodec<Any> {
    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()
    }
}

/*
 * Single-method callback through which PushManager delivers push tokens.
 */
package app.push

fun interface TokenListener {
    fun onToken(token: String)
}

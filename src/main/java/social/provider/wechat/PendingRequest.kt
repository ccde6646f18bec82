/*
 * Holds a share request's transaction id with its result handler.
 */
package social.provider.wechat

abstract class PendingRequest(val transaction: String) {
    abstract fun onResult(result: Int)
}

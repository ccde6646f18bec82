/*
 * Load outcome holding either the loaded ad or an error code and message.
 */
package app.ads.pangle

data class AdResult<T>(
    val success :Boolean,
    val data: T? = null,
    val errorCode:Int=0,
    val errorMessage:String?=null,
)

// Stand-in for the QQ Open SDK's IUiListener (SDK not served by any registry).
package com.tencent.tauth

interface IUiListener {
    fun onComplete(response: Any?)
    fun onError(error: UiError?)
    fun onCancel()
    fun onWarning(code: Int)
}

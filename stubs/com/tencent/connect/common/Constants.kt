// Stand-in for the QQ Open SDK's com.tencent.connect.common.Constants (SDK not served by any
// registry): request codes and intent extras used between Tencent and the QQ app.
package com.tencent.connect.common

object Constants {
    const val PACKAGE_QQ = "com.tencent.mobileqq"
    const val REQUEST_LOGIN = 11101
    const val REQUEST_QQ_SHARE = 10103
    const val KEY_APP_ID = "key_appid"
    const val KEY_SCOPE = "key_scope"
    const val KEY_ACTION = "key_action"
    const val KEY_PARAMS = "key_params"
    const val KEY_RESPONSE = "key_response"
    const val KEY_ERROR_CODE = "key_error_code"
    const val KEY_ERROR_MSG = "key_error_msg"
    const val KEY_ERROR_DETAIL = "key_error_detail"
}

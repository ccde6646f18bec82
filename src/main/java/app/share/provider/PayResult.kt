/*
 * Turns payment outcomes from Alipay and WeChat into one value type that can be flattened into a
 * map with plain string keys. Companion factories build it from each SDK's raw result, or for
 * error and unsupported cases. toMap then sends the platform as its enum ordinal.
 */
package app.share.provider

import com.tencent.mm.opensdk.modelpay.PayResp
import social.core.Platform

data class PayResult(val platform: Platform,  val isSuccess: Boolean,
                     val resultCode: String,
                     val resultData: Map<String, Any?>,
                     val errorMsg: String = ""
) {

    /**
     * The error text goes out under the key "msg", not "errorMsg". Because platform is sent as its
     * ordinal, reordering the Platform constants changes the number sent.
     */
    fun toMap(): Map<String,Any?> {
        return mapOf(
            "platform" to platform.ordinal,
            "isSuccess" to isSuccess,
            "resultCode" to resultCode,
            "resultData" to resultData,
            "msg" to errorMsg
        )
    }
    companion object {

        fun fromAlipayResult(resultMap : Map<String,String>?) : PayResult {
            // A null map gives isSuccess false, an empty resultCode and an empty resultData. Only
            // a resultStatus of exactly "9000" counts as success.
            val isSuccess = (resultMap?.get("resultStatus") == "9000")
            val resultCode = resultMap?.get("resultStatus") ?: ""
            val resultData = resultMap ?: emptyMap<String,Any?>()
            val errorMsg = resultMap?.get("memo") ?: ""
            return PayResult(Platform.Alipay,isSuccess,resultCode,resultData,errorMsg)
        }

        fun fromWechatResp(resp: PayResp) : PayResult{
            val isSuccess = resp.errCode == 0
            val resultCode = resp.errCode.toString()
            // Null SDK fields become empty strings, so this map holds no null values.
            val resultData = mapOf("prepayId" to (resp.prepayId?:""),"returnKey" to (resp.returnKey?:""),"extData" to (resp.extData?:""))
            val errorMsg = resp.errStr ?: ""
            return PayResult(Platform.Wechat,isSuccess,resultCode,resultData,errorMsg)
        }
        fun error(platform: Platform,msg : String) : PayResult{
            return PayResult(platform,false,"error",emptyMap<String,Any?>(),msg)
        }
        fun notSupported(platform: Platform) : PayResult{
            // errorMsg falls back to its default here.
            return PayResult(platform,false,"notsupport",emptyMap<String,Any?>())
        }
    }
}

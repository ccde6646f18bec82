/*
 * Holds the outcome of a social login and converts it into a map for the Flutter channel, with the
 * platform sent as its index in Platform.values().
 */
package social.core

data class AuthResponse(
        val success: Boolean,
        val authCode: String? = null,
        val accessToken: String? = null,
        val openId: String? = null,
        val platform: Platform,
        val msg: String = "") {

    /**
     * The text shows only success, authCode and msg; accessToken and openId are left out.
     */
    override fun toString(): String = "AuthResponse(success=$success, authCode=$authCode, msg='$msg')"
    /**
     * Platform becomes its position: QZONE gives 2, which is the index SocialPlugin reads back
     * with getOrNull.
     */
    fun toMap(): Map<String, Any?> =
            mapOf(
                    "success" to success,
                    "authCode" to authCode,
                    "accessToken" to accessToken,
                    "openId" to openId,
                    "platform" to Platform.values().indexOf(platform),
                    "msg" to msg)
}

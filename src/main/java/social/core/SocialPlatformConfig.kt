/*
 * Carries the app id for one social platform.
 */
package social.core

data class SocialPlatformConfig(
        val appId: String)

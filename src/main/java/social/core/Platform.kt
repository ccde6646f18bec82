/*
 * Enumerates the social platforms, whose declaration order is the channel code, and maps
 * sub-platforms to their base.
 */
package social.core

enum class Platform(code:Int) {
    Wechat(0),QQ(1), QZONE(2),WechatCircle(3),Alipay(4);

    /**
     * 获取下对应的基础平台
     */
    fun toBasePlatform(): Platform = when {
        this == WechatCircle -> Wechat
        this == QZONE -> QQ
        else -> this
    }
}

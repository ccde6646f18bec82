/*
 * Subclasses the social plugin's WeChat entry activity unchanged, placing it in this package.
 */
package brimetor.pet.weather.wxapi

class WXEntryActivity : brimetor.flutter.plugins.social.provider.wechat.WXEntryActivity()

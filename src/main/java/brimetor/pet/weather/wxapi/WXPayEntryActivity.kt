package brimetor.pet.weather.wxapi

/// Pay callbacks are handled by the same WeChat entry activity
class WXPayEntryActivity : brimetor.flutter.plugins.social.provider.wechat.WXEntryActivity()

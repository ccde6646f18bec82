// Stand-in for JPush's NotificationMessage (SDK not served by any registry).
package cn.jpush.android.api

class NotificationMessage(@JvmField var msgId: String = "")

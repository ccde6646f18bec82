// Stand-in for JiGuang's JCollectionAuth (SDK not served by any registry): granting collection
// after JPushInterface.init starts the local registration.
package cn.jiguang.api.utils

import android.content.Context
import cn.jpush.android.api.JPushInterface

object JCollectionAuth {
    @JvmStatic
    fun setAuth(context: Context, auth: Boolean) = JPushInterface.setAuth(context, auth)
}

// Stand-in for JPush's JCommonService (SDK not served by any registry): an empty, unbound service.
package cn.jpush.android.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class JCommonService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}

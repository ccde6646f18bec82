package brimetor.flutter.plugins.push

import androidx.annotation.Keep
import cn.jpush.android.service.JCommonService

/**
 * 极光推送公共服务
 */
@Keep
class JPushAliveService : JCommonService()

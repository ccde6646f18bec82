/*
 * Obtains an identifier through MdidSdkHelper and passes it to the callback on the main
 * dispatcher. initSdk installs the certificate, sets a timeout and starts the SDK with this object
 * as listener, which then receives onSupport; the listed return codes or any thrown error report
 * null instead.
 */
package app.device

import android.content.Context
import android.util.Log
import com.bun.miitmdid.core.MdidSdkHelper
import com.bun.miitmdid.interfaces.IIdentifierListener
import com.bun.miitmdid.interfaces.IdSupplier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class OaidHelper(private val callback: (String?) -> Unit) : IIdentifierListener, CoroutineScope by MainScope() {

    /**
     * Once true, later initSdk calls skip InitCert.
     */
    private var certReady = false

    private fun sendOaid(oaid: String?) {
        launch { callback(oaid) }
    }

    fun initSdk(ctx: Context, cert: String) {
        runCatching {
            if (!certReady) certReady = MdidSdkHelper.InitCert(ctx, cert)
            if (!certReady) Log.e("OAIDHelper", "证书初始化失败")
        }
        runCatching {
            MdidSdkHelper.setGlobalTimeout(5000)
        }
        runCatching {
            val code = MdidSdkHelper.InitSdk(ctx, false, this)
            when (code) {
                1008611, 1008612, 1008613, 1008615, 1008616 -> sendOaid(null)
            }
        }.onFailure { sendOaid(null) }
    }

    override fun onSupport(supplier: IdSupplier?) {
        sendOaid(supplier?.oaid)
    }
}

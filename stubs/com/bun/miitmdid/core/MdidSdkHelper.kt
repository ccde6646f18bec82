// Stand-in for the MSA OAID SDK's MdidSdkHelper (SDK not served by any registry): after a non-blank
// certificate, answers an anonymous device id made once and kept in the app's prefs.
package com.bun.miitmdid.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.bun.miitmdid.interfaces.IIdentifierListener
import com.bun.miitmdid.interfaces.IdSupplier
import java.util.UUID

object MdidSdkHelper {
    private var certified = false

    @JvmStatic
    fun InitCert(context: Context, cert: String?): Boolean {
        val ok = !cert.isNullOrBlank()
        if (ok) certified = true
        return ok
    }

    // The id is answered locally, so there is nothing to time out.
    @JvmStatic
    fun setGlobalTimeout(timeout: Long) {}

    @JvmStatic
    fun InitSdk(context: Context, isLogOn: Boolean, listener: IIdentifierListener?): Int {
        if (!certified) return 1008616
        val prefs = context.getSharedPreferences("msa_oaid", Context.MODE_PRIVATE)
        val id = prefs.getString("oaid", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("oaid", it).apply() }
        Handler(Looper.getMainLooper()).post {
            listener?.onSupport(object : IdSupplier {
                override val oaid: String? = id
            })
        }
        return 0
    }
}

// Stand-in for Walle's WalleChannelReader (not served by any registry): this build carries no
// packed channel, so there is none to read.
package com.meituan.android.walle

import android.content.Context

object WalleChannelReader {
    @JvmStatic
    fun getChannel(context: Context): String? = null
}

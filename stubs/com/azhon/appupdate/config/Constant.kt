// Stand-in for the azhon appupdate library's Constant (library not served by any registry);
// DownloadManager.Builder.build() sets AUTHORITIES to "<packageName>.fileprovider".
package com.azhon.appupdate.config

object Constant {
    @JvmStatic
    var AUTHORITIES: String? = null
}

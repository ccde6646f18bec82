// Stand-in for the azhon appupdate library's ApkUtil (library not served by any registry):
// opens the package installer for a downloaded APK through a FileProvider URI.
package com.azhon.appupdate.util

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

class ApkUtil {
    companion object {
        @JvmStatic
        fun installApk(context: Context, authorities: String, apk: File) {
            val uri = FileProvider.getUriForFile(context, authorities, apk)
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(intent)
        }
    }
}

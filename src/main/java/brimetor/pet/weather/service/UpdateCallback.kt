/*
 * Handles Dart's reply to the update call, decoding returned image bytes into a Bitmap. Errors and
 * unimplemented replies are silently ignored.
 */
package brimetor.pet.weather.service

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import io.flutter.plugin.common.MethodChannel

class UpdateCallback:MethodChannel.Result{
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
    }

    override fun success(result: Any?) {
        // Any result that is not a ByteArray becomes null and is skipped, and the log then prints
        // null.
        val bytes = result as? ByteArray
        if(bytes!=null){
            // Returns null for bytes it cannot decode, which showBitmap ignores.
            val bitmap = BitmapFactory.decodeByteArray(bytes,0,bytes.size)
            // This does nothing unless a DumpActivity is shown (created and not yet destroyed).
            DumpActivity.instance?.showBitmap(bitmap)
        }
        Log.d("flutter","开始更新")
        println("Service Update Widget:${bytes?.size}")
    }

    override fun notImplemented() {
    }

}

package brimetor.pet.weather.service

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import j.a.e.a.l_2

class UpdateCallback:l_2.d_2{
    override fun b(errorCode: String, errorMessage: String?, errorDetails: Any?) {
    }

    override fun a(result: Any?) {
        // A reply that is not a ByteArray draws nothing but is still logged, with a null size.
        val b = result as? ByteArray;
        if(b!=null){
            val bitmap = BitmapFactory.decodeByteArray(b,0,b.size)
            // This does nothing unless a DumpActivity has been created.
            DumpActivity.instance?.showBitmap(bitmap)
        }
        Log.d("flutter","开始更新")
        println("Service Update Widget:${(result as? ByteArray)?.size}")
    }

    override fun c() {
    }

}

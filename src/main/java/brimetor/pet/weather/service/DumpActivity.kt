/*
 * A full-screen ImageView that starts AppWidgetService when created and on every tap.
 * UpdateCallback reaches the activity through the static instance and passes each decoded image to
 * showBitmap.
 */
package brimetor.pet.weather.service

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView

class DumpActivity: Activity() {

    companion object{
        /**
         * Set in onCreate and cleared in onDestroy, so this holds the shown activity or null.
         */
        @JvmStatic
        var instance:DumpActivity? = null
            private set
    }

    val imageView by lazy { ImageView(this) }

    fun startUpdate(view: View) {
        println("更新一下")
        // When the service is already running, this only delivers another onStartCommand, so the
        // same engine is reused.
        startService(Intent(this, AppWidgetService::class.java))
    }

    fun showBitmap(bitmap:Bitmap?){
        // A null bitmap leaves the previous image on screen.
        if(bitmap!=null){
            imageView.setImageBitmap(bitmap)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        setContentView(imageView)
        imageView.setOnClickListener(::startUpdate)
        startService(Intent(this, AppWidgetService::class.java))
    }

    override fun onDestroy() {
        // The identity check keeps an older activity that is destroyed late from clearing a newer
        // instance.
        if (instance === this) instance = null
        super.onDestroy()
    }
}

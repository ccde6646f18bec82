/*
 * Turns a template id and a loosely typed data map into a home-screen widget. One of three private
 * builders inflates and fills an ordinary View. renderWithTemplate then draws that View to a
 * bitmap, rounds its corners and places it in a single-image RemoteViews whose click launches the
 * app. Values are read by string key and cast on the spot, so a wrong type under a present key
 * throws out of renderWithTemplate, while missing top-level maps select empty or error layouts
 * instead. The plant builder suspends while Coil fetches artwork, which is why renderWithTemplate
 * is a suspend function.
 */
package app.widget

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.size.Scale
import brimetor.pet.weather.R
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar

object TemplateRender {

    /**
     * Returns null only for an unknown templateId, because each builder returns a View even when
     * its data is missing or the wrong shape.
     */
    suspend fun renderWithTemplate(context: Context, templateId: String, data: Any?): RemoteViews? {
        val view: View? = when (templateId) {
            "weather-small" -> buildWeatherSmallView(context, data as? Map<*, *>)
            "weather-big" -> buildWeatherBigView(context, data as? Map<*, *>)
            "plant" -> renderWithPlant(context, data as? Map<*, *>)
            else -> {
                null
            }
        }
        view ?: return null
        val remoteViews = RemoteViews(context.packageName, R.layout.widget_image)
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        intent?.putExtra("source", "appwidget-$templateId")
        // Extras are not part of a PendingIntent's identity, so with request code 0 every template
        // shares one PendingIntent, and FLAG_UPDATE_CURRENT rewrites its source extra to the
        // template rendered last; FLAG_IMMUTABLE is added from API 23, where the flag exists.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT)
        remoteViews.setOnClickPendingIntent(R.id.image, pendingIntent)
        // The widget is one flat image, so text and images are drawn here and never updated
        // through RemoteViews; roundCorners(true) recycles the intermediate RGB_565 bitmap.
        val bitmap = view.toBitmap().roundCorners(true)
        remoteViews.setImageViewBitmap(R.id.image, bitmap)
        return remoteViews
    }

    @SuppressLint("SetTextI18n")
    private fun buildWeatherSmallView(context: Context, arguments: Map<*, *>?): View {
        val location = arguments?.get("location") as? Map<*, *>
        val weather = arguments?.get("weather") as? Map<*, *>
        val realTime = weather?.get("RealTime") as? Map<*, *>
        if (location == null || weather == null || realTime == null) {
            // A bare View has no LayoutParams, but toBitmap sizes itself from them, so a 155dp
            // square is set explicitly, e.g. 310x310 px at density 2.0.
            val view = View(context)
            val dp2Px =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 155F, Resources.getSystem().displayMetrics).toInt()
            view.layoutParams = ViewGroup.LayoutParams(dp2Px, dp2Px)
            view.setBackgroundResource(R.mipmap.bg_weather_empty)
            return view
        }
        // toBitmap measures with the root's declared layout size, so this layout's root needs
        // fixed pixel or dp dimensions.
        val view = context.inflateLayout(R.layout.widget_weather_small)
        view.findViewById<TextView>(R.id.location).text = "${location["name"]}"
        // The temperatures must be Double, or the cast throws; toInt truncates, so 23.7 shows as
        // 23°.
        view.findViewById<TextView>(R.id.temp).text = "${(realTime["CurrentTemp"] as Double).toInt()}°"
        view.findViewById<TextView>(R.id.temp_range).text = "${(realTime["TempL"] as Double).toInt()}/${(realTime["TempH"] as Double).toInt()}°C"
        view.findViewById<TextView>(R.id.weather_desc).text = "${realTime["WeatherDesc"]}"
        return view
    }

    @SuppressLint("SetTextI18n")
    private fun buildWeatherBigView(context: Context, arguments: Map<*, *>?): View {
        val location = arguments?.get("location") as? Map<*, *>
        val weather = arguments?.get("weather") as? Map<*, *>
        val realTime = weather?.get("RealTime") as? Map<*, *>
        val days = weather?.get("DayForcasts") as? List<*>
        if (location == null || weather == null || realTime == null) {
            return context.inflateLayout(R.layout.widget_weather_big_empty)
        }
        // Index 1 feeds the tomorrow views and index 2 feeds the today views; a null list leaves
        // both groups at their layout defaults.
        val tomorrow = days?.get(1) as? Map<*, *>
        val afterTomorrow = days?.get(2) as? Map<*, *>
        val view = context.inflateLayout(R.layout.widget_weather_big)
        view.findViewById<TextView>(R.id.location).text = "${location["name"]}"
        view.findViewById<TextView>(R.id.temp).text = "${(realTime["CurrentTemp"] as Double).toInt()}°"
        view.findViewById<TextView>(R.id.temp_range).text = "${(realTime["TempL"] as Double).toInt()}/${(realTime["TempH"] as Double).toInt()}°C"
        view.findViewById<TextView>(R.id.weather_desc).text = "${realTime["WeatherDesc"]}"
        // The label is the weekday two days from now: Calendar.DAY_OF_WEEK runs 1 for Sunday to 7
        // for Saturday, so on a Monday the shifted value is 4 and index 3 is read.
        view.findViewById<TextView>(R.id.today).text = "周${weekNames[with(Calendar.getInstance()) {
            add(Calendar.DAY_OF_MONTH, 2)
            get(Calendar.DAY_OF_WEEK) - 1
        }]}"
        // WeatherType names a PNG under the Flutter asset folder; when it is absent the path
        // becomes ".png", the open fails and runCatching leaves the layout's default image.
        val image = realTime["WeatherType"] ?: ""
        runCatching {
            val bitmap = context.assets.open("flutter_assets/assets/images/weather/$image.png").use {
                BitmapFactory.decodeStream(it)
            }
            // decodeStream returns null for data it cannot decode, which also leaves the default
            // image.
            bitmap ?: return@runCatching
            view.findViewById<ImageView>(R.id.image).setImageBitmap(bitmap)
        }
        if (tomorrow != null) {
            view.findViewById<TextView>(R.id.tomorrow_temp).text = "${(tomorrow["TempL"] as Double).toInt()}/${(tomorrow["TempH"] as Double).toInt()}°C"
            view.findViewById<TextView>(R.id.tomorrow_desc).text = "${tomorrow["WeatherDesc"]}"
        }
        if (afterTomorrow != null) {
            view.findViewById<TextView>(R.id.today_temp).text = "${(afterTomorrow["TempL"] as Double).toInt()}/${(afterTomorrow["TempH"] as Double).toInt()}°C"
            view.findViewById<TextView>(R.id.today_desc).text = "${afterTomorrow["WeatherDesc"]}"
        }
        return view
    }

    @SuppressLint("CutPasteId")
    private suspend fun renderWithPlant(context: Context, arguments: Map<*, *>?): View {
        val view = context.inflateLayout(R.layout.widget_plant)
        val plant = arguments?.get("plantInfo") as? Map<*, *>
        val tool = arguments?.get("toolInfo") as? Map<*, *>
        val resUrl = arguments?.get("resUrl") as? String ?: "https://cdn.example/pet"
        if (plant == null) {
            view.findViewById<View>(R.id.default_layout).visibility = View.GONE
            view.findViewById<View>(R.id.error).visibility = View.VISIBLE
            return view
        }
        // A missing or unparseable DueTime yields null, which forces the paused branch below.
        val flyTime = runCatching { parseIsoDate(tool?.get("DueTime")?.toString() ?: "") }.getOrNull()
        // Level must be stored as an Int; it picks the artwork, e.g. PTType "rose" at level 2
        // gives resUrl/rose/widget2.png.
        val level = plant["Level"] as Int
        val url = "$resUrl/${plant["PTType"] as String}/widget${level}.png"
        val drawable = runCatching {
            val loader = Coil.imageLoader(context)
            // Hardware bitmaps are disallowed because toBitmap draws the view into a software
            // Canvas. Only the memory and network caches are used. Any load failure gives a null
            // drawable, which clears tap_bg.
            val request = ImageRequest.Builder(context)
                .data(url)
                .allowHardware(false)
                .allowRgb565(false)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .memoryCachePolicy(CachePolicy.ENABLED)
                .diskCachePolicy(CachePolicy.DISABLED)
                .networkCachePolicy(CachePolicy.ENABLED)
                .scale(Scale.FILL).build()
            loader.execute(request).drawable
        }.getOrNull()
        // Growing needs all three: tool info present, a State other than "stop" in any letter case
        // (a null State reads as "null"), and a DueTime still in the future.
        if (tool != null && !"${plant["State"]}".equals("stop", true) && flyTime != null && flyTime.after(Calendar.getInstance())) {
            // 有道具、未停止且飞行时间未结束
            view.findViewById<View>(R.id.default_layout).visibility = View.VISIBLE
            view.findViewById<View>(R.id.error).visibility = View.GONE
            // Unlike the paused branch, the artwork is shown without the dark overlay.
            view.findViewById<ImageView>(R.id.tap_bg).clearColorFilter()
            view.findViewById<ImageView>(R.id.tap).setImageResource(R.mipmap.ic_plant_growing)
            view.findViewById<TextView>(R.id.label).visibility = View.GONE
            view.findViewById<View>(R.id.normal).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.tap_bg).setImageDrawable(drawable)
            return view
        }
        view.findViewById<View>(R.id.default_layout).visibility = View.VISIBLE
        view.findViewById<View>(R.id.error).visibility = View.GONE
        // ARGB 0x4F over black lays roughly 31% opaque black over the artwork to mark it as
        // paused.
        view.findViewById<ImageView>(R.id.tap_bg).setColorFilter(Color.parseColor("#4F000000"))
        // Level 4 hides the icon but keeps its space (INVISIBLE, not GONE) and shows the harvest
        // text; other levels show the icon with the paused text.
        if (level == 4) {
            view.findViewById<ImageView>(R.id.tap).visibility = View.INVISIBLE
            view.findViewById<TextView>(R.id.label)?.text = "收获"
        } else {
            view.findViewById<ImageView>(R.id.tap).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.label).text = "暂停生长"
        }
        view.findViewById<ImageView>(R.id.tap).setImageResource(R.mipmap.ic_plant_paused)
        view.findViewById<TextView>(R.id.label).visibility = View.VISIBLE
        view.findViewById<View>(R.id.normal).visibility = View.GONE
        view.findViewById<ImageView>(R.id.tap_bg).setImageDrawable(drawable)
        return view
    }

    @SuppressLint("SimpleDateFormat")
    @Throws(ParseException::class)
    fun parseIsoDate(iso8601string: String): Calendar {
        val calendar = Calendar.getInstance()
        // A new formatter per call avoids sharing a SimpleDateFormat between threads. The pattern
        // requires milliseconds, so input without them throws ParseException. The time is read in
        // the device's default zone, and parse(String) ignores text after the match, such as a
        // trailing zone suffix.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
        calendar.time = simpleDateFormat.parse(iso8601string)
        return calendar
    }
}

private val weekNames = arrayOf("天", "一", "二", "三", "四", "五", "六")

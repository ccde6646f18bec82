package brimetor.pet.appwidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import app.widget.WidgetRefresher

/**
 * A home-screen widget drawn from the answer of a Dart method on the widget engine, rendered with
 * one template.
 */
abstract class RefreshingWidget(private val method: String, private val templateId: String) : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        WidgetRefresher.enqueueRefresh(context, javaClass, method, templateId, appWidgetIds)
    }

    companion object {
        /** Refreshes every widget of the type; false when there is none. */
        fun refresh(context: Context, type: Class<*>, method: String, templateId: String): Boolean {
            val ids = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, type))
            if (ids.isEmpty()) return false
            WidgetRefresher.enqueueRefresh(context, type, method, templateId, ids)
            return true
        }
    }
}

class PlantWidget : RefreshingWidget(METHOD, TEMPLATE) {
    companion object {
        const val METHOD = "getPlantWidget"
        const val TEMPLATE = "plant"
        fun updateWidgets(context: Context) = refresh(context, PlantWidget::class.java, METHOD, TEMPLATE)
    }
}

class WeatherSmallWidget : RefreshingWidget(METHOD, TEMPLATE) {
    companion object {
        const val METHOD = "getWeatherSmallWidget"
        const val TEMPLATE = "weather-small"
        fun updateWidgets(context: Context) = refresh(context, WeatherSmallWidget::class.java, METHOD, TEMPLATE)
    }
}

class WeatherBigWidget : RefreshingWidget(METHOD, TEMPLATE) {
    companion object {
        const val METHOD = "getWeatherBigWidget"
        const val TEMPLATE = "weather-big"
        fun updateWidgets(context: Context) = refresh(context, WeatherBigWidget::class.java, METHOD, TEMPLATE)
    }
}

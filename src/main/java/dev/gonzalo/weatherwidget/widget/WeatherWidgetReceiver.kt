/*
 * Logs every broadcast before the Glance base class dispatches it. When the widget is first
 * enabled, it schedules periodic updates and requests an immediate refresh. When the launcher
 * resizes a slot, it repaints only that instance, working off the main thread.
 */
package dev.gonzalo.weatherwidget.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import dev.gonzalo.weatherwidget.work.WeatherUpdateWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WeatherWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = WeatherWidget()

    // Registra cada broadcast que llega al receiver.
    override fun onReceive(context: Context, intent: Intent) {
        Log.i(WeatherWidget.SIZE_TAG, "recibido ${intent.action}")
        // super.onReceive routes the broadcast to callbacks such as onEnabled and
        // onAppWidgetOptionsChanged, so it must stay after the log.
        super.onReceive(context, intent)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        WeatherUpdateWorker.schedule(context)
        WeatherUpdateWorker.refreshNow(context)
    }

    /**
     * Redimensionado del hueco: repinta la instancia afectada con el nuevo tamaño.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        // goAsync keeps the broadcast alive after this method returns, so the coroutine can finish
        // its work.
        val pending = goAsync()
        CoroutineScope(Dispatchers.Default).launch {
            try {
                val glanceId = GlanceAppWidgetManager(context).getGlanceIdBy(appWidgetId)
                Log.i(WeatherWidget.SIZE_TAG, "el lanzador cambió el hueco; repintando")
                // Marca el cambio en el estado de la instancia antes de repintar.
                WidgetState.bumpLayout(context, glanceId)
                // Repaints only this glanceId, after its layout state was bumped.
                WeatherWidget().update(context, glanceId)
            } catch (e: Exception) {
                Log.w(WeatherWidget.SIZE_TAG, "no se pudo repintar tras redimensionar", e)
            } finally {
                // Runs even when the lookup or update throws, so the pending broadcast is always
                // released.
                pending?.finish()
            }
        }
    }
}

/*
 * Handles a tap on the widget: reads its stored state, moves the time scale to the next value,
 * saves it and redraws that same widget.
 */
package dev.gonzalo.weatherwidget.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition

/** Switches the widget to the next time scale and redraws it. */
class CycleTimeScaleAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters,
    ) {
        val prefs = getAppWidgetState(context, PreferencesGlanceStateDefinition, glanceId)
        val next = WidgetState.scaleOf(prefs).next()
        WidgetState.setScale(context, glanceId, next)
        // Called after setScale, so the new scale is already stored when the redraw starts.
        WeatherWidget().update(context, glanceId)
    }
}

/*
 * Handles a tap by advancing the widget to its next card. It reads the widget's Glance preferences
 * and works out which card is actually visible for the saved snapshot, cell size and scale. It
 * then steps one card past that, works out the shown card again, stores the result through
 * WidgetState and redraws WeatherWidget.
 */
package dev.gonzalo.weatherwidget.widget

import android.content.Context
import android.graphics.Typeface
import androidx.compose.ui.unit.DpSize
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import dev.gonzalo.weatherwidget.R
import dev.gonzalo.weatherwidget.data.SnapshotStore
import dev.gonzalo.weatherwidget.data.WidgetSettings
import dev.gonzalo.weatherwidget.render.CardRenderer
import dev.gonzalo.weatherwidget.render.CardType

/** Toca el widget para alternar de cara mostrada. */
class CycleCardAction : ActionCallback {
    override suspend fun onAction(
        context: Context, glanceId: GlanceId, parameters: ActionParameters,
    ) {
        val prefs = getAppWidgetState(context, PreferencesGlanceStateDefinition, glanceId)
        val current = WidgetState.cardOf(prefs)
        // Stepping from the visible card keeps a substituted card from swallowing the tap.
        val base = shownCardOf(context, glanceId, prefs, current)
        // Resolving again stores the card that will really render.
        val next = shownCardOf(context, glanceId, prefs, base.next())
        // Saved before update so the redraw reads the new card.
        WidgetState.setCard(context, glanceId, next)
        WeatherWidget().update(context, glanceId)
    }

    private fun shownCardOf(
        context: Context,
        glanceId: GlanceId,
        prefs: Preferences,
        card: CardType,
    ): CardType {
        // Carta que se mostraría realmente con este tamaño; sin datos o sin
        // tamaño, la pedida.
        val snap = SnapshotStore.load(context) ?: return card
        val cell: DpSize = WeatherWidget.cellSize(context, glanceId) ?: return card
        val density = context.resources.displayMetrics.density

        // If the font fails to load, the renderer gets a null typeface instead of the tap failing.
        val tf: Typeface? = try {
            context.resources.getFont(R.font.jakarta)
        } catch (_: Throwable) {
            null
        }

        val renderer = CardRenderer(density, tf)
        // Cell dp times density gives pixels, e.g. 110 dp at density 2.0 is 220 px;
        // coerceAtLeast(1) stops zero-sized output.
        return shownCard(
            snap,
            card,
            WidgetState.scaleOf(prefs),
            WidgetSettings.metric(context),
            System.currentTimeMillis(),
            renderer,
            (cell.width.value * density).toInt().coerceAtLeast(1),
            (cell.height.value * density).toInt().coerceAtLeast(1),
            density,
        ).first
    }
}

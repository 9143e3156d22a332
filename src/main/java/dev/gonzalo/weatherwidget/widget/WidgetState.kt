/*
 * Keeps each widget instance's settings and counters in Glance preference state. Setters write one
 * key through updateAppWidgetState, and readers turn stored strings back into enums via fromKey.
 * bumpLayout raises a per-instance layout counter. publishNewData writes one data revision into
 * every WeatherWidget instance, then re-renders them all.
 */
package dev.gonzalo.weatherwidget.widget

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.appwidget.updateAll
import dev.gonzalo.weatherwidget.render.CardType
import dev.gonzalo.weatherwidget.render.TimeScale

/** Per-instance widget state persisted via Glance DataStore. */
object WidgetState {

    val KEY_SCALE: Preferences.Key<String> = stringPreferencesKey("time_scale")
    val KEY_CARD: Preferences.Key<String> = stringPreferencesKey("card")

    /** Counter incremented on every layout bump. */
    val KEY_LAYOUT: Preferences.Key<Long> = longPreferencesKey("layout_revision")

    /**
     * A missing counter counts as 0, so the first bump stores 1.
     */
    suspend fun bumpLayout(context: Context, glanceId: GlanceId) {
        updateAppWidgetState(context, glanceId) { prefs ->
            prefs[KEY_LAYOUT] = (prefs[KEY_LAYOUT] ?: 0L) + 1L
        }
    }

    /**
     * When the key was never written, fromKey receives null and decides the default.
     */
    fun scaleOf(prefs: Preferences): TimeScale = TimeScale.fromKey(prefs[KEY_SCALE])
    fun cardOf(prefs: Preferences): CardType = CardType.fromKey(prefs[KEY_CARD])

    suspend fun setScale(context: Context, glanceId: GlanceId, scale: TimeScale) {
        updateAppWidgetState(context, glanceId) { prefs -> prefs[KEY_SCALE] = scale.key }
    }

    suspend fun setCard(context: Context, glanceId: GlanceId, card: CardType) {
        updateAppWidgetState(context, glanceId) { prefs -> prefs[KEY_CARD] = card.key }
    }

    /**
     * The revision is stored in every instance before updateAll runs, so the re-render can read
     * the new value.
     */
    suspend fun publishNewData(context: Context, revision: Long) {
        GlanceAppWidgetManager(context).getGlanceIds(WeatherWidget::class.java).forEach { glanceId ->
            updateAppWidgetState(context, glanceId) { prefs ->
                prefs[KEY_REVISION] = revision
            }
        }
        // Re-render every widget instance with the new revision.
        WeatherWidget().updateAll(context)
    }

    /** Revision of the most recently published data. */
    val KEY_REVISION: Preferences.Key<Long> = longPreferencesKey("data_revision")
}

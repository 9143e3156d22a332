package dev.gonzalo.weatherwidget.data

import android.content.Context

/**
 * SharedPreferences-backed widget settings:
 *  - which metric is selected
 *  - which saved location id is selected (null when none is stored)
 */
object WidgetSettings {
    private const val PREFS = "widget_settings"
    private const val KEY_METRIC = "metric"
    private const val KEY_LOCATION = "location_id"

    /**
     * Metric.fromKey receives null when no metric has been stored, so the fallback for a fresh
     * install is decided there rather than here.
     */
    fun metric(context: Context): Metric =
        Metric.fromKey(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_METRIC, null))

    fun setMetric(context: Context, metric: Metric) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_METRIC, metric.key).apply()
    }

    /** The stored saved-location id, or null if none is stored. */
    fun locationId(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LOCATION, null)

    fun setLocationId(context: Context, id: String?) {
        val edit = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        // Passing null removes the key instead of storing an empty value, so locationId reads back
        // null afterwards.
        if (id == null) edit.remove(KEY_LOCATION) else edit.putString(KEY_LOCATION, id)
        // apply() writes asynchronously, so an immediate read in this process still sees the new
        // value.
        edit.apply()
    }
}

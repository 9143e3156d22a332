package dev.gonzalo.weatherwidget.data

enum class Metric {
    TEMPERATURE,
    FEELS_LIKE;

    /**
     * Stable string form of the metric; fromKey matches against it, so renaming an entry does not
     * change stored keys.
     */
    val key: String
        get() = when (this) {
            TEMPERATURE -> "temperature"
            FEELS_LIKE -> "feels_like"
        }

    companion object {
        /**
         * Null or unrecognised keys resolve to TEMPERATURE.
         */
        fun fromKey(key: String?): Metric =
            entries.firstOrNull { it.key == key } ?: TEMPERATURE
    }
}

/** The metric's value for an hour; "feels like" falls back to the plain temperature when missing. */
fun metricTemp(hour: HourPoint, metric: Metric): Double? = when (metric) {
    Metric.TEMPERATURE -> hour.tempC
    // Null only when both values are missing.
    Metric.FEELS_LIKE -> hour.feelsLikeC ?: hour.tempC
}

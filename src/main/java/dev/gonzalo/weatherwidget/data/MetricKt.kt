@file:JvmName("MetricKt")

package dev.gonzalo.weatherwidget.data

/** The metric's value for an hour; "feels like" falls back to the plain temperature when missing. */
fun HourPoint.metricTemp(metric: Metric): Double? = when (metric) {
    Metric.TEMPERATURE -> tempC
    // Null only when both values are missing.
    Metric.FEELS_LIKE -> feelsLikeC ?: tempC
}

@file:JvmName("MetricKt")

package dev.gonzalo.weatherwidget.data

/** The metric's value for an hour; "feels like" falls back to the plain temperature when missing. */
fun metricTemp(hour: HourPoint, metric: Metric): Double? = when (metric) {
    Metric.TEMPERATURE -> hour.tempC
    // Null only when both values are missing.
    Metric.FEELS_LIKE -> hour.feelsLikeC ?: hour.tempC
}

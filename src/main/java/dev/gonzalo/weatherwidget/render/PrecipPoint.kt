package dev.gonzalo.weatherwidget.render

/**
 * One chart point: the mm that fell in that hour and whether it is a storm.
 */
data class PrecipPoint(
    val timeMs: Long,
    val mm: Double,
    val storm: Boolean,
)

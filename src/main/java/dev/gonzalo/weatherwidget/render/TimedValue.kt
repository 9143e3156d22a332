/*
 * Pairs a millisecond timestamp with a double value.
 */
package dev.gonzalo.weatherwidget.render

data class TimedValue(
    val timeMs: Long,
    val value: Double,
)

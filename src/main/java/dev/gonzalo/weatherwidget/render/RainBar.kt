package dev.gonzalo.weatherwidget.render

/**
 * One rain bar, in absolute time.
 */
data class RainBar(val startMs: Long, val endMs: Long, val rows: Int, val storm: Boolean, val snow: Boolean = false)

/*
 * A UV index value paired with a millisecond timestamp.
 */
package dev.gonzalo.weatherwidget.render

data class UvPoint(val timeMs: Long, val uv: Double)

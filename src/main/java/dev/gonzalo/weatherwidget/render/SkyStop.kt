/*
 * A color stop for the sky gradient at a given time.
 */
package dev.gonzalo.weatherwidget.render

data class SkyStop(val timeMs: Long, val argb: Int)

/*
 * Wind marker spanning startMs to endMs with an arrow count.
 */
package dev.gonzalo.weatherwidget.render

data class WindMark(val startMs: Long, val endMs: Long, val arrows: Int)

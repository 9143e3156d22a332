/*
 * Holds a day's peak UV, its drawn time, and whether it was pinned to the window edge.
 */
package dev.gonzalo.weatherwidget.render

data class UvPill(
    val timeMs: Long,
    val uv: Double,
    val clampedToEdge: Boolean,
)

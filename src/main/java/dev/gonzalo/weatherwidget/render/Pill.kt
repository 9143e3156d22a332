package dev.gonzalo.weatherwidget.render

/** One extrema pill to draw above a curve. */
data class Pill(
    val timeMs: Long,
    val valueC: Double,
    val isMax: Boolean,
    /** Whether the pill was clamped to the panel's edge. */
    val clampedToEdge: Boolean,
)

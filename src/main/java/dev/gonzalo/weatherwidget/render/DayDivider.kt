package dev.gonzalo.weatherwidget.render

/** Borde entre días con su etiqueta. */
data class DayDivider(
    val timeMs: Long,
    val label: String,
)

package dev.gonzalo.weatherwidget.render

/** Presencia de elementos en la vista de detalle. */
data class DetailLevel(
    val showHourNumbers: Boolean,
    val showPills: Boolean,
    val showDayLabels: Boolean,
)

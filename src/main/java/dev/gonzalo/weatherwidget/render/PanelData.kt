package dev.gonzalo.weatherwidget.render

/** Values shown in the widget's panel. */
data class PanelData(
    val bigValue: String,
    val bigUnit: String = "",
    val humidity: String,
    val city: String,
    val bigColor: Int? = null,
    val cloud: String = "",
    val wind: String = "",
)

package dev.gonzalo.weatherwidget.render

/** A contiguous window of elevated UV, as start and end hours. */
data class ProtectionWindow(val fromHour: Int, val toHour: Int)

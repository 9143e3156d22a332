package dev.gonzalo.weatherwidget.render

/** One hour tick on the time axis. */
data class HourTick(val timeMs: Long, val hourOfDay: Int)

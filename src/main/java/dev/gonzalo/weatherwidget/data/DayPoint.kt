package dev.gonzalo.weatherwidget.data

import kotlinx.serialization.Serializable

/** Forecast for one local day: daily max/min temperature (°C) and the UV peak (null if unavailable). */
@Serializable
data class DayPoint(val date: Long, val maxC: Double?, val minC: Double?, val uvMax: Double?)

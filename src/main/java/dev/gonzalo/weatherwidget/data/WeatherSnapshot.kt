package dev.gonzalo.weatherwidget.data

import kotlinx.serialization.Serializable

/** Everything the widget needs to render. */
@Serializable
data class WeatherSnapshot(
    val city: String,
    val latitude: Double,
    val longitude: Double,
    val timezone: String,
    val refreshedAt: Long,
    val hours: List<HourPoint>,
    val days: List<DayPoint>,
    val alerts: List<AlertInfo> = emptyList(),
)

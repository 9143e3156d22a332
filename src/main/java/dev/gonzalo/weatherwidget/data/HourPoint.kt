/*
 * Holds one hour of forecast readings as a serializable record, where only time and isDaylight are
 * non-nullable.
 */
package dev.gonzalo.weatherwidget.data

import kotlinx.serialization.Serializable

/**
 * Under default settings, decoding may omit feelsLikeC, snowMm and humidityPercent, but every
 * other property must be present.
 */
@Serializable
data class HourPoint(
    val time: Long,
    val tempC: Double?,
    val feelsLikeC: Double? = null,
    val precipMm: Double?,
    val snowMm: Double? = null,
    val windKph: Double?,
    val gustKph: Double?,
    val weatherCode: String?,
    val cloudPercent: Double?,
    val humidityPercent: Double? = null,
    val uv: Double?,
    val isDaylight: Boolean,
)

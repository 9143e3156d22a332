/*
 * Turns a DorlaZa weather payload, plus the place and refresh details passed in by the caller,
 * into a WeatherSnapshot. The hourly, daily and alert lists are copied item by item, and a missing
 * list becomes empty. Measured values pass through private BreezyUnit extensions that convert to
 * Celsius, millimetres or kph. Each conversion gives null when the value is absent or its unit
 * string is not recognised.
 */
package dev.gonzalo.weatherwidget.data

import org.dorlaza.datasharing.json.BreezyUnit
import org.dorlaza.datasharing.json.DorlaZa

object SnapshotMapper {

    fun map(
        weather: DorlaZa,
        city: String,
        latitude: Double,
        longitude: Double,
        timezone: String,
        refreshedAt: Long,
    ): WeatherSnapshot = WeatherSnapshot(
        city = city,
        latitude = latitude,
        longitude = longitude,
        timezone = timezone,
        refreshedAt = refreshedAt,
        hours = weather.hourly.orEmpty().map {
            // Feels-like prefers the source value and falls back to the computed apparent
            // temperature before conversion.
            HourPoint(
                time = it.date,
                tempC = it.temperature?.temperature.toCelsius(),
                feelsLikeC = (it.temperature?.sourceFeelsLike ?: it.temperature?.computedApparent)
                    .toCelsius(),
                precipMm = it.precipitation?.total.toMm(),
                snowMm = it.precipitation?.snow.toMm(),
                windKph = it.wind?.speed.toKph(),
                gustKph = it.wind?.gusts.toKph(),
                weatherCode = it.weatherCode,
                cloudPercent = it.cloudCover?.value,
                humidityPercent = it.relativeHumidity?.value,
                uv = it.UV?.value,
                isDaylight = it.isDaylight,
            )
        },
        days = weather.daily.orEmpty().map {
            // The day's maximum comes from the day-part temperature and the minimum from the
            // night-part temperature.
            DayPoint(
                date = it.date,
                maxC = it.day?.temperature?.temperature.toCelsius(),
                minC = it.night?.temperature?.temperature.toCelsius(),
                uvMax = it.UV?.value,
            )
        },
        alerts = weather.alerts.orEmpty().map {
            AlertInfo(
                start = it.startDate,
                end = it.endDate,
                severity = it.severity,
                headline = it.headline,
                description = it.description,
            )
        },
    )

    // Values are normalised to °C / mm / kph; unknown units give null.

    private fun BreezyUnit?.toCelsius(): Double? {
        // Example: 212 with unit "f" gives (212 - 32) * 5 / 9 = 100.
        val v = this?.value ?: return null
        return when (this.unit) {
            "c" -> v
            "f" -> (v - 32.0) * 5.0 / 9.0
            "k" -> v - 273.15
            null -> v // no unit: taken as Celsius
            else -> null
        }
    }

    private fun BreezyUnit?.toMm(): Double? {
        val v = this?.value ?: return null
        // Example: 2 with unit "in" gives 50.8; "lpsqm" values pass through unchanged.
        return when (this.unit) {
            "mm", "lpsqm" -> v
            "cm" -> v * 10.0
            "in" -> v * 25.4
            null -> v
            else -> null
        }
    }

    private fun BreezyUnit?.toKph(): Double? {
        val v = this?.value ?: return null
        // Example: 10 with unit "mps" gives 36.
        return when (this.unit) {
            "kph" -> v
            "mph" -> v * 1.609344
            "mps" -> v * 3.6
            "kn" -> v * 1.852
            "ftps" -> v * 1.09728
            null -> v
            else -> null
        }
    }
}

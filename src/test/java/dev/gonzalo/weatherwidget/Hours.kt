package dev.gonzalo.weatherwidget

import dev.gonzalo.weatherwidget.data.HourPoint
import java.time.ZoneId
import java.time.ZonedDateTime

/** Test data: an hour with only the readings a test cares about. */
fun hour(
    time: Long,
    tempC: Double? = 10.0,
    feelsLikeC: Double? = null,
    precipMm: Double? = null,
    snowMm: Double? = null,
    windKph: Double? = null,
    weatherCode: String? = null,
    cloudPercent: Double? = null,
    humidityPercent: Double? = null,
    uv: Double? = null,
    isDaylight: Boolean = true,
) = HourPoint(time, tempC, feelsLikeC, precipMm, snowMm, windKph, null, weatherCode,
    cloudPercent, humidityPercent, uv, isDaylight)

/**
 * A fixed zone, so results do not depend on the JVM's default zone.
 */
val MADRID: ZoneId = ZoneId.of("Europe/Madrid")

/** Epoch millis of a local time in Madrid. */
fun madrid(year: Int, month: Int, day: Int, hour: Int, minute: Int = 0): Long =
    ZonedDateTime.of(year, month, day, hour, minute, 0, 0, MADRID).toInstant().toEpochMilli()

/**
 * 60 × 60 × 1000 ms.
 */
const val HOUR_MS = 3_600_000L

package dev.gonzalo.weatherwidget.sun

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.tan

/**
 * Hora de salida y puesta del sol, calculada localmente (sin red).
 */
object SunCalculator {

    data class SunTimes(val sunrise: ZonedDateTime?, val sunset: ZonedDateTime?)

    // Cenit oficial con corrección de refracción (°).
    private const val ZENITH_DEG = 90.833

    /**
     * Returns null for both times when the sun neither rises nor sets on that date. Longitude is
     * positive east.
     */
    fun sunTimes(
        date: LocalDate,
        latitude: Double,
        longitude: Double,
        zone: ZoneId,
    ): SunTimes {
        val n = date.dayOfYear

        // Fractional year in radians, taken at midday of the day. For example, 1 January in a
        // 365-day year gives 2π/365·0.5 ≈ 0.0086.
        val gamma = 2.0 * PI / (if (date.isLeapYear) 366.0 else 365.0) * (n - 1 + 0.5)

        // Ecuación del tiempo (min) y declinación solar (rad).
        val eqTime = 229.18 * (
            0.000075 +
                0.001868 * cos(gamma) -
                0.032077 * sin(gamma) -
                0.014615 * cos(2 * gamma) -
                0.040849 * sin(2 * gamma)
            )
        val decl = 0.006918 -
            0.399912 * cos(gamma) +
            0.070257 * sin(gamma) -
            0.006758 * cos(2 * gamma) +
            0.000907 * sin(2 * gamma) -
            0.002697 * cos(3 * gamma) +
            0.00148 * sin(3 * gamma)

        // The trigonometric functions here take radians, so both angles are converted first.
        val latRad = Math.toRadians(latitude)
        val zenithRad = Math.toRadians(ZENITH_DEG)
        val cosHa = cos(zenithRad) / (cos(latRad) * cos(decl)) -
            tan(latRad) * tan(decl)

        // Outside [-1, 1] acos has no real value, so a polar day or polar night is reported as
        // null rather than NaN.
        if (cosHa < -1.0 || cosHa > 1.0) {
            // Sol de medianoche o noche polar: sin salida/puesta ese día.
            return SunTimes(null, null)
        }

        // The hour angle is in degrees. At 4 minutes per degree, ha = 90° puts sunrise and sunset
        // 360 minutes either side of solar noon.
        val ha = Math.toDegrees(acos(cosHa))
        // Minutos UTC desde la medianoche UTC del día.
        val sunriseUtcMin = 720.0 - 4.0 * (longitude + ha) - eqTime
        // The result can fall below 0 or above 1440. The time is then added from midnight, so it
        // lands on the neighbouring UTC day.
        val sunsetUtcMin = 720.0 - 4.0 * (longitude - ha) - eqTime

        // Counts from UTC midnight of the date and only then converts to the zone, so the local
        // result can fall on another calendar day.
        fun toZoned(utcMinutes: Double): ZonedDateTime =
            date.atStartOfDay(ZoneOffset.UTC)
                .plusSeconds((utcMinutes * 60.0).roundToLong())
                .withZoneSameInstant(zone)

        return SunTimes(
            sunrise = toZoned(sunriseUtcMin),
            sunset = toZoned(sunsetUtcMin),
        )
    }
}

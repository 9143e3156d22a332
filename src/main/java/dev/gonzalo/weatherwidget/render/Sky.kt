/*
 * Turns hourly forecast points into color stops for a sky gradient across the time window from
 * startMs to endMs. stops keeps each hour that overlaps the window. It gets sunrise and sunset
 * instants from sunEvents and gives any hour that contains one the fixed SUN_TRANSITION color.
 * Every other hour gets baseColor, which mixes a day or night pair of colors by cloud level. Stops
 * are clamped to the window start and sorted by time.
 */
package dev.gonzalo.weatherwidget.render

import dev.gonzalo.weatherwidget.data.HourPoint
import dev.gonzalo.weatherwidget.sun.SunCalculator
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object Sky {
    private const val HOUR_MS = 60L * 60 * 1000

    fun stops(
        hours: List<HourPoint>,
        startMs: Long,
        endMs: Long,
        latitude: Double,
        longitude: Double,
        zone: ZoneId,
    ): List<SkyStop> {
        // Empty input returns early, before any sun times are computed.
        if (hours.isEmpty()) return emptyList()
        // Searching starts one hour early because the first kept hour may begin before startMs;
        // with start 10:30, the 10:00 hour is kept and a 10:10 sunrise must still be found.
        val sunEvents = sunEvents(startMs - HOUR_MS, endMs, latitude, longitude, zone)

        // Keeps hours overlapping the window: with start 9:30, the 9:00 hour passes because 9:00 +
        // 1h > 9:30.
        return hours
            .filter { it.time < endMs && it.time + HOUR_MS > startMs }
            .map { h ->
                // Hours containing a sunrise or sunset get a fixed twilight color
                val inSun = sunEvents.any { it >= h.time && it < h.time + HOUR_MS }
                // A partial first hour is moved to startMs, so no stop falls before the window.
                SkyStop(
                    timeMs = maxOf(h.time, startMs),
                    argb = if (inSun) Palette.SUN_TRANSITION else baseColor(h),
                )
            }
            .sortedBy { it.timeMs }
    }

    private fun baseColor(h: HourPoint): Int {
        // t is the cloud level divided by CLOUD_LEVELS - 1, and picks a point between the clear
        // and overcast colors.
        val t = cloudLevel(h.cloudPercent, h.weatherCode).toFloat() / (CLOUD_LEVELS - 1)
        return if (h.isDaylight) {
            Palette.lerpColor(Palette.DAY_CLEAR, Palette.DAY_OVERCAST, t)
        } else {
            Palette.lerpColor(Palette.NIGHT_CLEAR, Palette.NIGHT_OVERCAST, t)
        }
    }

    private fun sunEvents(
        fromMs: Long,
        toMs: Long,
        lat: Double,
        lon: Double,
        zone: ZoneId,
    ): List<Long> {
        // Walks every local date from fromMs's date through toMs's date inclusive, keeping
        // non-null sunrise and sunset instants inside the closed range.
        var date = LocalDate.ofInstant(Instant.ofEpochMilli(fromMs), zone)
        val last = LocalDate.ofInstant(Instant.ofEpochMilli(toMs), zone)
        val out = mutableListOf<Long>()
        while (!date.isAfter(last)) {
            val times = SunCalculator.sunTimes(date, lat, lon, zone)
            val rise = times.sunrise?.toInstant()?.toEpochMilli()
            val set = times.sunset?.toInstant()?.toEpochMilli()
            for (t in listOfNotNull(rise, set)) {
                if (t in fromMs..toMs) out.add(t)
            }
            date = date.plusDays(1)
        }
        return out.sorted()
    }

}

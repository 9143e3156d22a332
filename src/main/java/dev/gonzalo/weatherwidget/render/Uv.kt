/*
 * Collects UV index helpers for the chart. points, dailyMax and protectionWindow read HourPoint
 * data and treat a missing uv as 0. label and color share the band edges 3, 6, 8 and 11. dailyMax
 * finds each local day's peak across the window and pins peaks that fall outside it to the nearest
 * edge. protectionWindow finds the hour range on one day where UV reaches PROTECTION.
 */
package dev.gonzalo.weatherwidget.render

import dev.gonzalo.weatherwidget.data.HourPoint
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.roundToInt

object Uv {
    const val PROTECTION = 3.0
    const val TOP = 11.0

    fun points(hours: List<HourPoint>): List<UvPoint> =
        hours.map { UvPoint(it.time, it.uv ?: 0.0) }

    /**
     * The bands are half-open: 5.9 is moderado and 6.0 is alto.
     */
    fun label(uv: Double): String = when {
        uv < 3 -> "UV bajo"
        uv < 6 -> "UV moderado"
        uv < 8 -> "UV alto"
        uv < 11 -> "UV muy alto"
        else -> "UV extremo"
    }

    fun dailyMax(
        hours: List<HourPoint>,
        windowStartMs: Long,
        windowEndMs: Long,
        zone: ZoneId,
    ): List<UvPill> {
        var date = LocalDate.ofInstant(Instant.ofEpochMilli(windowStartMs), zone)
        // The end is exclusive, so a window ending exactly at midnight does not add the following
        // day.
        val last = LocalDate.ofInstant(Instant.ofEpochMilli(windowEndMs - 1), zone)
        val out = mutableListOf<UvPill>()
        while (!date.isAfter(last)) {
            val d0 = date.atStartOfDay(zone).toInstant().toEpochMilli()
            val d1 = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
            val day = hours.filter { it.time in d0 until d1 }
            // On ties, the first hour in list order wins.
            val best = day.maxByOrNull { it.uv ?: 0.0 }
            val maxUv = best?.uv ?: 0.0
            // A day with no hours, or with a peak below 1, gets no pill.
            if (best != null && maxUv >= 1) {
                // Peaks outside the visible window are pinned to the nearest edge
                val at = when {
                    // For example, a peak after windowEndMs is drawn at windowEndMs, and
                    // clampedToEdge is true.
                    best.time in windowStartMs until windowEndMs -> best.time
                    best.time >= windowEndMs -> windowEndMs
                    else -> windowStartMs
                }
                out.add(UvPill(at, maxUv, clampedToEdge = best.time !in windowStartMs until windowEndMs))
            }
            date = date.plusDays(1)
        }
        return out
    }

    fun protectionWindow(hours: List<HourPoint>, dayMs: Long, zone: ZoneId): ProtectionWindow? {
        val date = LocalDate.ofInstant(Instant.ofEpochMilli(dayMs), zone)
        val d0 = date.atStartOfDay(zone).toInstant().toEpochMilli()
        val d1 = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        // The first and last entries are taken in list order, so hours are expected to be sorted
        // by time.
        val need = hours.filter { it.time in d0 until d1 && (it.uv ?: 0.0) >= PROTECTION }
        if (need.isEmpty()) return null
        // The range runs from the first qualifying hour to one past the last and covers any gaps:
        // hours 11, 12 and 15 give 11 to 16.
        return ProtectionWindow(
            fromHour = Instant.ofEpochMilli(need.first().time).atZone(zone).hour,
            toHour = Instant.ofEpochMilli(need.last().time).atZone(zone).hour + 1,
        )
    }

    /**
     * roundToInt rounds ties upward, so 2.5 shows as 3.
     */
    fun format(uv: Double): String = uv.roundToInt().toString()

    fun color(uv: Double): Int = when {
        uv < 3 -> Palette.SEVERITY_GREEN
        uv < 6 -> Palette.SEVERITY_YELLOW
        uv < 8 -> Palette.SEVERITY_ORANGE
        uv < 11 -> Palette.SEVERITY_RED
        else -> Palette.SEVERITY_VIOLET
    }
}

package dev.gonzalo.weatherwidget.render

import dev.gonzalo.weatherwidget.data.HourPoint
import dev.gonzalo.weatherwidget.data.Metric
import dev.gonzalo.weatherwidget.data.metricTemp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Per-day temperature extremes for the visible window:
 *  - daytime high (00:00–24:00 of that day) with its time
 *  - nighttime low (18:00–12:00) with its time
 *
 * Extremes inside [start,end) are placed at their own time. Extremes of a
 * cycle overlapping the window that fall after its end are marked as clamped
 * to the edge; only the earliest of those is kept.
 */
object Extremes {

    fun computePills(
        hours: List<HourPoint>,
        metric: Metric,
        windowStartMs: Long,
        windowEndMs: Long,
        zone: ZoneId,
    ): List<Pill> {
        val temps = hours.mapNotNull { h ->
            metricTemp(h, metric)?.let { TimedValue(h.time, it) }
        }
        if (temps.isEmpty()) return emptyList()

        val startDay = LocalDate.ofInstant(Instant.ofEpochMilli(windowStartMs), zone)
        // windowEndMs is exclusive, so the last covered day is that of the final millisecond; a
        // window ending exactly at midnight does not pull in the next day.
        val endDay = LocalDate.ofInstant(Instant.ofEpochMilli(windowEndMs - 1), zone)

        val out = ArrayList<Pill>()
        // daytime highs: calendar day 00:00 .. next 00:00
        var d = startDay
        while (!d.isAfter(endDay)) {
            val s = d.atStartOfDay(zone).toInstant().toEpochMilli()
            val e = d.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
            cyclePill(temps, s, e, windowStartMs, windowEndMs, isMax = true)?.let { out += it }
            d = d.plusDays(1)
        }
        // night lows: prev 18:00 .. 12:00
        d = startDay.minusDays(1)
        while (!d.isAfter(endDay)) {
            val s = d.atTime(18, 0).atZone(zone).toInstant().toEpochMilli()
            val e = d.plusDays(1).atTime(12, 0).atZone(zone).toInstant().toEpochMilli()
            cyclePill(temps, s, e, windowStartMs, windowEndMs, isMax = false)?.let { out += it }
            d = d.plusDays(1)
        }

        // Among pills clamped to the edge keep only the earliest one
        val clamped = out.filter { it.clampedToEdge }
        // Pills are compared by identity, so only this one object survives even if another clamped
        // pill has the same time and value.
        val keep = clamped.minByOrNull { it.timeMs }
        return out.filter { p -> !(p.clampedToEdge && p !== keep) }.sortedBy { it.timeMs }
    }

    private fun cyclePill(
        temps: List<TimedValue>,
        cycleStartMs: Long,
        cycleEndMs: Long,
        windowStartMs: Long,
        windowEndMs: Long,
        isMax: Boolean,
    ): Pill? {
        // Cycles that do not overlap [windowStart, windowEnd) yield nothing, even if they hold
        // samples.
        if (cycleEndMs <= windowStartMs || cycleStartMs >= windowEndMs) return null
        val inCycle = temps.filter { it.timeMs in cycleStartMs until cycleEndMs }
        if (inCycle.isEmpty()) return null
        // The non-null assertions hold because inCycle was checked non-empty just above.
        val pick = if (isMax) inCycle.maxByOrNull { it.value }!! else inCycle.minByOrNull { it.value }!!
        return when {
            // An extreme before the window start is dropped rather than clamped, so a night low
            // reached before the window opens shows no pill.
            pick.timeMs in windowStartMs until windowEndMs ->
                Pill(pick.timeMs, pick.value, isMax, clampedToEdge = false)
            pick.timeMs >= windowEndMs ->
                // Extreme after the window: marked as clamped to the end edge
                Pill(pick.timeMs, pick.value, isMax, clampedToEdge = true)
            else ->
                // Extreme before the window: not shown
                null
        }
    }
}

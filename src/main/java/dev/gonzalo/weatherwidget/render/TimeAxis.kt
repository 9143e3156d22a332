/*
 * Describes a time axis that starts at the current local hour and runs spanHours ahead. fractionOf
 * maps a time onto that span. build steps hour by hour after the first slot. It places a labeled
 * day divider at each local midnight and an hour tick at each hour divisible by the step from
 * tickEveryHoursFor. A midnight slot gets a divider, never a tick.
 */
package dev.gonzalo.weatherwidget.render

import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

data class TimeAxis(
    val spanHours: Int,
    val startMs: Long,
    val endMs: Long,
    val zone: ZoneId,
    val ticks: List<HourTick>,
    val dividers: List<DayDivider>,
) {
    /**
     * startMs maps to 0 and endMs to 1, for example 6h into a 24h span gives 0.25; times outside
     * the span fall below 0 or above 1.
     */
    fun fractionOf(timeMs: Long): Float =
        ((timeMs - startMs).toDouble() / (endMs - startMs)).toFloat()

    companion object {
        private const val HOUR_MS = 3_600_000L

        fun build(zone: ZoneId, spanHours: Int, nowMs: Long): TimeAxis {
            // Truncation happens in the given zone, so a start of 14:37 local becomes 14:00 local.
            val startMs = Instant.ofEpochMilli(nowMs).atZone(zone).truncatedTo(ChronoUnit.HOURS)
                .toInstant().toEpochMilli()
            val endMs = startMs + spanHours * HOUR_MS
            val step = tickEveryHoursFor(spanHours)

            val ticks = mutableListOf<HourTick>()
            val dividers = mutableListOf<DayDivider>()

            var slot = startMs
            while (slot < endMs) {
                // The first slot is skipped, so the left edge never gets a tick or divider.
                if (slot > startMs) {
                    val z = Instant.ofEpochMilli(slot).atZone(zone)
                    if (z.hour == 0 && z.minute == 0) {
                        // The day label is lowercased with a trailing period removed.
                        dividers.add(DayDivider(slot, z.format(DAY_LABEL_FMT).lowercase().removeSuffix(".")))
                    } else if (step > 0 && z.minute == 0 && z.hour % step == 0) {
                        ticks.add(HourTick(slot, z.hour))
                    }
                }
                slot += HOUR_MS
            }

            return TimeAxis(spanHours, startMs, endMs, zone, ticks, dividers)
        }
    }
}

/*
 * Turns a weather snapshot into display data for one card, with build dispatching on the card type
 * to one of three builders. Each builder picks hours from snapshot.hours relative to nowMs,
 * derives a headline value, an accent color and short Spanish labels, and returns a PanelData. The
 * main and UV cards share currentHour to choose the reading. The precipitation and UV cards
 * convert times through the snapshot's time zone.
 */
package dev.gonzalo.weatherwidget.render

import dev.gonzalo.weatherwidget.data.HourPoint
import dev.gonzalo.weatherwidget.data.Metric
import dev.gonzalo.weatherwidget.data.WeatherSnapshot
import dev.gonzalo.weatherwidget.data.metricTemp
import java.time.Instant
import java.time.ZoneId
import kotlin.math.roundToInt

// ─── Builder ────────────────────────────────────────────────────────────────

object Panels {

    private const val HOUR_MS = 3_600_000L
    private const val LOOKAHEAD_HOURS = 24

    fun build(
        card: CardType,
        snapshot: WeatherSnapshot,
        nowMs: Long,
        metric: Metric,
    ): PanelData = when (card) {
        CardType.MAIN -> main(snapshot, nowMs, metric)
        CardType.PRECIPITATION -> precipitation(snapshot, nowMs)
        CardType.UV -> uv(snapshot, nowMs)
    }

    private fun main(
        snapshot: WeatherSnapshot,
        nowMs: Long,
        metric: Metric,
    ): PanelData {
        val current = currentHour(snapshot, nowMs)
        // temp is null only when there is no hour at all; the big value then shows a dash and the
        // unit stays empty.
        val temp = current?.let { metricTemp(it, metric) }
        return PanelData(
            bigValue = temp?.roundToInt()?.toString() ?: "–",
            bigUnit = if (temp != null) "°C" else "",
            humidity = humidityLabel(current?.humidityPercent),
            city = snapshot.city,
            bigColor = temp?.let(Palette::heatColor),
            cloud = cloudLabel(current?.cloudPercent, current?.weatherCode),
            wind = windLabel(current?.windKph),
        )
    }

    private fun precipitation(snapshot: WeatherSnapshot, nowMs: Long): PanelData {
        val zone = ZoneId.of(snapshot.timezone)
        // The Int product 24 * 3_600_000 widens to Long, so the horizon is nowMs plus 86_400_000.
        val horizonMs = nowMs + LOOKAHEAD_HOURS * HOUR_MS
        val pastCutoffMs = nowMs - HOUR_MS

        // Hours from one hour ago up to the lookahead horizon.
        val visible = snapshot.hours.filter { it.time in pastCutoffMs until horizonMs }

        val totalMm = visible.sumOf { it.precipMm ?: 0.0 }
        // A single hour must reach 0.1 mm; hourly values of 0.05 can add up past 0.1 mm and still
        // produce the no-rain panel.
        val firstRainy = visible.firstOrNull { (it.precipMm ?: 0.0) >= 0.1 }

        if (firstRainy == null || totalMm < 0.1) {
            return PanelData(
                bigValue = "0",
                bigUnit = "mm",
                humidity = "sin lluvia",
                city = snapshot.city,
                bigColor = Palette.PANEL_DIM_TEXT,
                wind = "próximas 24 h",
            )
        }

        // The peak hour, not the total, picks the color and label: a 6 mm total with a 3 mm peak
        // shows "6" with the "lluvia" yellow.
        val peakMm = visible.maxOf { it.precipMm ?: 0.0 }

        val startHour = Instant.ofEpochMilli(firstRainy.time).atZone(zone).hour
        return PanelData(
            bigValue = Precip.formatMm(totalMm),
            bigUnit = "mm",
            humidity = "desde las $startHour h",
            city = snapshot.city,
            bigColor = Precip.color(peakMm),
            cloud = Precip.label(peakMm),
            wind = "próximas 24 h",
        )
    }

    private fun uv(snapshot: WeatherSnapshot, nowMs: Long): PanelData {
        val zone = ZoneId.of(snapshot.timezone)
        val current = currentHour(snapshot, nowMs)
        val uv = current?.uv ?: 0.0
        // Rounding first keeps the shown number, label and color in the same band, so 5.6 displays
        // and is classed as 6.
        val uvInt = uv.roundToInt().toDouble()
        // When no window is found from now, the search is repeated from the same time one day
        // later.
        val window = Uv.protectionWindow(snapshot.hours, nowMs, zone)
            ?: Uv.protectionWindow(snapshot.hours, nowMs + 24 * HOUR_MS, zone)

        return PanelData(
            bigValue = Uv.format(uvInt),
            bigUnit = "",
            humidity = Uv.label(uvInt),
            city = snapshot.city,
            bigColor = Uv.color(uvInt),
            cloud = window?.let { "prot. ${it.fromHour}–${it.toHour} h" } ?: "sin riesgo",
            wind = "índice UV",
        )
    }

    /**
     * Takes the latest hour at or before now, or the first hour when every hour is still ahead;
     * null only for an empty list.
     */
    private fun currentHour(snapshot: WeatherSnapshot, nowMs: Long): HourPoint? =
        snapshot.hours.lastOrNull { it.time <= nowMs } ?: snapshot.hours.firstOrNull()
}

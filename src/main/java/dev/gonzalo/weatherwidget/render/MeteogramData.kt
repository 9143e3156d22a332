/*
 * Builds the render model for one meteogram card. build resolves the snapshot's zone, derives a
 * TimeAxis from nowMs and spanHours, and takes the hours in [startMs, endMs) plus the first hour
 * at or past endMs. It feeds them to the sky backdrop and to the one series builder chosen by
 * CardType. The resulting object forwards axis properties and exposes typed casts of its series,
 * which succeed only for the card it was built for.
 */
package dev.gonzalo.weatherwidget.render

import dev.gonzalo.weatherwidget.data.HourPoint
import dev.gonzalo.weatherwidget.data.Metric
import dev.gonzalo.weatherwidget.data.WeatherSnapshot
import dev.gonzalo.weatherwidget.data.metricTemp
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * One hour in milliseconds; each rain bar and wind mark covers the span from its hour's time to
 * time + HOUR_MS.
 */
private const val HOUR_MS = 3_600_000L

/**
 * Formats a date as its abbreviated day-of-week name in the Spanish locale.
 */
internal val DAY_LABEL_FMT = DateTimeFormatter.ofPattern("EEE", Locale("es"))

/**
 * The built meteogram model: shared time axis + sky backdrop + the series
 * for whichever [CardType] is rendered.
 */
data class MeteogramData(
    val axis: TimeAxis,
    val skyStops: List<SkyStop>,
    val series: CardSeries,
    /** Null when no alert level applies to this window. */
    val alertLevel: AlertLevel? = null,
) {
    // ── Axis passthrough ──
    val spanHours: Int get() = axis.spanHours
    val startMs: Long get() = axis.startMs
    val endMs: Long get() = axis.endMs
    val zone: ZoneId get() = axis.zone
    val ticks: List<HourTick> get() = axis.ticks
    val dividers: List<DayDivider> get() = axis.dividers
    fun fractionOf(timeMs: Long): Float = axis.fractionOf(timeMs)

    // ── Typed views; they throw when the data was built for a different
    // CardType. ────────────────
    val main: CardSeries.Main get() = series as CardSeries.Main
    val precip: CardSeries.Precip get() = series as CardSeries.Precip
    val uv: CardSeries.Uv get() = series as CardSeries.Uv

    /** False when the precipitation card has nothing worth drawing (dry). */
    val hasContent: Boolean
        get() = (series as? CardSeries.Precip)?.let { s ->
            s.points.any { it.mm > 0.0 }
        } ?: true

    companion object {
        fun build(
            snapshot: WeatherSnapshot,
            spanHours: Int,
            metric: Metric,
            nowMs: Long,
            card: CardType = CardType.MAIN,
        ): MeteogramData {
            // ZoneId.of throws a DateTimeException when snapshot.timezone is not a valid zone ID.
            val zone = ZoneId.of(snapshot.timezone)
            val axis = TimeAxis.build(zone, spanHours, nowMs)

            // Hours inside the window, plus the first hour at or past its end.
            val win = snapshot.hours.filter { it.time >= axis.startMs && it.time < axis.endMs }
            // firstOrNull takes the first matching hour in list order; when no hour reaches endMs,
            // ep is null and listOfNotNull appends nothing.
            val ep = snapshot.hours.firstOrNull { it.time >= axis.endMs }

            val skyStops = Sky.stops(win + listOfNotNull(ep), axis.startMs, axis.endMs,
                snapshot.latitude, snapshot.longitude, zone)

            // The when covers every CardType, and the branch taken fixes which typed view (main,
            // precip or uv) can later be read without a ClassCastException.
            val series = when (card) {
                CardType.MAIN ->
                    mainSeries(snapshot, axis, win, ep, metric, zone)
                CardType.PRECIPITATION ->
                    precipSeries(snapshot, axis, win, ep, zone)
                CardType.UV ->
                    uvSeries(snapshot, axis, win, ep, zone)
            }
            val alertLevel = Alerts.levelFor(snapshot.alerts, axis.startMs, axis.endMs)
            return MeteogramData(axis, skyStops, series, alertLevel)
        }

        private fun mainSeries(
            snap: WeatherSnapshot, axis: TimeAxis,
            win: List<HourPoint>, ep: HourPoint?,
            metric: Metric, zone: ZoneId,
        ): CardSeries.Main {
            // Temperatures include the edge hour ep, while rain and wind below use only in-window
            // hours; hours for which metricTemp returns null are skipped.
            val temp = (win + listOfNotNull(ep)).mapNotNull {
                metricTemp(it, metric)?.let { t -> TimedValue(it.time, t) }
            }
            // Bars without rain rows are dropped unless stormy.
            val precip = win.map {
                // A bar is kept if rainRows gives at least one row or the hour is stormy, so a dry
                // stormy hour still gets a bar.
                RainBar(it.time, it.time + HOUR_MS, rainRows(it.precipMm),
                    storm = isStorm(it.weatherCode),
                    snow = isSnow(it.precipMm, it.snowMm))
            }.filter { it.rows > 0 || it.storm }
            // Hours whose windArrows result is zero produce no wind mark.
            val wind = win.map {
                WindMark(it.time, it.time + HOUR_MS, windArrows(it.windKph))
            }.filter { it.arrows > 0 }

            // Pills get all snapshot hours rather than win, so a day or night cycle that overlaps
            // the window can report an extreme lying after endMs as clamped to the edge.
            return CardSeries.Main(
                temps = temp,
                rainBars = precip,
                windMarks = wind,
                pills = Extremes.computePills(snap.hours, metric, axis.startMs, axis.endMs, zone),
            )
        }

        private fun precipSeries(
            snap: WeatherSnapshot, axis: TimeAxis,
            win: List<HourPoint>, ep: HourPoint?, zone: ZoneId,
        ): CardSeries.Precip {
            val points = Precip.points(win + listOfNotNull(ep))
            // topMm is computed from the points including ep, and the reference lines are derived
            // from that top value.
            val top = Precip.topMm(points)
            return CardSeries.Precip(points, top, Precip.refLines(top))
        }

        /**
         * UV pills, like the main card's pills, scan every snapshot hour and receive the window
         * bounds separately.
         */
        private fun uvSeries(
            snap: WeatherSnapshot, axis: TimeAxis,
            win: List<HourPoint>, ep: HourPoint?, zone: ZoneId,
        ): CardSeries.Uv = CardSeries.Uv(
            points = Uv.points(win + listOfNotNull(ep)),
            refLines = listOf(RefLine(Uv.PROTECTION, "UV 3 · protección", "UV 3")),
            pills = Uv.dailyMax(snap.hours, axis.startMs, axis.endMs, zone),
        )
    }
}

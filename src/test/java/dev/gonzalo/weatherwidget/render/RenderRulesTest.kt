/*
 * Plain JUnit checks of the render layer's pure rules. They cover banding and Spanish labels for
 * rain, wind, snow, cloud and humidity; the precipitation scale; UV pills and the protection
 * window; temperature extreme pills; the monotone curve; colour blending; the time axis;
 * size-driven detail; and the panel and meteogram data built from a WeatherSnapshot. Times come
 * from madrid(), so hour numbers in the assertions are Madrid local hours, and hour() fills in
 * only the readings each case needs.
 */
package dev.gonzalo.weatherwidget.render

import dev.gonzalo.weatherwidget.HOUR_MS
import dev.gonzalo.weatherwidget.MADRID
import dev.gonzalo.weatherwidget.data.Metric
import dev.gonzalo.weatherwidget.data.WeatherSnapshot
import dev.gonzalo.weatherwidget.hour
import dev.gonzalo.weatherwidget.madrid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs

class RenderRulesTest {

    @Test
    fun categoriesBandRainWindSnowAndCloud() {
        // Null counts as 0. The band edges show that 0.09 gives 0 while 0.1 gives 1, and 10.0
        // still gives 3 while 10.01 gives 4, so the top band starts strictly above 10 mm.
        assertEquals(listOf(0, 0, 1, 2, 3, 3, 4), listOf(null, 0.09, 0.1, 1.0, 4.0, 10.0, 10.01).map(::rainRows))
        // rounded before comparing
        assertEquals(listOf(0, 1, 1, 2, 4), listOf(11.4, 11.5, 19.4, 19.5, 39.0).map(::windArrows))
        // The snow threshold depends on whether precipitation is known: with 2.0 mm, 1.0 counts
        // and 0.9 does not; with null precipitation, 0.05 counts and 0.04 does not.
        assertTrue(isSnow(2.0, 1.0))
        assertFalse(isSnow(2.0, 0.9))
        assertTrue(isSnow(null, 0.05))
        assertFalse(isSnow(null, 0.04))
        assertTrue(isStorm("thunderstorm"))
        assertFalse(isStorm(null))
        // A cloud percentage wins over the weather code, and the code is used only when the
        // percentage is null; with neither, the level is 0.
        assertEquals(3, cloudLevel(60.0, "rain"))
        assertEquals(5, cloudLevel(null, "rain"))
        assertEquals(2, cloudLevel(null, "partly_cloudy"))
        assertEquals(0, cloudLevel(null, null))
    }

    @Test
    fun categoriesLabels() {
        // The percentage is cut down, not rounded, so 44.9 shows as 44% and stays below the normal
        // band, which starts at 45.
        assertEquals("seco 44%", humidityLabel(44.9))
        assertEquals("normal 45%", humidityLabel(45.0))
        assertEquals("húmedo 70%", humidityLabel(70.0))
        assertEquals("", humidityLabel(null))
        // Cloud labels change at 20, 50 and 80 percent. With no percentage, the weather code picks
        // the label.
        assertEquals(listOf("despejado", "poco nuboso", "nuboso", "cubierto"),
            listOf(19.9, 20.0, 50.0, 80.0).map { cloudLabel(it, "clear") })
        assertEquals("nuboso", cloudLabel(null, "fog"))
        assertEquals("cubierto", cloudLabel(null, "snow"))
        // Wind labels change at 5.5 and 28.5 km/h, and null gives an empty label.
        assertEquals(listOf("calma", "brisa débil", "brisa moderada", "viento fuerte", ""),
            listOf(5.4, 5.5, 28.4, 28.5, null).map(::windLabel))
    }

    @Test
    fun precipScaleLabelsAndColours() {
        // The scale top never goes below 10 mm and steps up with the data: 3 gives 10, 12 gives
        // 15, and 250 is kept as it is.
        fun top(mm: Double) = Precip.topMm(listOf(PrecipPoint(0, mm, false)))
        assertEquals(10.0, top(3.0), 0.0)
        assertEquals(15.0, top(12.0), 0.0)
        assertEquals(250.0, top(250.0), 0.0)
        // For a 30 mm top, reference lines sit at 10, 15 and 20 mm/h, each with a shorter label as
        // well.
        assertEquals(listOf("10 mm/h", "15 mm/h", "20 mm/h"), Precip.refLines(30.0).map { it.label })
        assertEquals("10 mm", Precip.refLines(30.0).first().shortLabel)
        // Any nonzero amount shows at least 1, zero shows 0, and 2.5 rounds to 3.
        assertEquals(listOf("1", "0", "3"), listOf(0.4, 0.0, 2.5).map(Precip::formatMm))
        assertEquals(listOf("", "chispeo", "lluvia", "lluvia fuerte", "tromba", "excepcional", "torrencial"),
            listOf(0.05, 0.1, 1.0, 4.0, 10.0, 50.0, 50.1).map(Precip::label))
        // The colour changes between 50.0 and 50.1 mm, matching the label edge between excepcional
        // and torrencial.
        assertEquals(0xFFB567A4.toInt(), Precip.color(50.0))
        assertEquals(0xFFFFFFFF.toInt(), Precip.color(50.1))
        // Missing precipitation is plotted as 0 mm, but a thunderstorm code still sets the storm
        // flag.
        val points = Precip.points(listOf(hour(0, precipMm = null, weatherCode = "thunderstorm")))
        assertEquals(PrecipPoint(0, 0.0, true), points.single())
    }

    @Test
    fun uvPillsAndProtectionWindow() {
        val day = madrid(2026, 6, 1, 0)
        // Day-one UV first reaches 3 at 10 h and last reaches it at 16 h, with a dip to 2 at 15 h.
        // Day two stays at 0.5.
        val uvs = listOf(0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 5, 7, 8, 6, 2, 4, 2, 1, 0, 0, 0, 0, 0)
        val hours = uvs.mapIndexed { i, uv -> hour(day + i * HOUR_MS, uv = uv.toDouble()) } +
            (0 until 24).map { hour(day + (24 + it) * HOUR_MS, uv = 0.5) }
        // a dip below 3 in between stays inside the window; it ends one hour after the last hour
        assertEquals(ProtectionWindow(10, 17), Uv.protectionWindow(hours, day + 5 * HOUR_MS, MADRID))
        // Asked from 6 h on day two, no hour reaches 3, so there is no window.
        assertNull(Uv.protectionWindow(hours, day + 30 * HOUR_MS, MADRID))
        // peak at 13 h inside the window; the next day peaks below 1, so it has no pill
        assertEquals(listOf(UvPill(day + 13 * HOUR_MS, 8.0, false)),
            Uv.dailyMax(hours, day + 6 * HOUR_MS, day + 40 * HOUR_MS, MADRID))
        // a peak after the window is pinned to its end, keeping its value
        assertEquals(listOf(UvPill(day + 9 * HOUR_MS, 8.0, true)),
            Uv.dailyMax(hours, day + 6 * HOUR_MS, day + 9 * HOUR_MS, MADRID))
        assertEquals(listOf("UV bajo", "UV moderado", "UV alto", "UV muy alto", "UV extremo"),
            listOf(2.9, 3.0, 6.0, 8.0, 11.0).map(Uv::label))
    }

    @Test
    fun extremesPlaceDayHighsAndNightLowsAndKeepOneClampedPill() {
        // Each of the 48 hours is 8 degrees, except 20 at 15 h and -2 at 5 h, and the second day
        // adds 1 through integer division i / 24. The window runs from 6 h to 20 h on day one.
        val base = madrid(2026, 3, 10, 0)
        val hours = (0 until 48).map { i ->
            val h = i % 24
            val t = when (h) { 15 -> 20.0; 5 -> -2.0; else -> 8.0 } + i / 24
            hour(base + i * HOUR_MS, tempC = t, feelsLikeC = t - 5)
        }
        val start = base + 6 * HOUR_MS
        val pills = Extremes.computePills(hours, Metric.TEMPERATURE, start, start + 14 * HOUR_MS, MADRID)
        // 10th: high at 15 h inside; the low of the night 10th->11th (5 h of the 11th) is after the
        // end, so clamped; the low at 5 h of the 10th is before the window: dropped
        assertEquals(listOf(
            Pill(base + 15 * HOUR_MS, 20.0, isMax = true, clampedToEdge = false),
            Pill(base + 29 * HOUR_MS, -1.0, isMax = false, clampedToEdge = true),
        ), pills)
        val feels = Extremes.computePills(hours, Metric.FEELS_LIKE, start, start + 14 * HOUR_MS, MADRID)
        // Feels-like is temperature minus 5, so the day-one high reads 15.
        assertEquals(15.0, feels.first().valueC, 0.0)
        // two extremes after a short evening window: only the earliest clamped pill stays
        val lateHigh = hours.map { if (it.time == base + 22 * HOUR_MS) it.copy(tempC = 30.0) else it }
        assertEquals(listOf(Pill(base + 22 * HOUR_MS, 30.0, isMax = true, clampedToEdge = true)),
            Extremes.computePills(lateHigh, Metric.TEMPERATURE, base + 19 * HOUR_MS, base + 20 * HOUR_MS, MADRID))
    }

    @Test
    fun monotoneCurveNeverOvershootsAndKeepsFlatStretchesFlat() {
        // A flat stretch between x = 1 and 2, a drop, then a small rise.
        val xs = doubleArrayOf(0.0, 1.0, 2.0, 3.0, 4.0)
        val ys = doubleArrayOf(0.0, 10.0, 10.0, 0.0, 1.0)
        val curve = MonotoneCurve.sample(xs, ys, 401)
        assertEquals(401, curve.size)
        assertEquals(0.0 to 0.0, curve.first())
        assertEquals(4.0, curve.last().first, 1e-9)
        assertEquals(1.0, curve.last().second, 1e-9)
        // No sample leaves the range of the input ys, even around the turn at x = 3, and the
        // stretch where ys are equal stays exactly 10.
        assertTrue(curve.all { (_, y) -> y in -1e-9..10.0 + 1e-9 })
        assertTrue(curve.filter { it.first in 1.0..2.0 }.all { abs(it.second - 10.0) < 1e-9 })
        // A single point comes back as that one point, whatever sample count is asked for.
        assertEquals(listOf(2.0 to 3.0), MonotoneCurve.sample(doubleArrayOf(2.0), doubleArrayOf(3.0), 50))
    }

    @Test
    fun paletteBlendsChannelsAndFollowsTheHeatRamp() {
        // Each channel is blended separately: halfway between 0x00 and 0xFF truncates to 0x7F. A
        // fraction past 1 clamps to the end colour.
        assertEquals(0x7F7F7F7F, Palette.lerpColor(0, -1, 0.5f))
        assertEquals(-1, Palette.lerpColor(0, -1, 2f))
        // Temperatures below the ramp take its first colour; 50 °C takes white.
        assertEquals(Palette.HEAT_RAMP.first().second, Palette.heatColor(-20.0))
        assertEquals(-1, Palette.heatColor(50.0))
        // 12 °C lands a quarter of the way between two neighbouring ramp colours.
        assertEquals(Palette.lerpColor(-0xc531d1, -0x683200, 0.25f), Palette.heatColor(12.0))
    }

    @Test
    fun timeAxisStartsAtTheHourWithTicksAndSpanishDayDividers() {
        val now = madrid(2026, 3, 9, 20, 40) // a Monday
        // Built at 20:40 for 12 hours, the axis starts at the hour, 20:00, and ends at 08:00 the
        // next day.
        val axis = TimeAxis.build(MADRID, 12, now)
        assertEquals(madrid(2026, 3, 9, 20), axis.startMs)
        assertEquals(madrid(2026, 3, 10, 8), axis.endMs)
        assertEquals(listOf(21, 3, 6), axis.ticks.map { it.hourOfDay })
        assertEquals(listOf(DayDivider(madrid(2026, 3, 10, 0), "mar")), axis.dividers)
        // 02:00 is 6 of the 12 hours in, so 0.5.
        assertEquals(0.5f, axis.fractionOf(madrid(2026, 3, 10, 2)), 1e-6f)
        // At 48 hours every tick falls on a multiple of 6 hours, since hour % 6 + 6 equals 6 only
        // when hour % 6 is 0.
        assertEquals(setOf(6), TimeAxis.build(MADRID, 48, now).ticks.map { it.hourOfDay % 6 + 6 }.toSet())
        // Past 48 hours no ticks are drawn.
        assertTrue(TimeAxis.build(MADRID, 49, now).ticks.isEmpty())
        // spanHoursFor maps width to hours per scale: under NORMAL, 10, 100 and 5000 give 6, 13
        // and 240; DETAIL at 500 gives 30.
        assertEquals(listOf(6, 13, 240), listOf(10f, 100f, 5000f).map { spanHoursFor(it, TimeScale.NORMAL) })
        assertEquals(30, spanHoursFor(500f, TimeScale.DETAIL))
    }

    @Test
    fun detailDropsHourNumbersPillsAndDayLabelsAtSmallSizes() {
        // Width 180 and height 56 keep all three flags. One less in height turns the first flag
        // off, and 179 by 49 turns all three off.
        assertEquals(DetailLevel(true, true, true), detailFor(180f, 56f))
        assertEquals(DetailLevel(false, true, true), detailFor(180f, 55f))
        assertEquals(DetailLevel(false, false, false), detailFor(179f, 49f))
    }

    /**
     * Fixed city and coordinates with refresh time 0 and no days; only the hours vary between
     * cases.
     */
    private fun snapshot(hours: List<dev.gonzalo.weatherwidget.data.HourPoint>) =
        WeatherSnapshot("Lugo", 43.0, -7.5, "Europe/Madrid", 0, hours, emptyList())

    @Test
    fun panelsShowEachCardsValues() {
        val now = madrid(2026, 6, 1, 9, 30)
        val base = madrid(2026, 6, 1, 0)
        // 48 hourly points from midnight: UV 6.4 from 11 to 15 h, 2 mm rain at 12 and 13 h, and
        // feels-like 24.6 against temperature 21.4.
        val hours = (0 until 48).map { i ->
            hour(base + i * HOUR_MS, tempC = 21.4, feelsLikeC = 24.6, humidityPercent = 80.0,
                cloudPercent = 10.0, windKph = 20.0, uv = if (i in 11..15) 6.4 else 1.0,
                precipMm = if (i in 12..13) 2.0 else 0.0)
        }
        val snap = snapshot(hours)
        val main = Panels.build(CardType.MAIN, snap, now, Metric.FEELS_LIKE)
        // The big value is the feels-like reading rounded, 24.6 to 25, but its colour uses the
        // unrounded 24.6.
        assertEquals(PanelData(bigValue = "25", bigUnit = "°C", humidity = "húmedo 80%", city = "Lugo",
            bigColor = Palette.heatColor(24.6), cloud = "despejado", wind = "brisa moderada"), main)
        val rain = Panels.build(CardType.PRECIPITATION, snap, now, Metric.TEMPERATURE)
        // The two 2 mm hours add up to 4 mm. The text gives the first rainy hour and the label for
        // 2 mm/h over the next 24 hours.
        assertEquals(listOf("4", "mm", "desde las 12 h", "lluvia", "próximas 24 h"),
            listOf(rain.bigValue, rain.bigUnit, rain.humidity, rain.cloud, rain.wind))
        assertEquals(Precip.color(2.0), rain.bigColor)
        // 0.09 mm an hour sits below the 0.1 mm rain band, and the card reports no rain with an
        // empty label.
        val dry = Panels.build(CardType.PRECIPITATION, snapshot(hours.map { it.copy(precipMm = 0.09) }), now, Metric.TEMPERATURE)
        assertEquals(listOf("0", "sin lluvia", ""), listOf(dry.bigValue, dry.humidity, dry.cloud))
        // At 9:30 the current UV is 1. The protection window covers 11 to 15 h and ends one hour
        // after, so it reads 11–16 h.
        val uv = Panels.build(CardType.UV, snap, now, Metric.TEMPERATURE)
        assertEquals(listOf("1", "", "UV bajo", "prot. 11–16 h", "índice UV"),
            listOf(uv.bigValue, uv.bigUnit, uv.humidity, uv.cloud, uv.wind))
        // no protection today: tomorrow's window is shown
        val tomorrowOnly = snapshot(hours.map { it.copy(uv = if (it.time in base + 35 * HOUR_MS until base + 39 * HOUR_MS) 5.0 else 1.0) })
        // Tomorrow's UV 5 runs at 35 to 38 hours from midnight, so 11 to 14 h local, shown as
        // 11–15 h.
        assertEquals("prot. 11–15 h", Panels.build(CardType.UV, tomorrowOnly, now, Metric.TEMPERATURE).cloud)
        val noHours = Panels.build(CardType.MAIN, snapshot(emptyList()), now, Metric.TEMPERATURE)
        // With no hours, the big value is a dash and the unit is empty.
        assertEquals(listOf("–", ""), listOf(noHours.bigValue, noHours.bigUnit))
    }

    @Test
    fun mainSeriesMarksSnowStormsAndWindAndPrecipCardKnowsWhenItIsDry() {
        val now = madrid(2026, 1, 5, 10)
        // Hour 1 has rain with snow, hour 2 a thunderstorm code without rain, and hour 3 wind of
        // 30 km/h against 3 elsewhere.
        val hours = (0 until 12).map { i ->
            hour(now + i * HOUR_MS, precipMm = if (i == 1) 2.0 else 0.0, snowMm = if (i == 1) 1.5 else null,
                weatherCode = if (i == 2) "thunderstorm" else null, windKph = if (i == 3) 30.0 else 3.0)
        }
        val snap = snapshot(hours)
        val main = MeteogramData.build(snap, 6, Metric.TEMPERATURE, now).main
        // Each bar spans its own hour: 2 mm gives band 2 with the snow flag, and the storm hour
        // gives band 0 with the storm flag.
        assertEquals(listOf(
            RainBar(now + HOUR_MS, now + 2 * HOUR_MS, 2, storm = false, snow = true),
            RainBar(now + 2 * HOUR_MS, now + 3 * HOUR_MS, 0, storm = true, snow = false),
        ), main.rainBars)
        // 30 km/h draws three wind arrows over hour 3.
        assertEquals(listOf(WindMark(now + 3 * HOUR_MS, now + 4 * HOUR_MS, 3)), main.windMarks)
        // six hours in the window plus the first one at its end
        assertEquals(7, main.temps.size)
        // The precipitation card has content only when some hour has rain. The UV card still has
        // content on the same dry hours.
        assertTrue(MeteogramData.build(snap, 6, Metric.TEMPERATURE, now, CardType.PRECIPITATION).hasContent)
        val dry = snapshot(hours.map { it.copy(precipMm = 0.0) })
        assertFalse(MeteogramData.build(dry, 6, Metric.TEMPERATURE, now, CardType.PRECIPITATION).hasContent)
        assertTrue(MeteogramData.build(dry, 6, Metric.TEMPERATURE, now, CardType.UV).hasContent)
    }
}

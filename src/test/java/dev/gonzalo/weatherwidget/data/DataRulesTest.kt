/*
 * Plain JUnit checks of the data layer's pure rules, called directly with hand-built values and no
 * Android runtime. They cover location naming and detail lines, location choice, unit conversion
 * in SnapshotMapper, key parsing and cycling for the settings enums, the temperature each metric
 * reads, and SunCalculator. Converted numbers are compared within a small tolerance, since
 * floating-point arithmetic can leave tiny residues.
 */
package dev.gonzalo.weatherwidget.data

import dev.gonzalo.weatherwidget.MADRID
import dev.gonzalo.weatherwidget.hour
import dev.gonzalo.weatherwidget.render.CardType
import dev.gonzalo.weatherwidget.render.TimeScale
import dev.gonzalo.weatherwidget.sun.SunCalculator
import java.time.LocalDate
import org.dorlaza.datasharing.json.BreezyUnit
import org.dorlaza.datasharing.json.DorlaZa
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DataRulesTest {

    @Test
    fun displayNamePrefersTheTypedNameThenTheMostSpecificLevel() {
        // The typed name is trimmed and wins. A blank one counts as missing, so the next most
        // specific level is used, and with nothing given the result is an empty string.
        assertEquals("Casa", displayName(" Casa ", "Centro", "Lugo"))
        assertEquals("Lugo", displayName(null, " ", "Lugo", admin1 = "Galicia"))
        assertEquals("Galicia", displayName(null, null, null, admin1 = "Galicia", country = "España"))
        assertEquals("", displayName(null, null, null))
    }

    @Test
    fun locationDetailStripsPrefixesDropsTheShownNameAndDuplicates() {
        // Prefixed names are rewritten before comparing: Provincia de Lugo becomes Lugo, Provincia
        // da Coruña becomes A Coruña and Comunidad de Madrid becomes Madrid. Parts equal to the
        // shown name or to an earlier part are dropped, so the first case leaves Galicia, España.
        assertEquals("Galicia, España",
            locationDetail("Lugo", "Lugo", "Provincia de Lugo", "Galicia", "España"))
        assertEquals("A Coruña, Galicia",
            locationDetail("Santiago", "Santiago", "Provincia da Coruña", "Galicia"))
        assertEquals("Madrid, España",
            locationDetail("Centro", "Madrid", null, "Comunidad de Madrid", "España"))
        assertEquals("", locationDetail("Lugo", null))
    }

    @Test
    fun pickLocationTakesTheSavedIdElseTheCurrentPositionElseTheFirst() {
        val fixed = LocationOption("1", "Lugo", "", isCurrentPosition = false)
        val gps = LocationOption("2", "Aquí", "", isCurrentPosition = true)
        val other = LocationOption("3", "Vigo", "", isCurrentPosition = false)
        assertEquals(other, pickLocation(listOf(fixed, gps, other), "3"))
        assertEquals(gps, pickLocation(listOf(fixed, gps, other), "gone"))
        assertEquals(gps, pickLocation(listOf(fixed, gps), null))
        assertEquals(fixed, pickLocation(listOf(fixed, other), null))
        assertNull(pickLocation(emptyList(), "1"))
    }

    @Test
    fun snapshotMapperConvertsUnitsToCelsiusMillimetresAndKph() {
        fun u(v: Double, unit: String?) = BreezyUnit(v, unit)
        val weather = DorlaZa(
            hourly = listOf(
                DorlaZa.Hourly(
                    date = 1000,
                    temperature = DorlaZa.Temperature(u(50.0, "f"), computedApparent = u(283.15, "k")),
                    precipitation = DorlaZa.Precipitation(u(1.0, "in"), u(2.0, "cm")),
                    wind = DorlaZa.Wind(u(10.0, "mph"), u(10.0, "mps")),
                    weatherCode = "rain",
                    cloudCover = u(40.0, "%"),
                    relativeHumidity = u(60.0, "%"),
                    UV = u(3.0, null),
                    isDaylight = false,
                ),
                DorlaZa.Hourly(
                    date = 2000,
                    temperature = DorlaZa.Temperature(u(12.0, null), u(9.0, "c"), u(1.0, "k")),
                    precipitation = DorlaZa.Precipitation(u(3.0, "lpsqm"), u(1.0, "furlongs")),
                    wind = DorlaZa.Wind(u(10.0, "kn"), u(10.0, "ftps")),
                ),
            ),
            daily = listOf(DorlaZa.Daily(500, DorlaZa.HalfDay(DorlaZa.Temperature(u(68.0, "f"))),
                DorlaZa.HalfDay(DorlaZa.Temperature(u(5.0, "c"))), u(7.0, null))),
            alerts = listOf(DorlaZa.Alert(10, 20, 3, "Viento", "Rachas fuertes")),
        )
        val snap = SnapshotMapper.map(weather, "Lugo", 43.0, -7.5, "Europe/Madrid", 99)
        val (a, b) = snap.hours
        assertEquals(listOf(1000L, 2000L), listOf(a.time, b.time))
        assertEquals(10.0, a.tempC!!, 1e-9)
        assertEquals(10.0, a.feelsLikeC!!, 1e-9)
        assertEquals(25.4, a.precipMm!!, 1e-9)
        assertEquals(20.0, a.snowMm!!, 1e-9)
        assertEquals(16.09344, a.windKph!!, 1e-9)
        assertEquals(36.0, a.gustKph!!, 1e-9)
        assertEquals(listOf(40.0, 60.0, 3.0), listOf(a.cloudPercent, a.humidityPercent, a.uv))
        assertEquals(listOf("rain", false), listOf(a.weatherCode, a.isDaylight))
        // no unit: taken as is; the source's own feels-like wins over the computed one
        assertEquals(12.0, b.tempC!!, 0.0)
        assertEquals(9.0, b.feelsLikeC!!, 0.0)
        // lpsqm is taken one to one as millimetres.
        assertEquals(3.0, b.precipMm!!, 0.0)
        assertNull(b.snowMm) // unknown unit
        // 10 knots is 18.52 km/h and 10 ft/s is 10.9728 km/h.
        assertEquals(18.52, b.windKph!!, 1e-9)
        assertEquals(10.9728, b.gustKph!!, 1e-9)
        // The daily high of 68 °F becomes 20 °C; the low is already in °C and passes through
        // unchanged.
        assertEquals(DayPoint(500, 20.0, 5.0, 7.0), snap.days.single())
        assertEquals(AlertInfo(10, 20, 3, "Viento", "Rachas fuertes"), snap.alerts.single())
        assertEquals(listOf("Lugo", "Europe/Madrid", 99L), listOf(snap.city, snap.timezone, snap.refreshedAt))
    }

    @Test
    fun keysFallBackAndCyclesWrap() {
        assertEquals(Metric.FEELS_LIKE, Metric.fromKey(Metric.FEELS_LIKE.key))
        // fromKey matches the stored key, not the enum name, and unknown or null input falls back
        // to TEMPERATURE, MAIN or NORMAL. next() wraps from the last entry to the first.
        assertEquals(Metric.TEMPERATURE, Metric.fromKey("FEELS_LIKE"))
        assertEquals(CardType.UV, CardType.fromKey("uv"))
        assertEquals(CardType.MAIN, CardType.fromKey("UV"))
        assertEquals(listOf(CardType.PRECIPITATION, CardType.UV, CardType.MAIN), CardType.entries.map { it.next() })
        assertEquals(TimeScale.WIDE, TimeScale.fromKey("wide"))
        assertEquals(TimeScale.NORMAL, TimeScale.fromKey(null))
        assertEquals(listOf(TimeScale.NORMAL, TimeScale.WIDE, TimeScale.DETAIL), TimeScale.entries.map { it.next() })
        // FEELS_LIKE reads feelsLikeC and falls back to tempC when it is null; TEMPERATURE reads
        // tempC.
        assertEquals(7.0, metricTemp(hour(0, tempC = 7.0, feelsLikeC = null), Metric.FEELS_LIKE)!!, 0.0)
        assertEquals(4.0, metricTemp(hour(0, tempC = 7.0, feelsLikeC = 4.0), Metric.FEELS_LIKE)!!, 0.0)
        assertEquals(7.0, metricTemp(hour(0, tempC = 7.0, feelsLikeC = 4.0), Metric.TEMPERATURE)!!, 0.0)
    }

    @Test
    fun sunCalculatorGivesLocalSunriseAndSunsetAndNoneAtPolarNight() {
        val times = SunCalculator.sunTimes(LocalDate.of(2026, 3, 20), 40.4168, -3.7038, MADRID)
        val rise = times.sunrise!!
        val set = times.sunset!!
        // Madrid (3.7° west) at the March equinox: about 07:18 and 19:27 local (CET)
        assertEquals(7 * 60 + 18.0, rise.hour * 60 + rise.minute.toDouble(), 3.0)
        assertEquals(19 * 60 + 27.0, set.hour * 60 + set.minute.toDouble(), 3.0)
        assertEquals(MADRID, rise.zone)
        // At 78.2° north near the December solstice the sun stays below the horizon all day, so
        // both times are null.
        val polar = SunCalculator.sunTimes(LocalDate.of(2026, 12, 21), 78.2, 15.6, MADRID)
        assertNull(polar.sunrise)
        assertNull(polar.sunset)
    }
}

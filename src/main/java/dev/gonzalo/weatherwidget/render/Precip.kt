package dev.gonzalo.weatherwidget.render

import dev.gonzalo.weatherwidget.data.HourPoint

object Precip {

    /**
     * Clean grid tops for an hourly rain chart (mm). The ceiling shown is the first step at or above
     * the wettest hour.
     */
    val CLEAN_STEPS = listOf(2.0, 5.0, 10.0, 15.0, 20.0, 30.0, 50.0, 75.0, 100.0, 150.0, 200.0)

    private const val MAX_REF_LINES = 3

    /** Lowest chart top, used whenever the wettest hour is at or below it. */
    const val MIN_TOP_MM = 10.0

    /** Converts hourly data into chart points, treating missing precipitation as 0 mm. */
    fun points(hours: List<HourPoint>): List<PrecipPoint> =
        hours.map { PrecipPoint(it.time, it.precipMm ?: 0.0, isStorm(it.weatherCode)) }

    /** Logical grid ceiling: the smallest clean step ≥ the wettest hour, never below [MIN_TOP_MM]. */
    fun topMm(points: List<PrecipPoint>): Double {
        val maxMm = points.maxOfOrNull { it.mm } ?: 0.0
        // At or below 10 mm the top stays 10, so light rain is drawn small instead of filling the
        // chart.
        if (maxMm <= MIN_TOP_MM) return MIN_TOP_MM
        // Above the largest step (200 mm) no clean value fits, so the wettest hour itself becomes
        // the top.
        return CLEAN_STEPS.firstOrNull { it >= maxMm } ?: maxMm
    }

    /** Up to [MAX_REF_LINES] reference lines at the clean steps below [topMm]. */
    fun refLines(topMm: Double): List<RefLine> =
        CLEAN_STEPS.filter { it < topMm }.takeLast(MAX_REF_LINES).map { v ->
            RefLine(v, "${formatMm(v)} mm/h", "${formatMm(v)} mm")
        }

    /** Whole number of mm; amounts between 0 and 1 mm show as 1 instead of rounding to 0. */
    fun formatMm(mm: Double): String = if (mm > 0.0 && mm < 1.0) "1" else Math.round(mm).toInt().toString()

    /** Spanish rain descriptor for the given amount of mm. */
    fun label(mm: Double): String = when {
        mm < 0.1 -> ""
        mm < 1.0 -> "chispeo"
        mm < 4.0 -> "lluvia"
        mm < 10.0 -> "lluvia fuerte"
        mm < 20.0 -> "tromba"
        // This band includes 50 mm itself; only above 50 is "torrencial", unlike the strict bounds
        // of the other bands.
        mm <= 50.0 -> "excepcional"
        else -> "torrencial"
    }

    /** Accent color for the given amount of mm, following the same bands as [label]. */
    fun color(mm: Double): Int = when {
        // Below 0.1 mm uses the same color as "chispeo", although the label is empty.
        mm < 0.1 -> Palette.PRECIP_NONE
        mm < 1.0 -> Palette.SEVERITY_GREEN    // "chispeo"
        mm < 4.0 -> Palette.SEVERITY_YELLOW   // "lluvia"
        mm < 10.0 -> Palette.SEVERITY_ORANGE  // "lluvia fuerte"
        mm < 20.0 -> Palette.SEVERITY_RED     // "tromba"
        mm <= 50.0 -> Palette.SEVERITY_VIOLET // "excepcional"
        else -> Palette.SEVERITY_WHITE        // "torrencial"
    }
}

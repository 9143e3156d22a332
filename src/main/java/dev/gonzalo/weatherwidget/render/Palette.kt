/*
 * Holds ARGB color constants and maps temperatures to colors. heatColor finds the two HEAT_RAMP
 * stops around a temperature and hands them to lerpColor, which blends each channel separately.
 */
package dev.gonzalo.weatherwidget.render

/** ARGB colors. */
object Palette {
    /**
     * Negative literals are ARGB values whose top bit is set, because Kotlin's Int is signed.
     */
    const val CARD_BG = -0xdcdcdd
    const val CITY_TEXT = -0x757576
    const val CLOUD_TEXT = -0x894014
    const val SEVERITY_GREEN  = -0xc158d3
    const val SEVERITY_YELLOW = -0x82fc8
    const val SEVERITY_ORANGE = -0xe7500
    const val SEVERITY_RED    = -0x1acdf0
    const val SEVERITY_VIOLET = -0x4a985c
    const val SEVERITY_WHITE  = -0x1
    const val INK = -0xdededf
    const val LABEL_DARK = -0xdededf
    const val PANEL_BG = -0xdededf
    const val PANEL_DIM_TEXT = -0x747475
    const val PILL_BG = -0xdededf
    const val REF_LINE = -0xdededf

    const val SUN_TRANSITION = -0xe4883c
    const val DAY_CLEAR = -0xc43f01
    const val DAY_OVERCAST = -0x423c3d
    const val NIGHT_CLEAR = -0xffa64d
    const val NIGHT_OVERCAST = -0x949495
    const val STORM_STICK = -0x27b3
    const val RAIN_STICK = -0xe4a301
    const val SNOW_STICK = -0x1
    const val PRECIP_NONE = -0xc158d3

    /** Temperature (°C) to color stops, in ascending temperature order. */
    val HEAT_RAMP: List<Pair<Double, Int>> = listOf(
        -7.0 to -0xdc7501,
        -5.0 to -0xf16101,
        -4.0 to -0xf35c02,
        -2.0 to -0xfe5201,
        -1.0 to -0xfd4915,
        1.0 to -0xfd4625,
        2.0 to -0xfe452d,
        5.0 to -0xfd4432,
        7.0 to -0xfe4244,
        8.0 to -0xfc4159,
        10.0 to -0xed3d7f,
        11.0 to -0xc531d1,
        15.0 to -0x683200,
        16.0 to -0x5d32ff,
        17.5 to -0x3535ff,
        18.5 to -0xd43ff,
        22.0 to -0x358fe,
        26.0 to -0x7900,
        30.0 to -0xa0ef,
        33.0 to -0xc1c9,
        34.0 to -0xc1c9,
        36.0 to -0xc4a6,
        39.0 to -0x379401,
        42.0 to -0x1,
    )

    /** Per-channel linear blend from [a] to [b]; [t] is clamped to 0..1. */
    fun lerpColor(a: Int, b: Int, t: Float): Int {
        // Clamping makes any t below 0 return a and any t above 1 return b.
        val f = t.coerceIn(0f, 1f)
        fun ch(shift: Int): Int {
            val ca = (a shr shift) and 0xff
            val cb = (b shr shift) and 0xff
            // Each channel is blended on its own and truncated toward zero. For example, ca=0,
            // cb=200 and f=0.5 give 100. The mask keeps the result to one byte.
            return (ca + (cb - ca) * f).toInt() and 0xff
        }
        // Alpha is blended in the same way as the color channels.
        return (ch(24) shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
    }

    /** Color for [tempC], interpolated between the surrounding [HEAT_RAMP] stops. */
    fun heatColor(tempC: Double): Int {
        val ramp = HEAT_RAMP
        // Temperatures outside the ramp take the color of the nearest end stop.
        if (tempC <= ramp.first().first) return ramp.first().second
        if (tempC >= ramp.last().first) return ramp.last().second
        // The checks above ensure that i is at least 1 and that a match exists. A temperature of
        // 16.75 gives t = (16.75-16)/(17.5-16) = 0.5.
        val i = ramp.indexOfFirst { it.first >= tempC }
        val (t0, c0) = ramp[i - 1]
        val (t1, c1) = ramp[i]
        return lerpColor(c0, c1, ((tempC - t0) / (t1 - t0)).toFloat())
    }
}

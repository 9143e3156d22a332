package dev.gonzalo.weatherwidget.render

import kotlin.math.roundToInt

// Escalas discretas: nº de "filas" para lluvia y viento, etiquetas de humedad,
// cielo y viento, y cobertura de nubes en octavas.

val CLOUD_OCTAS = doubleArrayOf(12.5, 25.0, 50.0, 75.0, 87.5) // umbrales 1/8…7/8

/**
 * Five thresholds give six levels, 0..5; cloudLevel fallbacks use CLOUD_LEVELS - 1 as overcast.
 */
val CLOUD_LEVELS = CLOUD_OCTAS.size + 1 // niveles de nubes: despejado (0) … cubierto (5)

const val HUMIDITY_DRY = 45.0
const val HUMIDITY_MUGGY = 70.0

const val CLOUD_SOME = 20.0
const val CLOUD_MANY = 50.0
const val CLOUD_OVERCAST = 80.0

/** Filas de lluvia (0..4) según la intensidad en mm/h. */
fun rainRows(mmPerHour: Double?): Int =
    when {
        mmPerHour == null -> 0
        mmPerHour < 0.1 -> 0
        mmPerHour < 1.0 -> 1
        mmPerHour < 4.0 -> 2
        // Inclusive upper bound: exactly 10.0 mm/h stays at 3 rows, unlike the strict bounds below
        // it.
        mmPerHour <= 10.0 -> 3
        else -> 4
    }

/** Marcas de viento (0..4) según la velocidad en km/h. */
fun windArrows(kph: Double?): Int {
    if (kph == null) return 0
    // Rounded before comparison, so 11.4 km/h gives 0 marks and 11.5 gives 1.
    val k = kph.roundToInt()
    return when {
        k <= 11 -> 0
        k <= 19 -> 1
        k <= 28 -> 2
        k <= 38 -> 3
        else -> 4
    }
}

/** Tormenta si el código del tiempo menciona "thunder". */
fun isStorm(weatherCode: String?): Boolean = weatherCode?.contains("thunder") == true

/** Nieve: la hora cuenta como nieve si la nieve es al menos la mitad del total. */
fun isSnow(totalMm: Double?, snowMm: Double?): Boolean {
    if (snowMm == null) return false
    if (snowMm < 0.05) return false // menos de 0,05 mm: no cuenta
    // Without a total, any snow at or above 0.05 mm counts. Example: total 2.0, snow 1.0 is snow;
    // snow 0.9 is not.
    return if (totalMm != null) snowMm >= totalMm / 2 else true
}

/** Cobertura en octavas 0..5; sin porcentaje real, el estado categórico lo sustituye. */
fun cloudLevel(cloudPercent: Double?, weatherCode: String?): Int {
    // Counts passed thresholds: 60% passes 12.5, 25 and 50, giving level 3.
    if (cloudPercent != null) return CLOUD_OCTAS.count { cloudPercent >= it }
    return when (weatherCode) {
        "clear" -> 0
        "partly_cloudy" -> 2
        "fog", "haze" -> 3
        // No data at all is shown as clear, matching cloudLabel's null case.
        null -> 0
        else -> CLOUD_LEVELS - 1
    }
}

/** Etiqueta de la gota de humedad. */
fun humidityLabel(humidityPercent: Double?): String =
    if (humidityPercent == null) {
        ""
    } else {
        val band =
            when {
                humidityPercent < HUMIDITY_DRY -> "seco"
                humidityPercent < HUMIDITY_MUGGY -> "normal"
                else -> "húmedo"
            }
        "$band ${humidityPercent.toInt()}%"
    }

/** Etiqueta del cielo. */
fun cloudLabel(cloudPercent: Double?, weatherCode: String?): String =
    if (cloudPercent != null) {
        when {
            cloudPercent < CLOUD_SOME -> "despejado"
            cloudPercent < CLOUD_MANY -> "poco nuboso"
            cloudPercent < CLOUD_OVERCAST -> "nuboso"
            else -> "cubierto"
        }
    } else {
        when (weatherCode) {
            "clear" -> "despejado"
            "partly_cloudy" -> "poco nuboso"
            "fog", "haze" -> "nuboso"
            null -> "despejado"
            else -> "cubierto"
        }
    }

/** Etiqueta del viento. */
fun windLabel(kph: Double?): String {
    if (kph == null) return ""
    // Same rounding as windArrows, so both stay consistent at the 19/28 boundaries.
    val k = kph.roundToInt()
    return when {
        k <= 5 -> "calma"
        k <= 19 -> "brisa débil"
        k <= 28 -> "brisa moderada"
        else -> "viento fuerte"
    }
}

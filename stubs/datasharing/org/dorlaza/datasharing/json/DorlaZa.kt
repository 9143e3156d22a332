// Stand-in for the weather provider app's data-sharing library (not the real library): the
// weather of one location, with only the members this app reads.
package org.dorlaza.datasharing.json

import kotlinx.serialization.Serializable

@Serializable
data class DorlaZa(
    val hourly: List<Hourly>? = null,
    val daily: List<Daily>? = null,
    val alerts: List<Alert>? = null,
    val refreshTime: Long? = null,
) {
    @Serializable
    data class Hourly(
        val date: Long,
        val temperature: Temperature? = null,
        val precipitation: Precipitation? = null,
        val wind: Wind? = null,
        val weatherCode: String? = null,
        val cloudCover: BreezyUnit? = null,
        val relativeHumidity: BreezyUnit? = null,
        val UV: BreezyUnit? = null,
        val isDaylight: Boolean = true,
    )

    @Serializable
    data class Temperature(
        val temperature: BreezyUnit? = null,
        val sourceFeelsLike: BreezyUnit? = null,
        val computedApparent: BreezyUnit? = null,
    )

    @Serializable
    data class Precipitation(val total: BreezyUnit? = null, val snow: BreezyUnit? = null)

    @Serializable
    data class Wind(val speed: BreezyUnit? = null, val gusts: BreezyUnit? = null)

    @Serializable
    data class Daily(
        val date: Long,
        val day: HalfDay? = null,
        val night: HalfDay? = null,
        val UV: BreezyUnit? = null,
    )

    @Serializable
    data class HalfDay(val temperature: Temperature? = null)

    @Serializable
    data class Alert(
        val startDate: Long? = null,
        val endDate: Long? = null,
        val severity: Int = 0,
        val headline: String? = null,
        val description: String? = null,
    )
}

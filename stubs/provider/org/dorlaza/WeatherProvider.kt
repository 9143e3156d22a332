// Stand-in for the weather provider app (package org.dorlaza), not the real app: its ContentProvider,
// serving the locations and weather of a data file whose path is the system property
// "provider.data" (see ProviderApp for the file's form). Times in the file are relative to the
// current hour, so a file never goes stale.
package org.dorlaza

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.dorlaza.datasharing.json.BreezyUnit
import org.dorlaza.datasharing.json.DorlaZa

/**
 * Each query first checks that the caller holds READ_PROVIDER, then rereads the data file, so
 * edits to the file show up on the next query. If the property is unset or does not name a file,
 * the provider serves version 0 and no locations. The last path segment picks the answer: "limit"
 * caps the rows for "locations", and the text after "id=" in the selection filters "weather". The
 * weather column holds each place's Forecast encoded as DorlaZa JSON, or null if the place has
 * none. For example, with firstHour 2 and the current hour starting at 10:00, hourly entry 1 is
 * dated 13:00.
 */
class WeatherProvider : ContentProvider() {

    override fun onCreate() = true

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?,
    ): Cursor {
        // As the real app's manifest would: no READ_PROVIDER, no data.
        if (context!!.checkCallingOrSelfPermission(ProviderApp.PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("Permission Denial: requires ${ProviderApp.PERMISSION}")
        }
        val data = readData()
        return when (uri.lastPathSegment) {
            "version" -> MatrixCursor(arrayOf("major")).apply { addRow(arrayOf(data.version)) }
            "locations" -> MatrixCursor(LOCATION_COLUMNS).apply {
                val limit = uri.getQueryParameter("limit")?.toInt() ?: Int.MAX_VALUE
                data.locations.take(limit).forEach { addRow(it.row()) }
            }
            "weather" -> MatrixCursor(LOCATION_COLUMNS + "weather").apply {
                val id = selection?.substringAfter("id=")
                data.locations.filter { id == null || it.id == id }.forEach { place ->
                    addRow(place.row() + place.weather?.let { json.encodeToString(DorlaZa.serializer(), it.toDorlaZa(place)) })
                }
            }
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
    }

    private fun readData(): DataFile =
        System.getProperty(ProviderApp.DATA_PROPERTY)?.let { File(it) }?.takeIf { it.isFile }
            ?.let { json.decodeFromString(DataFile.serializer(), it.readText()) } ?: DataFile()

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    /** The data file: the version major and the locations, each with its weather. */
    @Serializable
    class DataFile(val version: Int = 0, val locations: List<Place> = emptyList())

    @Serializable
    class Place(
        val id: String,
        val customName: String? = null,
        val district: String? = null,
        val city: String? = null,
        val admin4: String? = null,
        val admin3: String? = null,
        val admin2: String? = null,
        val admin1: String? = null,
        val country: String? = null,
        val isCurrentPosition: Boolean = false,
        val latitude: Double,
        val longitude: Double,
        val timeZone: String,
        val weather: Forecast? = null,
    ) {
        fun row(): Array<Any?> = arrayOf(id, customName, district, city, admin4, admin3, admin2, admin1,
            country, isCurrentPosition.toString(), latitude.toString(), longitude.toString(), timeZone)
    }

    /**
     * The weather, one list per reading: hourly from [firstHour] hours after the current hour, daily
     * from today, alerts in hours from the current hour; [units] gives each reading's unit
     * (temperature, precipitation, speed).
     */
    @Serializable
    class Forecast(
        val refreshedMinutesAgo: Long = 0,
        val units: Map<String, String> = emptyMap(),
        val firstHour: Int = 0,
        val temperature: List<Double?> = emptyList(),
        val feelsLike: List<Double?> = emptyList(),
        val precipitation: List<Double?> = emptyList(),
        val snow: List<Double?> = emptyList(),
        val wind: List<Double?> = emptyList(),
        val gusts: List<Double?> = emptyList(),
        val weatherCode: List<String?> = emptyList(),
        val cloudCover: List<Double?> = emptyList(),
        val relativeHumidity: List<Double?> = emptyList(),
        val uv: List<Double?> = emptyList(),
        val isDaylight: List<Boolean> = emptyList(),
        val dailyMax: List<Double?> = emptyList(),
        val dailyMin: List<Double?> = emptyList(),
        val dailyUv: List<Double?> = emptyList(),
        val alerts: List<Alert> = emptyList(),
    ) {
        fun toDorlaZa(place: Place): DorlaZa {
            val now = System.currentTimeMillis()
            val hourStart = now - now % HOUR_MS
            val zone = ZoneId.of(place.timeZone)
            val today = LocalDate.ofInstant(Instant.ofEpochMilli(now), zone)
            fun unit(kind: String, v: Double?) = v?.let { BreezyUnit(it, units[kind]) }
            fun plain(v: Double?, unit: String? = null) = v?.let { BreezyUnit(it, unit) }
            fun temperature(v: Double?) = DorlaZa.Temperature(unit("temperature", v))
            return DorlaZa(
                hourly = temperature.indices.map { i ->
                    DorlaZa.Hourly(
                        date = hourStart + (firstHour + i) * HOUR_MS,
                        temperature = DorlaZa.Temperature(
                            unit("temperature", temperature[i]),
                            computedApparent = unit("temperature", feelsLike.getOrNull(i)),
                        ),
                        precipitation = DorlaZa.Precipitation(
                            unit("precipitation", precipitation.getOrNull(i)),
                            unit("precipitation", snow.getOrNull(i)),
                        ),
                        wind = DorlaZa.Wind(unit("speed", wind.getOrNull(i)), unit("speed", gusts.getOrNull(i))),
                        weatherCode = weatherCode.getOrNull(i),
                        cloudCover = plain(cloudCover.getOrNull(i), "%"),
                        relativeHumidity = plain(relativeHumidity.getOrNull(i), "%"),
                        UV = plain(uv.getOrNull(i)),
                        isDaylight = isDaylight.getOrElse(i) { true },
                    )
                },
                daily = dailyMax.indices.map { d ->
                    DorlaZa.Daily(
                        date = today.plusDays(d.toLong()).atStartOfDay(zone).toInstant().toEpochMilli(),
                        day = DorlaZa.HalfDay(temperature(dailyMax[d])),
                        night = DorlaZa.HalfDay(temperature(dailyMin.getOrNull(d))),
                        UV = plain(dailyUv.getOrNull(d)),
                    )
                },
                alerts = alerts.map {
                    DorlaZa.Alert(
                        startDate = it.startHour?.let { h -> hourStart + h * HOUR_MS },
                        endDate = it.endHour?.let { h -> hourStart + h * HOUR_MS },
                        severity = it.severity,
                        headline = it.headline,
                        description = it.description,
                    )
                },
                refreshTime = now - refreshedMinutesAgo * 60_000L,
            )
        }
    }

    @Serializable
    class Alert(
        val startHour: Int? = null,
        val endHour: Int? = null,
        val severity: Int = 0,
        val headline: String? = null,
        val description: String? = null,
    )

    private companion object {
        const val HOUR_MS = 3_600_000L
        val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
        val LOCATION_COLUMNS = arrayOf("id", "customName", "district", "city", "admin4", "admin3",
            "admin2", "admin1", "country", "isCurrentPosition", "latitude", "longitude", "timeZone")
    }
}

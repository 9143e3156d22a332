// Stand-in for the weather provider app's data-sharing library (not the real library): written
// from this app's callers only. It reads one row of the provider's cursor, one column per field,
// with the weather as a JSON text column.
package org.dorlaza.datasharing

import android.database.Cursor
import java.util.TimeZone
import kotlinx.serialization.json.Json
import org.dorlaza.datasharing.json.DorlaZa

data class BreezyLocation(
    val id: String,
    val customName: String?,
    val district: String?,
    val city: String?,
    val admin4: String?,
    val admin3: String?,
    val admin2: String?,
    val admin1: String?,
    val country: String?,
    val isCurrentPosition: Boolean,
    val latitude: Double,
    val longitude: Double,
    val timeZone: TimeZone,
    val weather: DorlaZa?,
) {
    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /** The location in the cursor's current row; a missing weather column gives no weather. */
        fun toBreezyLocation(cursor: Cursor): BreezyLocation {
            fun text(name: String): String? =
                cursor.getColumnIndex(name).takeIf { it >= 0 && !cursor.isNull(it) }?.let(cursor::getString)
            return BreezyLocation(
                id = text("id") ?: error("location without id"),
                customName = text("customName"),
                district = text("district"),
                city = text("city"),
                admin4 = text("admin4"),
                admin3 = text("admin3"),
                admin2 = text("admin2"),
                admin1 = text("admin1"),
                country = text("country"),
                isCurrentPosition = text("isCurrentPosition").toBoolean(),
                latitude = text("latitude")?.toDouble() ?: 0.0,
                longitude = text("longitude")?.toDouble() ?: 0.0,
                timeZone = TimeZone.getTimeZone(text("timeZone") ?: "UTC"),
                weather = text("weather")?.let { json.decodeFromString(DorlaZa.serializer(), it) },
            )
        }
    }
}

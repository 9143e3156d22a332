/*
 * Keeps a single WeatherSnapshot as a JSON file in the app's files directory; each save overwrites
 * it, and load yields null when the file is missing or fails to decode.
 */
package dev.gonzalo.weatherwidget.data

import android.content.Context
import java.io.File
import kotlinx.serialization.json.Json

object SnapshotStore {

    private const val FILE_NAME = "snapshot.json"

    /**
     * Unknown keys in a stored file are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun save(context: Context, snapshot: WeatherSnapshot) {
        File(context.filesDir, FILE_NAME)
            .writeText(json.encodeToString(WeatherSnapshot.serializer(), snapshot))
    }

    fun load(context: Context): WeatherSnapshot? = runCatching {
        json.decodeFromString(
            WeatherSnapshot.serializer(),
            File(context.filesDir, FILE_NAME).readText(),
        )
    }.getOrNull()
}

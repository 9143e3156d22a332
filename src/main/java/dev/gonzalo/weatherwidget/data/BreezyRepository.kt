/*
 * Reads weather and saved locations from an installed Breezy app's content provider. Each public
 * call first resolves the package, and the provider authority and permission name are built from
 * it. fetchSnapshot checks the provider's major version, lists up to 20 locations, picks one using
 * the widget setting, then queries weather for that id and maps the first row through
 * SnapshotMapper. fetchSnapshot and locations log exceptions and return null or an empty list.
 */
package dev.gonzalo.weatherwidget.data

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import org.dorlaza.datasharing.BreezyLocation

private const val TAG = "BreezyRepository"

class BreezyRepository(private val context: Context) {

    /**
     * The first package from [SUPPORTED_PACKAGES] that is installed and enabled,
     * or null if none is.
     */
    fun installedBreezyPackage(): String? =
        SUPPORTED_PACKAGES.firstOrNull { pkg ->
            runCatching { context.packageManager.getApplicationInfo(pkg, 0).enabled }.getOrDefault(false)
        }

    /**
     * With no enabled package there is no permission name to check, so this returns false.
     */
    fun hasPermission(): Boolean {
        val pkg = installedBreezyPackage() ?: return false
        return context.checkSelfPermission("$pkg.READ_PROVIDER") == PackageManager.PERMISSION_GRANTED
    }

    /** The `READ_PROVIDER` permission to request from the user, or null if no Breezy detected. */
    fun readPermission(): String? = installedBreezyPackage()?.let { "$it.READ_PROVIDER" }

    fun fetchSnapshot(): WeatherSnapshot? {
        val pkg = installedBreezyPackage() ?: return null
        val authority = "$pkg.provider.weather"
        return try {
            // A null or empty version cursor, or any major version other than 0, ends the fetch
            // with null before the location query.
            if (!isCompatible(authority)) return null
            val loc = chosenLocation(authority) ?: return null
            // Units are fixed to Celsius, millimetres and km/h, and minutely data and normals are
            // not requested; the selection limits rows to the chosen location's id.
            val cursor = context.contentResolver.query(
                Uri.parse("content://$authority/weather").buildUpon()
                    .appendQueryParameter("withHourly", "true")
                    .appendQueryParameter("withDaily", "true")
                    .appendQueryParameter("withMinutely", "false")
                    .appendQueryParameter("withAlerts", "true")
                    .appendQueryParameter("withNormals", "false")
                    .appendQueryParameter("temperatureUnit", "c")
                    .appendQueryParameter("precipitationUnit", "mm")
                    .appendQueryParameter("speedUnit", "kph")
                    .build(),
                null, "id=${loc.id}", null, null,
            )
            cursor?.use {
                // Only the first row is read; a null or empty cursor yields null.
                if (it.moveToNext()) {
                    val target = BreezyLocation.toBreezyLocation(it)
                    // This return leaves fetchSnapshot from inside use, which still closes the
                    // cursor.
                    val weather = target.weather ?: return null
                    // When the provider gives no refresh time, the current clock time becomes
                    // refreshedAt.
                    SnapshotMapper.map(
                        weather,
                        city = target.shownName(),
                        latitude = target.latitude,
                        longitude = target.longitude,
                        timezone = target.timeZone.id,
                        refreshedAt = weather.refreshTime ?: System.currentTimeMillis(),
                    )
                } else null
            }
        } catch (e: Exception) {
            Log.e(TAG, "fetchSnapshot failed", e)
            null
        }
    }

    /** The provider's major version must be 0. */
    private fun isCompatible(authority: String): Boolean {
        val c = context.contentResolver.query(
            Uri.parse("content://$authority/version"), null, null, null, null,
        )
        return c?.use {
            if (!it.moveToNext()) return false
            val major = it.getInt(it.getColumnIndexOrThrow("major"))
            if (major != 0) {
                Log.w(TAG, "Provider major version $major != 0")
            }
            major == 0
        } ?: false
    }

    fun locations(): List<LocationOption> {
        val pkg = installedBreezyPackage() ?: return emptyList()
        return try {
            // Catching Throwable rather than Exception means even errors from the provider's rows
            // give an empty list.
            rawLocations("$pkg.provider.weather").map { it.toOption() }
        } catch (e: Throwable) {
            Log.e(TAG, "locations failed", e)
            emptyList()
        }
    }

    /**
     * The same name feeds both the snapshot city and the location option, so the widget and the
     * picker show matching text.
     */
    private fun BreezyLocation.shownName(): String =
        displayName(customName, district, city, admin4, admin3, admin2, admin1, country)

    private fun BreezyLocation.toOption(): LocationOption {
        val name = shownName()
        return LocationOption(
            id = id,
            name = name,
            detail = locationDetail(name, city, admin2, admin1, country),
            isCurrentPosition = isCurrentPosition,
        )
    }

    private fun rawLocations(authority: String): List<BreezyLocation> {
        // Passes a limit of 20 to the provider, so chosenLocation can only pick from the rows it
        // returns.
        val c = context.contentResolver.query(
            Uri.parse("content://$authority/locations").buildUpon()
                .appendQueryParameter("limit", "20").build(),
            null, null, null, null,
        )
        return c?.use {
            buildList {
                while (it.moveToNext()) add(BreezyLocation.toBreezyLocation(it))
            }
        } ?: emptyList()
    }

    /** The location picked from the provider's list according to the widget settings. */
    private fun chosenLocation(authority: String): BreezyLocation? {
        val raw = rawLocations(authority)
        // Selection runs on LocationOption values, the same shape locations() returns, and the
        // chosen id is then mapped back to its BreezyLocation.
        val chosen = pickLocation(raw.map { it.toOption() }, WidgetSettings.locationId(context)) ?: return null
        return raw.firstOrNull { it.id == chosen.id }
    }

    companion object {
        /**
         * Checked in order, so the release package wins over the debug one when both are enabled.
         */
        val SUPPORTED_PACKAGES = listOf("org.dorlaza", "org.dorlaza.debug")
    }
}

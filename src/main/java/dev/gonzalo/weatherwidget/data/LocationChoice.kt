package dev.gonzalo.weatherwidget.data

/**
 * Picks the location matching the saved id; otherwise the "Current position" option, else the
 * first location. Returns null when there are no locations.
 */
internal fun pickLocation(locations: List<LocationOption>, savedId: String?): LocationOption? {
    if (locations.isEmpty()) return null
    if (savedId != null) {
        locations.firstOrNull { it.id == savedId }?.let { return it }
    }
    // An unknown or stale saved id falls through here rather than returning null, so any non-empty
    // list yields a location.
    return locations.firstOrNull { it.isCurrentPosition } ?: locations.first()
}

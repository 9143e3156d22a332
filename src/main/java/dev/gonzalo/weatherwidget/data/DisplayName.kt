package dev.gonzalo.weatherwidget.data

/**
 * The display name for a location. The user's typed name wins; otherwise the most
 * specific level present (district, city, then the admin4→admin1 fallback chain,
 * then the country).
 */
fun displayName(
    customName: String?,
    district: String?,
    city: String?,
    admin4: String? = null,
    admin3: String? = null,
    admin2: String? = null,
    admin1: String? = null,
    country: String? = null,
): String =
    listOf(customName, district, city, admin4, admin3, admin2, admin1, country)
        .firstOrNull { !it.isNullOrBlank() }
        ?.trim()
        ?: ""

/**
 * Administrative prefixes stripped from region names ("Provincia de X",
 * "Comunidad Autónoma de Y", …), each paired with its replacement.
 */
private val ADMIN_PREFIXES: List<Pair<String, String>> = listOf(
    "Provincia da " to "A ",   // Galician: da = a
    "Provincia das " to "As ", // Galician: das = as
    "Comunidad Autónoma de " to "",
    "Comunidad de " to "",
    "Principado de " to "",
    "Región de " to "",
    "Comarca de " to "",
    "Provincia de " to "",
    "Província de " to "",
)

private fun stripAdminPrefix(name: String): String {
    // The first matching prefix wins, so the longer "Provincia das " must stay listed before any
    // shorter prefix it starts with.
    val (old, new) = ADMIN_PREFIXES.firstOrNull { name.startsWith(it.first, ignoreCase = true) } ?: return name
    // Trimming after the cut means a name that is only a prefix becomes the bare replacement, e.g.
    // "A " with nothing after it.
    return new + name.substring(old.length).trim()
}

/**
 * Location detail under the name as "city, region/province, country" — built positionally
 * (city, admin2, admin1, country), with prefixes stripped (see [stripAdminPrefix]),
 * filtered against the shown name case-insensitively and deduplicated.
 */
fun locationDetail(
    shownName: String,
    city: String?,
    admin2: String? = null,
    admin1: String? = null,
    country: String? = null,
): String {
    // Nulls are dropped before the blank filter, so a missing level simply shifts later ones left.
    // Each part is compared against the shown name after stripping, so "Provincia de Lugo" is
    // dropped when "Lugo" is shown.
    val parts = listOfNotNull(city, admin2, admin1, country)
        .map { stripAdminPrefix(it.trim()) }
        .filter { it.isNotBlank() && !it.equals(shownName, ignoreCase = true) }
    // distinct() is case-sensitive and runs after stripping, so "Comunidad de Madrid" and "Madrid"
    // collapse into one part. An empty result gives "".
    return parts.distinct().joinToString(", ")
}

package dev.gonzalo.weatherwidget.render

/** One reference line over the rain chart. */
data class RefLine(
    val mm: Double,
    /** Long label, e.g. "10 mm/h". */
    val label: String,
    /** Short label, e.g. "10 mm"; defaults to [label]. */
    val shortLabel: String = label,
)

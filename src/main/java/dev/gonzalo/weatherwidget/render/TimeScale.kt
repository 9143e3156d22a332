/*
 * Cycles through three zoom levels, each with a stored key and a dp-per-hour width.
 */
package dev.gonzalo.weatherwidget.render

enum class TimeScale(val key: String, val dpPerHour: Float) {
    DETAIL("detail", 16.29f),
    NORMAL("normal", 7.33f),
    WIDE("wide", 4.74f);

    /**
     * The index wraps, so WIDE goes back to DETAIL.
     */
    fun next(): TimeScale = entries[(ordinal + 1) % entries.size]

    companion object {
        /**
         * A null or unknown key falls back to NORMAL.
         */
        fun fromKey(key: String?): TimeScale = entries.firstOrNull { it.key == key } ?: NORMAL
    }
}

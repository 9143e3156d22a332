package dev.gonzalo.weatherwidget.render

/** Página del detalle, identificada por su clave. */
enum class CardType(val key: String) {
    /**
     * Declaration order drives next(); reordering changes the cycle.
     */
    MAIN("main"),
    PRECIPITATION("precipitation"),
    UV("uv");

    /** Ciclo: main → precipitation → uv → main. */
    fun next(): CardType = entries[(ordinal + 1) % entries.size]

    /**
     * Only exact keys match; case differences fall back to MAIN.
     */
    companion object {
        /** Tipo para una clave; desconocida o null ⇒ main. */
        fun fromKey(key: String?): CardType = when (key) {
            PRECIPITATION.key -> PRECIPITATION
            UV.key -> UV
            else -> MAIN
        }
    }
}

package dev.gonzalo.weatherwidget.render

import dev.gonzalo.weatherwidget.data.AlertInfo

/** Selección de alertas vigentes dentro de una ventana y nivel máximo. */
object Alerts {
    /** Alertas cuyo rango se solapa con [startMs, endMs); sin inicio o fin, el rango queda abierto. */
    fun visible(alerts: List<AlertInfo>, startMs: Long, endMs: Long): List<AlertInfo> =
        alerts.filter { a ->
            (a.start ?: Long.MIN_VALUE) < endMs && (a.end ?: Long.MAX_VALUE) > startMs
        }

    /** Nivel de la alerta más grave en la ventana; null si no hay alertas. */
    fun levelFor(alerts: List<AlertInfo>, startMs: Long, endMs: Long): AlertLevel? =
        visible(alerts, startMs, endMs).maxOfOrNull { it.severity }?.let { sev ->
            if (sev >= 3) AlertLevel.RED else AlertLevel.YELLOW
        }
}

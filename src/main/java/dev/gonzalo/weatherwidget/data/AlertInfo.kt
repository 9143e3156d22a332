/*
 * Serializable alert with optional time range, severity and text; every field has a default, so
 * missing keys decode to null or severity 0.
 */
package dev.gonzalo.weatherwidget.data

import kotlinx.serialization.Serializable

@Serializable
data class AlertInfo(
    val start: Long? = null,
    val end: Long? = null,
    val severity: Int = 0,
    val headline: String? = null,
    val description: String? = null,
)

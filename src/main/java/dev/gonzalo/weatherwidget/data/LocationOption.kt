/*
 * Holds one selectable location, flagged when it is the current position.
 */
package dev.gonzalo.weatherwidget.data

data class LocationOption(
    val id: String,
    val name: String,
    val detail: String,
    val isCurrentPosition: Boolean,
)

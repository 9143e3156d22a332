/*
 * Gathers the drawer's data into one snapshot: metric, location options, chosen location id,
 * status and alerts, which default to empty.
 */
package dev.gonzalo.weatherwidget

import dev.gonzalo.weatherwidget.data.LocationOption
import dev.gonzalo.weatherwidget.data.Metric

data class DrawerState(
  val metric: Metric,
  val locations: List<LocationOption>,
  val chosenLocationId: String?,
  val status: DataStatus,
  val alerts: List<DrawerAlert> = emptyList(),
)

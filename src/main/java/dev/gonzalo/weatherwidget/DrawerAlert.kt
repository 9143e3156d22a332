package dev.gonzalo.weatherwidget

/** Compact alert for display. */
data class DrawerAlert(
  val severity: Int,
  val headline: String,
  val description: String?,
  /** Validity period text. */
  val vigencia: String,
)

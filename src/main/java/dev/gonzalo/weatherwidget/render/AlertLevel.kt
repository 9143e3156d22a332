/*
 * Alert tiers: Alerts.levelFor gives RED from severity 3, otherwise YELLOW.
 */
package dev.gonzalo.weatherwidget.render

enum class AlertLevel { YELLOW, RED }

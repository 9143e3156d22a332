/*
 * Pairs an optional Breezy package name with a permission-granted flag.
 */
package dev.gonzalo.weatherwidget

data class DataStatus(val breezyPackage: String?, val hasPermission: Boolean)

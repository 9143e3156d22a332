package dev.gonzalo.weatherwidget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each lambda captures nothing, so one instance per object serves every composition and stays the
 * same reference across recompositions.
 */
object ComposableSingletonsSettingsDrawer {

  // Static lambdas hoisted out of the drawer's composables.
  // Defined on the singleton object so their reference equality is stable across
  // recompositions — Compose can skip recompositions when param referents are === same.
  // Each lambda has no closure over arguments, so the singleton works as the cache key.
  internal val concederAcceso: @Composable RowScope.() -> Unit =
      { Text("Conceder acceso") }

  internal val temperaturaReal: @Composable () -> Unit =
      { Text("Temperatura real") }

  internal val sensacionTermica: @Composable () -> Unit =
      { Text("Sensación térmica") }

  internal val abrirLaGuia: @Composable RowScope.() -> Unit =
      { Text("Abrir la guía") }

  internal val hecho: @Composable RowScope.() -> Unit =
      { Text("Hecho") }

  /**
   * Both icons pass null as content description, so accessibility services skip them; the text
   * lambda shown beside each icon carries the meaning.
   */
  internal val myLocationIcon: @Composable () -> Unit =
      { Icon(Icons.Outlined.MyLocation, null, Modifier.size(18.dp)) }

  internal val automatica: @Composable () -> Unit =
      { Text("Automática") }

  internal val pushPinIcon: @Composable () -> Unit =
      { Icon(Icons.Outlined.PushPin, null, Modifier.size(18.dp)) }

  internal val fijada: @Composable () -> Unit =
      { Text("Fijada") }

  internal val anadirUbicacion: @Composable RowScope.() -> Unit =
      { Text("Añadir una ubicación en Breezy") }
}

/*
 * Builds the settings bottom sheet for the widget as one Compose screen. The screen reads
 * everything from a DrawerState and sends every user choice back through callbacks: metric,
 * location id, permission, opening Breezy or the guide, and closing. Inside the screen it keeps
 * only two pieces of state: which accordion section is open, and whether the location section is
 * in fixed mode. A full-screen transparent column closes the sheet when tapped, while the sheet
 * itself absorbs taps. Alerta, Seccion and Nota are the building blocks, and barraDeScroll draws a
 * thumb over the scrollable list of fixed locations.
 */
package dev.gonzalo.weatherwidget

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Thermostat
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.gonzalo.weatherwidget.data.Metric
import dev.gonzalo.weatherwidget.render.Palette

/**
 * Height of the location body in both Automática and Fijada modes, so switching modes does not
 * resize the sheet; a longer list of fixed locations scrolls inside this height.
 */
private val LOCATION_BODY_HEIGHT = 140.dp

/**
 * Thickness of the scrollbar thumb, which also sets its corner radius and minimum length; the
 * location list reserves this width plus 4dp at its end.
 */
private val SCROLLBAR_WIDTH = 4.dp
/**
 * Colors are ARGB literals; PANEL also serves as the divider color between sections inside the
 * card.
 */
private val PANEL = Color(0xFF1B1B1D)
private val CARD = Color(0xFF232326)
private val TEXT_DIM = Color(0xFF9DA3A8)
/**
 * The thumb color has partial alpha, so rows under it stay visible.
 */
private val SCROLLBAR_COLOR = Color(0x66FFFFFF)

/** Dibuja la barra de scroll con trazo fijo, sin estorbar las filas. */
private fun Modifier.barraDeScroll(state: ScrollState): Modifier = drawWithContent {
    // Content is drawn first so the thumb lands on top of the rows.
    drawContent()
    val rango = state.maxValue
    // A range of 0 means everything fits and there is nothing to scroll; Int.MAX_VALUE is what
    // ScrollState reports before the content has been measured, so no thumb is drawn in either
    // case.
    if (rango <= 0 || rango == Int.MAX_VALUE) return@drawWithContent
    val grosor = SCROLLBAR_WIDTH.toPx()
    val alturaTotal = size.height
    // Thumb length is the viewport's share of viewport plus scroll range. For example, a 400px
    // viewport with 600px of range gives 400*400/1000 = 160px; it never shrinks below four
    // thicknesses, so it stays easy to see.
    val alturaPulgar = (alturaTotal * alturaTotal / (rango + alturaTotal)).coerceAtLeast(4 * grosor)
    // The scrolled fraction maps onto the free track. For example, with value 300 of 600 and the
    // numbers above, the offset is 0.5 * (400 - 160) = 120px from the top.
    val desplazamiento = state.value.toFloat() / rango * (alturaTotal - alturaPulgar)
    // The thumb sits flush with the right edge of the drawn area.
    drawRoundRect(
        color = SCROLLBAR_COLOR,
        topLeft = Offset(size.width - grosor, desplazamiento),
        size = Size(grosor, alturaPulgar),
        cornerRadius = CornerRadius(grosor / 2),
    )
}

/**
 * Panel de configuración que sube desde abajo; tocar fuera de él lo cierra.
 */
@Composable
fun SettingsDrawer(
    state: DrawerState,
    onMetric: (Metric) -> Unit,
    onLocation: (String?) -> Unit,
    onGrantPermission: () -> Unit,
    onOpenBreezy: () -> Unit,
    onOpenGuide: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // No indication is set, so tapping the empty area above the sheet closes it without a ripple.
    val interaccion = remember { MutableInteractionSource() }
    // Arrangement.Bottom pushes the Surface to the bottom; the rest of this full-size column is
    // the tap-to-close area.
    Column(
        modifier = modifier
            .fillMaxSize()
            .clickable(
                interactionSource = interaccion,
                indication = null,
                onClick = onClose
            ),
        verticalArrangement = Arrangement.Bottom,
    ) {
        Surface(
            // Solo las esquinas de arriba van redondeadas.
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    // El panel no cierra al tocarlo por dentro, pero así el toque
                    // tampoco baja a la capa que está debajo y lo cierra.
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {}
                ),
            shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
            color = PANEL,
        ) {
            Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 24.dp)) {
                Text(
                    "Configuración del widget",
                    color = Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 20.dp),
                )

                // A lo sumo una sección se despliega a la vez; la de Ubicación empieza
                // abierta. El aviso de permiso va afuera del acordeón.
                var expandida by remember { mutableStateOf<String?>("Ubicación") }

                // The permission card sits outside the shared card and appears only while
                // permission is missing. A null breezyPackage switches the message to "not
                // installed" and hides the button.
                if (!state.status.hasPermission) {
                    Card(colors = CardDefaults.cardColors(containerColor = CARD), modifier = Modifier.padding(bottom = 12.dp)) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Text(
                                if (state.status.breezyPackage == null)
                                    "Breezy Weather no está instalada."
                                else "Falta el permiso para leer los datos de Breezy.",
                                color = Color.White,
                                fontSize = 14.sp
                            )
                            if (state.status.breezyPackage != null) {
                                Button(onClick = onGrantPermission, modifier = Modifier.padding(top = 10.dp)) {
                                    Text("Dar permiso")
                                }
                            }
                        }
                    }
                }

                // Una sola tarjeta para la alerta y las tres secciones.
                Card(colors = CardDefaults.cardColors(containerColor = CARD)) {
                    // The alert row exists only when there are alerts; this also keeps Alerta's
                    // maxBy from running on an empty list, which would throw.
                    if (state.alerts.isNotEmpty()) {
                        // Each toggle follows the same rule: tapping the open section sets the key
                        // to null and closes everything, while tapping another section replaces
                        // the key, so at most one section is open.
                        Alerta(
                            alerts = state.alerts,
                            expanded = expandida == "Alerta",
                            onToggle = { expandida = if (expandida == "Alerta") null else "Alerta" },
                        )
                        HorizontalDivider(color = PANEL)
                    }

                    // Sections are matched by plain string keys; a key must be spelled the same in
                    // the expanded check and in the onClick lambda, or the section never opens.
                    Seccion(
                        icon = Icons.Outlined.LocationOn,
                        title = "Ubicación",
                        subtitle = resumenUbicacion(state),
                        expanded = expandida == "Ubicación",
                        onClick = { expandida = if (expandida == "Ubicación") null else "Ubicación" },
                    ) {
                        Ubicacion(
                            state = state,
                            onLocation = onLocation,
                            onOpenBreezy = onOpenBreezy,
                        )
                    }

                    HorizontalDivider(color = PANEL)

                    // Any metric other than FEELS_LIKE gets the plain "°C" summary.
                    Seccion(
                        icon = Icons.Outlined.Thermostat,
                        title = "Temperatura",
                        subtitle = if (state.metric == Metric.FEELS_LIKE) "°C, sensación térmica" else "°C",
                        expanded = expandida == "Temperatura",
                        onClick = { expandida = if (expandida == "Temperatura") null else "Temperatura" },
                    ) {
                        // Selection comes from state.metric, not from local state, so the
                        // highlighted segment changes only after the caller applies onMetric and
                        // passes a new state.
                        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                            SegmentedButton(
                                selected = state.metric == Metric.TEMPERATURE,
                                onClick = { onMetric(Metric.TEMPERATURE) },
                                shape = SegmentedButtonDefaults.itemShape(0, 2),
                            ) { Text("Temperatura", fontSize = 12.sp, maxLines = 1) }
                            SegmentedButton(
                                selected = state.metric == Metric.FEELS_LIKE,
                                onClick = { onMetric(Metric.FEELS_LIKE) },
                                shape = SegmentedButtonDefaults.itemShape(1, 2),
                            ) {
                                // softWrap false keeps the longer label on one line inside its
                                // half-width segment.
                                Text(
                                    "Sensación térmica",
                                    fontSize = 12.sp,
                                    maxLines = 1,
                                    softWrap = false
                                )
                            }
                        }
                    }

                    HorizontalDivider(color = PANEL)

                    // This section's key is "Guía" rather than its full title, so any other code
                    // that opens it must use that exact key.
                    Seccion(
                        icon = Icons.Outlined.MenuBook,
                        title = "Guía de configuración",
                        subtitle = "dejar Breezy fino para tu ubicación",
                        expanded = expandida == "Guía",
                        onClick = { expandida = if (expandida == "Guía") null else "Guía" },
                    ) {
                        Text(
                            "Qué fuentes elegir en Breezy para que la previsión sea la mejor posible donde tú estés.",
                            color = TEXT_DIM,
                            fontSize = 13.sp,
                        )
                        TextButton(onClick = onOpenGuide, modifier = Modifier.padding(top = 4.dp)) {
                            Text("Abrir la guía")
                        }
                    }
                }

                // "Listo" closes through the same onClose as tapping outside the sheet; nothing
                // else is committed here.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
                    horizontalArrangement = Arrangement.End,
                ) {
                    Button(onClick = onClose) { Text("Listo") }
                }
            }
        }
    }
}

/**
 * Resumen de una línea para el encabezado de la sección, que se ve cerrada.
 * Si la elegida no está en la lista, se resume como automática.
 */
private fun resumenUbicacion(state: DrawerState): String {
    // The match is computed before the empty-list check, but on an empty list it is simply null
    // and unused. For example, a chosen id "x" that is not in the list falls through to
    // "automática".
    val elegida = state.locations.firstOrNull { it.id == state.chosenLocationId }
    return when {
        state.locations.isEmpty() -> "sin ubicaciones en Breezy"
        elegida != null -> elegida.name
        else -> "automática"
    }
}

/**
 * Renders the location section: a two-way mode switch, a fixed-height body for the current mode,
 * and a link out to Breezy.
 */
@Composable
private fun Ubicacion(
    state: DrawerState,
    onLocation: (String?) -> Unit,
    onOpenBreezy: () -> Unit,
) {
    // La lista de fijadas deja afuera la del GPS de Breezy, que es la de "Automática".
    val fijas = state.locations.filter { !it.isCurrentPosition }
    // The local mode is re-derived from the state whenever chosenLocationId changes. Between
    // changes it can differ from the state: tapping Fijada with no fixed locations sets it to true
    // without calling onLocation.
    var fijada by remember(state.chosenLocationId) { mutableStateOf(state.chosenLocationId != null) }

    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
        // Automática clears the choice by sending null; once the caller stores that, the key
        // changes and fijada recomputes to false.
        SegmentedButton(
            selected = !fijada,
            onClick = {
                fijada = false
                onLocation(null)
            },
            shape = SegmentedButtonDefaults.itemShape(0, 2),
            icon = {
                Icon(
                    Icons.Outlined.MyLocation,
                    null,
                    modifier = Modifier.size(16.dp)
                )
            },
        ) { Text("Automática") }
        // With an existing choice, tapping Fijada re-sends that same id; otherwise it sends the
        // first fixed location, or nothing when there are none.
        SegmentedButton(
            selected = fijada,
            onClick = {
                fijada = true
                // Al pasar a fijada se elige ya una ubicación válida, si hay alguna.
                val id = state.chosenLocationId ?: fijas.firstOrNull()?.id
                if (id != null) onLocation(id)
            },
            shape = SegmentedButtonDefaults.itemShape(1, 2),
            icon = {
                Icon(
                    Icons.Outlined.Place,
                    null,
                    modifier = Modifier.size(16.dp)
                )
            },
        ) { Text("Fijada") }
    }

    // Alto fijo para el cuerpo, sea cual sea el modo.
    Spacer(Modifier.height(12.dp))
    Column(
        modifier = Modifier.fillMaxWidth().height(LOCATION_BODY_HEIGHT),
        verticalArrangement = Arrangement.Top,
    ) {
        // Automatic mode shows one location: the current-position entry, else the first entry,
        // else a message.
        if (!fijada) {
            // La ubicación del GPS de Breezy o, si no hay, la primera de la lista.
            val automatica = state.locations.firstOrNull { it.isCurrentPosition }
                ?: state.locations.firstOrNull()
            if (automatica == null) {
                Text("Breezy no tiene ninguna ubicación", color = TEXT_DIM, fontSize = 13.sp)
            } else {
                // Unlike the fixed list, the detail line is shown here even when blank.
                Text(automatica.name, color = Color.White, fontSize = 16.sp)
                Text(automatica.detail, color = TEXT_DIM, fontSize = 13.sp)
                // The note is shown only when a location exists.
                Nota("Sigue a la ubicación por GPS de Breezy.")
            }
        } else if (fijas.isEmpty()) {
            // This branch is also reached right after tapping Fijada with no fixed locations,
            // because the local mode stays true.
            Text("No hay ubicaciones fijadas en Breezy.", color = TEXT_DIM, fontSize = 13.sp)
        } else {
            // Tocar una fila o su radio la fija. La lista se desplaza dentro del alto
            // fijo, con margen a la derecha para que la barra no tape las filas.
            val scroll = rememberScrollState()
            // Order matters. barraDeScroll wraps verticalScroll, so it measures and draws over the
            // viewport, not the full content. The end padding comes after verticalScroll, so it
            // applies inside the scrolling content and keeps rows clear of the thumb.
            Column(
                modifier = Modifier.barraDeScroll(scroll).verticalScroll(scroll)
                    .padding(end = SCROLLBAR_WIDTH + 4.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                // Both the row and its radio send the same id; neither changes any selection
                // locally.
                fijas.forEach { option ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onLocation(option.id) }
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The radio reflects state.chosenLocationId, so if the chosen id is not
                        // among the fixed locations, no radio is selected.
                        RadioButton(
                            selected = option.id == state.chosenLocationId,
                            onClick = { onLocation(option.id) },
                        )
                        Spacer(Modifier.width(4.dp))
                        Column {
                            Text(option.name, color = Color.White, fontSize = 16.sp)
                            // Blank details are skipped, so rows without one are a single line.
                            if (option.detail.isNotBlank()) {
                                Text(option.detail, color = TEXT_DIM, fontSize = 13.sp)
                            }
                        }
                    }
                }
            }
        }
    }

    // The link appears in both modes and below the fixed-height body, so its position does not
    // move.
    TextButton(onClick = onOpenBreezy, modifier = Modifier.padding(top = 4.dp)) {
        Text("Abrir Breezy para gestionarlas")
    }
}

/**
 * Cerrada muestra la alerta más grave y cuántas más hay; abierta, todas con su
 * vigencia y descripción.
 */
@Composable
private fun Alerta(
    alerts: List<DrawerAlert>,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    // The alert list must not be empty, or maxBy throws. When severities tie, maxBy keeps the
    // first alert with the highest value.
    val principal = alerts.maxBy { it.severity }
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onToggle)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The header icon takes its color from the most severe alert only.
            Icon(
                Icons.Outlined.Warning,
                null,
                tint = colorDeSeveridad(principal.severity),
                modifier = Modifier.size(22.dp)
            )
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text("Alerta", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                if (!expanded) {
                    // For example, with three alerts the collapsed line reads the main headline
                    // followed by " y 2 más"; with one alert there is no suffix.
                    val mas = if (alerts.size > 1) " y ${alerts.size - 1} más" else ""
                    Text("${principal.headline}$mas", color = TEXT_DIM, fontSize = 14.sp)
                }
            }
            Icon(
                if (expanded) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                null,
                tint = TEXT_DIM
            )
        }

        // When expanded, alerts are listed in the order given, not sorted by severity, and each
        // gets its own colored dot.
        AnimatedVisibility(visible = expanded) {
            Column(modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp)) {
                alerts.forEachIndexed { i, aviso ->
                    if (i > 0) Spacer(Modifier.height(12.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Outlined.Circle,
                            null,
                            tint = colorDeSeveridad(aviso.severity),
                            modifier = Modifier.size(10.dp)
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(aviso.headline, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    }
                    Text(aviso.vigencia, color = TEXT_DIM, fontSize = 13.sp, modifier = Modifier.padding(top = 2.dp))
                    // A missing or blank description is skipped, leaving just the headline and
                    // validity line.
                    if (!aviso.description.isNullOrBlank()) {
                        Text(aviso.description, color = TEXT_DIM, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
                    }
                }
            }
        }
    }
}

/** Rojo para severidad 3 o más, amarillo para el resto. */
private fun colorDeSeveridad(severity: Int): Color =
    if (severity >= 3) Color(Palette.SEVERITY_RED) else Color(Palette.SEVERITY_YELLOW)

/**
 * Una sección del acordeón: su fila de encabezado y el contenido cuando se abre.
 */
@Composable
private fun Seccion(
    icon: ImageVector,
    title: String,
    subtitle: String,
    expanded: Boolean,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The caller owns the open/closed state; this composable only reports taps on the header
    // through onClick.
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, null, tint = Color.White, modifier = Modifier.size(22.dp))
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                // The summary shows only while closed and non-blank, so an open section shows its
                // content instead of the summary.
                if (!expanded && subtitle.isNotBlank()) {
                    Text(subtitle, color = TEXT_DIM, fontSize = 14.sp)
                }
            }
            Icon(
                if (expanded) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                null,
                tint = TEXT_DIM
            )
        }
        // The body animates in and out; while hidden, its content is not composed.
        AnimatedVisibility(visible = expanded) {
            Column(
                modifier = Modifier.padding(
                    start = 16.dp,
                    end = 16.dp,
                    bottom = 16.dp
                )
            ) {
                content()
            }
        }
    }
}

/** Aclaración chica con un ícono de información. */
@Composable
private fun Nota(text: String) {
    // Top alignment plus the icon's 2dp top padding keeps the icon beside the first line when the
    // text wraps.
    Row(modifier = Modifier.padding(top = 10.dp), verticalAlignment = Alignment.Top) {
        Icon(
            Icons.Outlined.Info,
            null,
            tint = TEXT_DIM,
            modifier = Modifier.size(16.dp).padding(top = 2.dp)
        )
        Spacer(Modifier.width(8.dp))
        Text(text, color = TEXT_DIM, fontSize = 12.sp)
    }
}

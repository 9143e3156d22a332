package dev.gonzalo.weatherwidget.widget

import android.graphics.Bitmap
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalGlanceId
import androidx.glance.LocalSize
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.unit.ColorProvider
import dev.gonzalo.weatherwidget.MainActivity
import dev.gonzalo.weatherwidget.R
import dev.gonzalo.weatherwidget.data.Metric
import dev.gonzalo.weatherwidget.data.SnapshotStore
import dev.gonzalo.weatherwidget.data.WeatherSnapshot
import dev.gonzalo.weatherwidget.data.WidgetSettings
import dev.gonzalo.weatherwidget.render.CardRenderer
import dev.gonzalo.weatherwidget.render.CardType
import dev.gonzalo.weatherwidget.render.MeteogramData
import dev.gonzalo.weatherwidget.render.Palette
import dev.gonzalo.weatherwidget.render.Panels
import dev.gonzalo.weatherwidget.render.TimeScale
import dev.gonzalo.weatherwidget.render.detailFor
import dev.gonzalo.weatherwidget.render.spanHoursFor

// Colores fijos del texto y del fondo de la tarjeta.
internal val TEXT_MAIN = ColorProvider(Color.White)
internal val TEXT_DIM = ColorProvider(Color(0xFFAEB6BD))
private val CARD_BG = Color(Palette.CARD_BG)

// Cuerpo del widget.
@Composable
internal fun WidgetContent() {
    val ctx = LocalContext.current
    val glanceId = LocalGlanceId.current
    // This runs on every composition, so a newly saved snapshot shows on the next repaint. A null
    // result means none has been saved yet.
    val snap = SnapshotStore.load(ctx)
    val prefs = currentState<Preferences>()
    // TAMAÑO: el de la celda que da WeatherWidget.cellSize; si no lo hay,
    // el LocalSize de Glance.
    val cellSize = WeatherWidget.cellSize(ctx, glanceId) ?: LocalSize.current
    Log.i(WeatherWidget.SIZE_TAG, "pintando $cellSize")

    // Both values are read from this instance's Glance state, so each placed widget keeps its own
    // mode and card.
    val scale = WidgetState.scaleOf(prefs) // modo de TIEMPO, propio de esta celda
    val card = WidgetState.cardOf(prefs)   // tarjeta izquierda, propia de esta celda

    // Without a snapshot there is no data to draw, so a plain card replaces the bitmap and no tap
    // zones are laid out.
    if (snap == null) {
        Column(
            modifier = GlanceModifier.fillMaxSize()
                .background(CARD_BG)
                .cornerRadius(24.dp)
                .padding(12.dp),
            content = ComposableSingletonsWeatherWidget.emptyState,
        )
        return
    }

    val density = ctx.resources.displayMetrics.density
    val metric = WidgetSettings.metric(ctx)
    // Taken once and passed to the card choice and to the panels, so both work from the same
    // instant.
    val now = System.currentTimeMillis()

    // Tamaño de pintado EN PX de la celda: el bitmap cubre exactamente la celda.
    val widthPx = (cellSize.width.value * density).toInt().coerceAtLeast(1)
    // Each side is floored at 1 px, so a zero-sized cell never asks the renderer for an empty
    // side. For example, 250 × 110 dp at density 2.0 gives 500 × 220 px.
    val heightPx = (cellSize.height.value * density).toInt().coerceAtLeast(1)

    // Jakarta Sans cargada del recurso: los canvas no heredan los @font/jakarta
    // de los XML. Si el recurso falla, queda null.
    val typeface = runCatching { ctx.resources.getFont(R.font.jakarta) }.getOrNull()

    // The typeface may be null here and is passed on as it is.
    val renderer = CardRenderer(density, typeface)
    // La TARJETA que se pinta: la elegida si aporta datos; si viene vacía se pinta
    // la siguiente, para no dejar la columna en blanco. La preferencia guardada NO
    // cambia por esto.
    val (shownCard, meteogram) = shownCard(
        snap, card, scale, metric, now, renderer, widthPx, heightPx, density,
    )
    // Built for shownCard rather than the stored card, so the panel text matches the column
    // actually drawn.
    val panels = Panels.build(shownCard, snap, now, metric)
    // Computed from the panels of the card actually shown, so the tap zone below lines up with the
    // drawn panel.
    val panelWidth = renderer.panelWidthPx(heightPx.toFloat(), panels)

    // detailFor takes the cell size in dp, so the detail level does not change with screen
    // density.
    val bitmap: Bitmap = renderer.render(
        meteogram, panels, detailFor(cellSize.width.value, cellSize.height.value),
        widthPx, heightPx,
    )

    // The tap Row comes after the Image in this Box, so it is laid over the bitmap. The panel zone
    // width converts px back to dp, so 240 px at density 2.0 gives 120 dp.
    Box(modifier = GlanceModifier.fillMaxSize()) {
        // FillBounds stretches the bitmap over the cell; since it was rendered at the cell's own
        // px size, it is not distorted.
        Image(
            provider = ImageProvider(bitmap),
            contentDescription = "Meteograma de ${snap.city}",
            modifier = GlanceModifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
        )
        // Zonas de toque sobre el canvas.
        Row(modifier = GlanceModifier.fillMaxSize()) {
            // Zona PANEL: mismo ancho que el panel izquierdo del canvas; el tap
            // abre la app.
            Box(
                modifier = GlanceModifier.width((panelWidth / density).dp)
                    .fillMaxHeight()
                    .clickable(actionStartActivity<MainActivity>()),
            ) { Spacer(GlanceModifier.fillMaxSize()) }
            // Zona TARJETA (la mitad de lo que quede tras el panel): el tap pasa a
            // la tarjeta siguiente (ver CycleCardAction).
            Box(
                modifier = GlanceModifier.defaultWeight()
                    .fillMaxHeight()
                    .clickable(actionRunCallback<CycleCardAction>()),
            ) { Spacer(GlanceModifier.fillMaxSize()) }
            // Zona TIEMPO (la otra mitad): el tap pasa a la escala de tiempo siguiente.
            Box(
                modifier = GlanceModifier.defaultWeight()
                    .fillMaxHeight()
                    .clickable(actionRunCallback<CycleTimeScaleAction>()),
            ) { Spacer(GlanceModifier.fillMaxSize()) }
        }
    }
}

/**
 * Builds one card's meteogram over the span that its own plot width allows.
 */
private fun shownCardDataFor(
    snap: WeatherSnapshot,
    now: Long,
    metric: Metric,
    renderer: CardRenderer,
    widthPx: Int,
    heightPx: Int,
    density: Float,
    scale: TimeScale,
    card: CardType,
): MeteogramData {
    // La franja temporal debe coincidir con el ancho de columna REAL de ESTA tarjeta.
    val plotWidthPx = renderer.plotWidthPx(widthPx.toFloat(), heightPx.toFloat(), Panels.build(card, snap, now, metric))
    // Hours come from the plot width back in dp, so a wider column shows a longer span for the
    // same time scale.
    val hours = spanHoursFor(plotWidthPx / density, scale)
    // The card is passed through, so hasContent reflects that card's series; a dry PRECIPITATION
    // card reports no content.
    return MeteogramData.build(snap, hours, metric, now, card)
}

/**
 * Returns the card that is drawn together with its data. The stored card is returned unchanged
 * when it has content.
 */
internal fun shownCard(
    snap: WeatherSnapshot,
    stored: CardType,
    scale: TimeScale,
    metric: Metric,
    now: Long,
    renderer: CardRenderer,
    widthPx: Int,
    heightPx: Int,
    density: Float,
): Pair<CardType, MeteogramData> {
    // The span is recomputed per card because each card's panels change the plot width.
    val storedData = shownCardDataFor(snap, now, metric, renderer, widthPx, heightPx, density, scale, stored)
    // When the stored card has content, the next card is never built.
    if (storedData.hasContent) return stored to storedData
    // Only one step is tried: if the next card is also empty, it is drawn empty rather than
    // cycling further.
    val cardShown = stored.next()
    return cardShown to shownCardDataFor(
        snap, now, metric, renderer, widthPx, heightPx, density, scale, cardShown,
    )
}

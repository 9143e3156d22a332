/*
 * Robolectric tests of the home-screen widget through the Phone helper. A snapshot is saved with
 * SnapshotStore and a widget is placed at a size in dp; then the painted bitmap's pixel colours,
 * the accessibility descriptions, the Glance state and the WorkManager work are checked. Taps
 * target numbered zones: 0 opens the drawer, 1 cycles the card and 2 cycles the time scale, and
 * after each one the test waits for the bitmap to change. sizeOf and shownCard are also called
 * directly, without a host.
 */
package dev.gonzalo.weatherwidget.widget

import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.os.Bundle
import android.util.SizeF
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.Preferences
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.work.WorkManager
import dev.gonzalo.weatherwidget.HOUR_MS
import dev.gonzalo.weatherwidget.MainActivity
import dev.gonzalo.weatherwidget.data.AlertInfo
import dev.gonzalo.weatherwidget.data.Metric
import dev.gonzalo.weatherwidget.data.SnapshotStore
import dev.gonzalo.weatherwidget.data.WeatherSnapshot
import dev.gonzalo.weatherwidget.data.WidgetSettings
import dev.gonzalo.weatherwidget.hour
import dev.gonzalo.weatherwidget.render.CardRenderer
import dev.gonzalo.weatherwidget.render.CardType
import dev.gonzalo.weatherwidget.render.Palette
import dev.gonzalo.weatherwidget.render.Precip
import dev.gonzalo.weatherwidget.render.TimeScale
import dev.gonzalo.weatherwidget.render.Uv
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import phone.Phone

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val phone = Phone(app)
    private val now = System.currentTimeMillis()
    /**
     * Rounds down to a multiple of HOUR_MS since the epoch, so the snapshot's hours fall on whole
     * hours.
     */
    private val hourStart = now - now % HOUR_MS

    @Before
    fun startApp() = phone.startApp()

    /** 20 °C (feels 5 °C) and UV 9 now, rain in 2 h, snow in 3 h, a storm in 4 h, a red alert. */
    private fun snapshot(wet: Boolean = true) = WeatherSnapshot(
        city = "Lugo", latitude = 43.0, longitude = -7.5, timezone = "Europe/Madrid", refreshedAt = now,
        hours = (-3 until 48).map { i ->
            hour(hourStart + i * HOUR_MS, tempC = 20.0 - i / 4.0, feelsLikeC = 5.0,
                precipMm = if (wet && i in 2..3) 2.0 else 0.0, snowMm = if (wet && i == 3) 2.0 else 0.0,
                weatherCode = if (i == 4) "thunderstorm" else "cloudy", windKph = 30.0, cloudPercent = 50.0,
                uv = if (i in -1..5) 9.0 else 0.0)
        },
        days = emptyList(),
        alerts = listOf(AlertInfo(hourStart - HOUR_MS, hourStart + 6 * HOUR_MS, 3, "Aviso rojo")),
    )

    /**
     * Saves the snapshot unless it is null, then waits until the widget shows either a bitmap or
     * text; the no-data layout has text and no bitmap.
     */
    private fun place(snap: WeatherSnapshot? = snapshot(), width: Int = 250, height: Int = 110): Int {
        snap?.let { SnapshotStore.save(app, it) }
        val id = phone.placeWidget(width, height)
        assertTrue(phone.runUntil { phone.widgetBitmap(id) != null || phone.widgetTexts(id).isNotEmpty() })
        return id
    }

    /**
     * Reads the Glance preferences held for this widget id, where the card and time scale are
     * stored.
     */
    private fun state(id: Int): Preferences = runBlocking {
        getAppWidgetState(app, PreferencesGlanceStateDefinition, GlanceAppWidgetManager(app).getGlanceIdBy(id))
    }

    /** Pixels of exactly [color] in the columns [from] until [to]. */
    private fun Bitmap.count(color: Int, from: Int = 0, to: Int = width): Int =
        (from until to).sumOf { x -> (0 until height).count { y -> getPixel(x, y) == color } }

    /** Taps [zone] and waits for the repaint. */
    private fun tapAndRepaint(id: Int, zone: Int): Bitmap {
        // Taken before the tap, so the wait below can detect the repaint by comparing bitmaps.
        val before = phone.widgetBitmap(id)!!
        phone.tap(id, zone)
        assertTrue(phone.runUntil { phone.widgetBitmap(id).let { it != null && !it.sameAs(before) } })
        return phone.widgetBitmap(id)!!
    }

    @Test
    fun placedWidgetDrawsTheMeteogramAtItsCellSizeWithTheChosenMetric() {
        WidgetSettings.setMetric(app, Metric.FEELS_LIKE)
        val id = place()
        val bmp = phone.widgetBitmap(id)!!
        // Placed 250 by 110, so the bitmap is 250 by 102.
        assertEquals(250 to 102, bmp.width to bmp.height) // the host takes 8 dp of the height
        // 102 × 0.885 is 90.27, so columns 0 to 89 are the left panel.
        val panel = (bmp.height * 0.885f).toInt()
        // 250 - 102 / 4 = 225, so columns 225 to 249 hold the area to the right of the chart,
        // where the alert triangle is drawn.
        val city = bmp.width - bmp.height / 4
        assertTrue(bmp.count(0xFF212121.toInt(), 0, panel) > 1000) // panel background
        // The panel uses the feels-like colour and never the temperature colour, because
        // FEELS_LIKE was saved before placing.
        assertTrue(bmp.count(Palette.heatColor(5.0), 0, panel) > 20) // big value, feels-like colour
        assertEquals(0, bmp.count(Palette.heatColor(20.0), 0, panel))
        assertTrue(bmp.count(0xFF1B5CFF.toInt(), panel, city) > 10) // rain bar
        assertTrue(bmp.count(0xFFFFFFFF.toInt(), panel, city) > 10) // snow bar
        assertTrue(bmp.count(0xFFFFD84D.toInt(), panel, city) > 10) // storm bar
        assertTrue(bmp.count(0xFFE53210.toInt(), city, bmp.width) > 5) // red alert triangle
        assertEquals(listOf("Meteograma de Lugo"), phone.widgetDescriptions(id))
    }

    @Test
    fun widgetWithoutDataAsksToOpenTheApp() {
        val id = place(snap = null)
        // With no stored snapshot, the widget shows two lines of text and no bitmap.
        assertEquals(listOf("Sin datos todavía", "Abre la app y pulsa Refrescar"), phone.widgetTexts(id))
        assertNull(phone.widgetBitmap(id))
    }

    @Test
    fun cardZoneCyclesCardsWithTheirOwnPanels() {
        val id = place()
        // The same 90-column panel width as in the first test, for the default 250 by 110
        // placement.
        val panel = 90
        // Each card tap saves the next card in the widget's state and repaints the panel in that
        // card's colour.
        var bmp = tapAndRepaint(id, 1)
        assertEquals(CardType.PRECIPITATION, WidgetState.cardOf(state(id)))
        assertTrue(bmp.count(Precip.color(2.0), 0, panel) > 20)
        bmp = tapAndRepaint(id, 1)
        assertEquals(CardType.UV, WidgetState.cardOf(state(id)))
        assertTrue(bmp.count(Uv.color(9.0), 0, panel) > 20)
        bmp = tapAndRepaint(id, 1)
        assertEquals(CardType.MAIN, WidgetState.cardOf(state(id)))
        assertTrue(bmp.count(Palette.heatColor(20.0), 0, panel) > 20)
    }

    @Test
    fun cardZoneSkipsADryPrecipitationCard() {
        // With no rain, tapping from MAIN skips the empty precipitation card and lands on UV.
        val id = place(snapshot(wet = false))
        tapAndRepaint(id, 1)
        assertEquals(CardType.UV, WidgetState.cardOf(state(id)))
    }

    @Test
    fun timeZoneCyclesTheTimeScale() {
        val id = place()
        // Starts on NORMAL; each tap on zone 2 steps through WIDE, DETAIL and back to NORMAL.
        assertEquals(TimeScale.NORMAL, WidgetState.scaleOf(state(id)))
        for (scale in listOf(TimeScale.WIDE, TimeScale.DETAIL, TimeScale.NORMAL)) {
            tapAndRepaint(id, 2)
            assertEquals(scale, WidgetState.scaleOf(state(id)))
        }
    }

    @Test
    fun panelZoneOpensTheSettingsDrawer() {
        val id = place()
        phone.tap(id, 0)
        // Gives the tap's launch time to happen before the started activity is read.
        phone.runFor(200)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun resizeRepaintsAtTheNewSize() {
        val id = place()
        phone.resize(id, 180, 60)
        assertTrue(phone.runUntil { phone.widgetBitmap(id)?.width == 180 })
        // 60 dp tall minus the host's 8 dp gives 52.
        assertEquals(52, phone.widgetBitmap(id)!!.height)
        // After the resize, the stored layout key reads 1.
        assertEquals(1L, state(id)[WidgetState.KEY_LAYOUT])
    }

    @Test
    fun firstWidgetSchedulesThePeriodicAndAnImmediateRefresh() {
        place(snap = null)
        val work = WorkManager.getInstance(app)
        // Placing the first widget, even without data, schedules the periodic work every 30
        // minutes and one immediate run.
        val periodic = work.getWorkInfosForUniqueWork("weather-refresh").get().single()
        assertEquals(TimeUnit.MINUTES.toMillis(30), periodic.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(1, work.getWorkInfosForUniqueWork("weather-refresh-now").get().size)
    }

    /**
     * Builds the options bundle a launcher sends with a widget: a list of sizes plus min and max
     * bounds, all zero unless given.
     */
    private fun options(vararg sizes: SizeF, minW: Int = 0, maxW: Int = 0, minH: Int = 0, maxH: Int = 0) = Bundle().apply {
        putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, arrayListOf(*sizes))
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minW)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, maxW)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minH)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxH)
    }

    @Test
    fun sizeOfPicksTheTallestOrWidestSizeElseTheBoundsAndTrimsTheHeight() {
        val sizes = options(SizeF(200f, 100f), SizeF(300f, 80f), SizeF(0f, 500f))
        // Portrait takes the tallest size with a width, so 0 by 500 is passed over and 200 by 100
        // loses 8 dp to become 200 by 92. Landscape takes the widest, 300 by 80, which becomes 300
        // by 72.
        assertEquals(DpSize(200.dp, 92.dp), WeatherWidget.sizeOf(app, sizes, portrait = true))
        assertEquals(DpSize(300.dp, 72.dp), WeatherWidget.sizeOf(app, sizes, portrait = false))
        val bounds = options(minW = 150, maxW = 320, minH = 12, maxH = 200)
        // With no sizes list, portrait uses min width and max height, 150 by 200 - 8 = 192.
        assertEquals(DpSize(150.dp, 192.dp), WeatherWidget.sizeOf(app, bounds, portrait = true))
        // Landscape uses max width and min height. 12 - 8 would be 4, below half of 12, so the
        // height stays at 6.
        assertEquals(DpSize(320.dp, 6.dp), WeatherWidget.sizeOf(app, bounds, portrait = false)) // never below half
        // A list holding only a zero size gives null.
        assertNull(WeatherWidget.sizeOf(app, options(SizeF(0f, 0f)), portrait = true))
    }

    @Test
    fun shownCardTakesOneStepPastAnEmptyCard() {
        // Scale 1 and a 250 by 102 canvas, the same size the placed widget paints at.
        val renderer = CardRenderer(1f)
        fun shown(snap: WeatherSnapshot, card: CardType) =
            shownCard(snap, card, TimeScale.NORMAL, Metric.TEMPERATURE, now, renderer, 250, 102, 1f).first
        assertEquals(CardType.PRECIPITATION, shown(snapshot(), CardType.PRECIPITATION))
        // A dry precipitation card moves one step on to UV; MAIN is kept on the same dry data.
        assertEquals(CardType.UV, shown(snapshot(wet = false), CardType.PRECIPITATION))
        assertEquals(CardType.MAIN, shown(snapshot(wet = false), CardType.MAIN))
    }
}

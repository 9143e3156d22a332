/*
 * Drives the settings drawer under Robolectric through the Phone helper. Each test starts the app
 * with the provider stub reading a sample weather file, opens the drawer, reads its screen texts
 * and clicks rows by their label. Provider install and permission are set per test with
 * ProviderApp and Robolectric shadows, which covers the not-installed, missing-permission and
 * granted paths. Results are checked in WidgetSettings, SnapshotStore, WorkManager unique work,
 * toasts and started intents. The drawer first shows the saved state and reloads after its
 * refresh, so assertions on fetched data wait with runUntil.
 */
package dev.gonzalo.weatherwidget

import android.content.Intent
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.work.WorkManager
import dev.gonzalo.weatherwidget.data.AlertInfo
import dev.gonzalo.weatherwidget.data.Metric
import dev.gonzalo.weatherwidget.data.SnapshotStore
import dev.gonzalo.weatherwidget.data.WeatherSnapshot
import dev.gonzalo.weatherwidget.data.WidgetSettings
import dev.gonzalo.weatherwidget.widget.WidgetState
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.dorlaza.ProviderApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import phone.Phone

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DrawerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val phone = Phone(app)
    /**
     * Read once per test instance, so hourStart and every expected alert time in a test come from
     * the same clock reading.
     */
    private val now = System.currentTimeMillis()
    /**
     * Rounds down to a multiple of HOUR_MS since the epoch. With now = 10_000_000, now % HOUR_MS
     * is 2_800_000, so hourStart is 7_200_000.
     */
    private val hourStart = now - now % HOUR_MS

    @Before
    fun startApp() {
        // Points the provider stub at the sample weather file, turned into an absolute path from
        // the working directory, before the app starts.
        System.setProperty(ProviderApp.DATA_PROPERTY, File("stubs/provider/sample-weather.json").absolutePath)
        phone.startApp()
    }

    @After
    fun clearData() {
        // The phone is closed first and the property cleared after, so the next test inherits no
        // open activity and no data path.
        phone.close()
        System.clearProperty(ProviderApp.DATA_PROPERTY)
    }

    /**
     * Installs the provider stub and grants its permission; tests need both before the drawer can
     * read locations or weather from it.
     */
    private fun installWithPermission() {
        ProviderApp.install(app)
        shadowOf(app).grantPermissions(ProviderApp.PERMISSION)
    }

    private fun texts() = phone.screenTexts()

    /** Waits past the drawer's reload pause until it shows [text]. */
    private fun awaitText(text: String) = assertTrue(text, phone.runUntil { text in texts() })

    /**
     * Takes the next started intent off Robolectric's queue. Successive calls return successive
     * launches, and null once none is left.
     */
    private fun started(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * Renders an instant in the Madrid zone as day/month hours:minutes, the form the drawer uses
     * when it words alert periods.
     */
    private fun time(ms: Long) = DateTimeFormatter.ofPattern("dd/MM HH:mm").format(Instant.ofEpochMilli(ms).atZone(ZoneId.of("Europe/Madrid")))

    @Test
    fun openingWithoutTheProviderAppSaysItIsNotInstalledAndAsksForARefresh() {
        // With no provider installed, the drawer shows the not-installed message and no permission
        // button. It still queues exactly one job under the unique name weather-refresh-now.
        phone.open()
        assertTrue(texts().contains("Breezy Weather no está instalada."))
        assertFalse(texts().contains("Dar permiso"))
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("weather-refresh-now").get().size)
    }

    @Test
    fun openingWithoutThePermissionOffersIt() {
        ProviderApp.install(app)
        phone.open()
        assertTrue(texts().containsAll(listOf("Falta el permiso para leer los datos de Breezy.", "Dar permiso")))
    }

    @Test
    fun openingShowsTheSavedStateThenReadsItAgainAfterTheRefresh() {
        installWithPermission()
        WidgetSettings.setMetric(app, Metric.FEELS_LIKE)
        // The location and temperature rows show what is already saved, before the queued refresh
        // has run.
        phone.open()
        val first = texts()
        assertTrue(first.containsAll(listOf("Ubicación", "Automática", "Madrid", "Temperatura", "°C, sensación térmica",
            "Guía de configuración", "dejar Breezy fino para tu ubicación")))
        assertFalse(first.contains("Alerta")) // nothing stored before the refresh
        // Waits for the refresh to store the sample file's data and for the drawer to reload with
        // it.
        awaitText("Alerta")
        // the sample's red alert is on; its yellow one has ended
        assertTrue(texts().contains("Aviso rojo por tormentas"))
        phone.click("Alerta")
        // The sample's red alert runs from two hours before hourStart to ten hours after it, shown
        // as start – end.
        assertTrue(texts().containsAll(listOf("${time(hourStart - 2 * HOUR_MS)} – ${time(hourStart + 10 * HOUR_MS)}",
            "Tormentas fuertes con granizo y rachas de más de 80 km/h.")))
        assertFalse(texts().contains("Aviso amarillo por calor"))
    }

    @Test
    fun alertRowPutsTheMostSevereFirstAndWordsEachPeriod() {
        // Five alerts with severities 2, 1, 4, 3 and 4. The last one ended at start, which is
        // before now, so four remain in force.
        val start = hourStart - HOUR_MS
        val end = hourStart + 5 * HOUR_MS
        SnapshotStore.save(app, WeatherSnapshot("Lugo", 43.0, -7.5, "Europe/Madrid", now, emptyList(), emptyList(), listOf(
            AlertInfo(start, end, 2, "Amarillo", "Viento"),
            AlertInfo(start = start, severity = 1, headline = "Verde"),
            AlertInfo(end = end, severity = 4, headline = "Rojo"),
            AlertInfo(severity = 3),
            AlertInfo(start - 5 * HOUR_MS, start, 4, "Terminada"),
        )))
        phone.open()
        // The row names the headline of the severity-4 alert still in force and counts the other
        // three; the ended alert is not counted.
        assertTrue(texts().contains("Rojo y 3 más"))
        phone.click("Alerta")
        val shown = texts()
        // Alerts are listed highest severity first. Each period is worded by which ends exist: end
        // only gives hasta, both give start – end, start only gives desde, neither gives en vigor.
        // The alert with no headline gets a generic title.
        assertEquals(listOf("Rojo", "hasta ${time(end)}", "Alerta meteorológica", "en vigor",
            "Amarillo", "${time(start)} – ${time(end)}", "Viento", "Verde", "desde ${time(start)}"),
            shown.subList(shown.indexOf("Rojo"), shown.indexOf("desde ${time(start)}") + 1))
        assertFalse(shown.contains("Terminada"))
    }

    @Test
    fun locationSummaryNamesTheChosenLocationElseAutomatic() {
        phone.open()
        phone.click("Ubicación") // closed, it shows its summary
        assertTrue(texts().contains("sin ubicaciones en Breezy"))
        installWithPermission()
        // Id 2 names Lugo in the sample file.
        WidgetSettings.setLocationId(app, "2")
        phone.open()
        phone.click("Ubicación")
        assertTrue(texts().contains("Lugo"))
        // An id missing from the provider's list makes the summary fall back to automatic.
        WidgetSettings.setLocationId(app, "gone")
        phone.open()
        phone.click("Ubicación")
        assertTrue(texts().contains("automática"))
    }

    @Test
    fun metricChoiceIsSavedShownAndRepaintsWidgets() {
        // Thirty-two hours starting two hours before hourStart. Temperature and feels-like are far
        // apart, so switching the metric changes the painted colours.
        SnapshotStore.save(app, WeatherSnapshot("Lugo", 43.0, -7.5, "Europe/Madrid", now,
            (-2 until 30).map { hour(hourStart + it * HOUR_MS, tempC = 20.0, feelsLikeC = 5.0) }, emptyList()))
        val widget = phone.placeWidget(250, 110)
        // Waits for the first paint, so there is a bitmap to compare against.
        assertTrue(phone.runUntil { phone.widgetBitmap(widget) != null })
        val before = phone.widgetBitmap(widget)!!
        phone.open()
        phone.click("Temperatura")
        phone.click("Sensación térmica")
        assertEquals(Metric.FEELS_LIKE, WidgetSettings.metric(app))
        phone.click("Temperatura")
        assertTrue(texts().contains("°C, sensación térmica"))
        // The placed widget repaints with the new metric without being tapped.
        assertTrue(phone.runUntil { phone.widgetBitmap(widget)?.sameAs(before) == false })
        val glanceId = runBlocking { GlanceAppWidgetManager(app).getGlanceIdBy(widget) }
        assertEquals(1L, runBlocking { getAppWidgetState(app, PreferencesGlanceStateDefinition, glanceId) }[WidgetState.KEY_LAYOUT])
    }

    @Test
    fun locationChoiceIsSavedAndReloadsTheDrawerWithItsData() {
        installWithPermission()
        phone.open()
        awaitText("Alerta") // Madrid, the current position, has an alert
        // The row labelled Fijada carries id 2, whose location, Lugo, has no alert.
        phone.click("Fijada")
        assertEquals("2", WidgetSettings.locationId(app))
        // Each location change shows a toast saying the data is being refreshed.
        assertEquals("Actualizando datos…", ShadowToast.getTextOfLatestToast())
        assertTrue(phone.runUntil { "Alerta" !in texts() }) // Lugo has none
        ShadowToast.reset()
        phone.click("Casa")
        assertEquals("3", WidgetSettings.locationId(app))
        assertEquals("Actualizando datos…", ShadowToast.getTextOfLatestToast())
        // Selecting by radio button also saves id 2, the same location as the Fijada row.
        phone.clickRadio("Lugo")
        assertEquals("2", WidgetSettings.locationId(app))
        phone.click("Automática")
        // Choosing automatic clears the saved id, and the following refresh loads the current
        // position, Madrid, again.
        assertNull(WidgetSettings.locationId(app))
        awaitText("Alerta")
        assertEquals("Madrid", SnapshotStore.load(app)!!.city)
    }

    @Test
    fun grantingThePermissionRefreshesAndRecreatesTheDrawer() {
        ProviderApp.install(app)
        val first = phone.open()
        phone.click("Dar permiso")
        // The button requests exactly one permission, the provider's.
        assertEquals(ProviderApp.PERMISSION, shadowOf(first).lastRequestedPermission.requestedPermissions.single())
        assertTrue(phone.answerPermission(grant = true))
        assertEquals("Permiso concedido, actualizando…", ShadowToast.getTextOfLatestToast())
        // A grant enqueues the periodic work under weather-refresh.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("weather-refresh").get().size)
        // The drawer activity is recreated, so openActivity now refers to a new instance.
        assertNotSame(first, phone.openActivity)
        awaitText("Alerta")
        assertFalse(texts().contains("Dar permiso"))
    }

    @Test
    fun denyingThePermissionOnlyRecreatesTheDrawerAndItCanBeAskedAgain() {
        ProviderApp.install(app)
        val first = phone.open()
        phone.click("Dar permiso")
        // A denial shows no toast and enqueues no work, yet still recreates the drawer.
        assertTrue(phone.answerPermission(grant = false))
        assertNull(ShadowToast.getTextOfLatestToast())
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("weather-refresh").get().isEmpty())
        assertNotSame(first, phone.openActivity)
        assertTrue(texts().contains("Dar permiso"))
        // asked again, a new request shows and its grant is honoured
        phone.click("Dar permiso")
        // The second request is recorded on the recreated activity, not on the first one.
        assertEquals(ProviderApp.PERMISSION, shadowOf(phone.openActivity!!).lastRequestedPermission?.requestedPermissions?.single())
        assertTrue(phone.answerPermission(grant = true))
        assertEquals("Permiso concedido, actualizando…", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun askingForThePermissionToastsWhenHeldOrWhenTheAppIsGone() {
        ProviderApp.install(app)
        phone.open()
        // The grant comes after the drawer opened, so the button is still on screen to click.
        shadowOf(app).grantPermissions(ProviderApp.PERMISSION)
        phone.click("Dar permiso")
        assertEquals("Permiso ya concedido", ShadowToast.getTextOfLatestToast())
        // With the package removed, the next click reports the provider as missing.
        shadowOf(app.packageManager).deletePackage(ProviderApp.PACKAGE)
        phone.click("Dar permiso")
        assertEquals("Breezy Weather no está instalada", ShadowToast.getTextOfLatestToast())
        // Neither click issued a permission request.
        assertNull(shadowOf(phone.openActivity!!).lastRequestedPermission)
    }

    @Test
    fun drawerOpensTheProviderAppAndTheGuideAndCloses() {
        ProviderApp.install(app)
        phone.open()
        phone.click("Abrir Breezy para gestionarlas")
        // The manage-locations link launches the provider's launcher activity in a new task.
        val breezy = started()!!
        assertEquals(ProviderApp.LauncherActivity::class.java.name, breezy.component!!.className)
        assertTrue(breezy.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        phone.click("Guía de configuración")
        phone.click("Abrir la guía")
        val guide = started()!!
        // The guide opens as a plain ACTION_VIEW intent for its link.
        assertEquals(listOf(Intent.ACTION_VIEW, "https://guide.example/#breezy"), listOf(guide.action, guide.dataString))
        phone.click("Listo")
        // Listo finishes the drawer, and a tap outside it does the same below.
        assertNull(phone.openActivity)
        phone.open()
        phone.tapOutside()
        assertNull(phone.openActivity)
    }

    @Test
    fun drawerToastsWithoutTheProviderAppOrABrowser() {
        phone.open()
        phone.click("Abrir Breezy para gestionarlas")
        assertEquals("Breezy Weather no está instalada", ShadowToast.getTextOfLatestToast())
        assertNull(started())
        // With activity checking on, starting an intent that no activity handles fails instead of
        // being recorded. The guide link then finds no browser and shows the toast.
        shadowOf(app).checkActivities(true)
        phone.click("Guía de configuración")
        phone.click("Abrir la guía")
        assertEquals("No hay navegador para abrir la guia", ShadowToast.getTextOfLatestToast())
    }
}

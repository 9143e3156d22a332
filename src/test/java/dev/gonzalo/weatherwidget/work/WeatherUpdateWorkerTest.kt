package dev.gonzalo.weatherwidget.work

import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import dev.gonzalo.weatherwidget.HOUR_MS
import dev.gonzalo.weatherwidget.data.SnapshotStore
import dev.gonzalo.weatherwidget.data.WidgetSettings
import dev.gonzalo.weatherwidget.widget.WidgetState
import java.io.File
import kotlinx.coroutines.runBlocking
import org.dorlaza.ProviderApp
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import phone.Phone

@RunWith(RobolectricTestRunner::class)
class WeatherUpdateWorkerTest {
    private val app = RuntimeEnvironment.getApplication()

    private val phone = Phone(app)

    @Before
    fun startApp() = phone.startApp()

    @After
    fun clearData() {
        System.clearProperty(ProviderApp.DATA_PROPERTY)
    }

    private fun serve(path: String) = System.setProperty(ProviderApp.DATA_PROPERTY, File(path).absolutePath)

    /**
     * Writes the given JSON to a temporary file that is deleted when the JVM exits, so each case
     * can serve its own text.
     */
    private fun serveText(json: String) =
        serve(File.createTempFile("weather", ".json").apply { writeText(json); deleteOnExit() }.path)

    private fun installWithPermission() {
        ProviderApp.install(app)
        shadowOf(app).grantPermissions(ProviderApp.PERMISSION)
    }

    @Test
    fun refreshStoresTheChosenLocationConvertedAndPublishesIt() {
        // placed first, the widget's own refreshes find no provider app and wait to retry
        val widgetId = phone.placeWidget(250, 110)
        val work = WorkManager.getInstance(app)
        // Waits until both unique works have made at least one attempt, so the early refreshes
        // that found no provider app are done before data is served. When a work is not enqueued
        // yet, the elvis gives 0 attempts, since ?: binds tighter than >.
        assertTrue(phone.runUntil {
            listOf("weather-refresh-now", "weather-refresh").all {
                work.getWorkInfosForUniqueWork(it).get().singleOrNull()?.runAttemptCount ?: 0 > 0
            }
        })
        serve("stubs/provider/sample-weather.json")
        installWithPermission()
        WidgetSettings.setLocationId(app, "2") // Lugo, given in °F and mph
        WeatherUpdateWorker.refreshNow(app)
        assertTrue(phone.runUntil { work.getWorkInfosForUniqueWork("weather-refresh-now").get().any { it.state == WorkInfo.State.SUCCEEDED } })
        val snap = SnapshotStore.load(app)!!
        assertEquals(listOf("Lugo", "Europe/Madrid"), listOf(snap.city, snap.timezone))
        assertEquals(listOf(72, 3, 0), listOf(snap.hours.size, snap.days.size, snap.alerts.size))
        val now = System.currentTimeMillis()
        // The first hour is the start of the current hour less three: with now at 10:42, now %
        // HOUR_MS is 42 minutes, so the expected time is 07:00.
        assertEquals(now - now % HOUR_MS - 3 * HOUR_MS, snap.hours.first().time)
        // the file's first hour: 29.6 °F and 12 mph; snow of 1.0 mm in 1.2 mm of precipitation
        assertEquals(-1.333, snap.hours.first().tempC!!, 0.001)
        // (29.6 − 32) × 5/9 gives the −1.333 °C above, and 12 mph × 1.609344 gives 19.312 km/h
        // here.
        assertEquals(19.312, snap.hours.first().windKph!!, 0.001)
        assertEquals(listOf(1.2, 1.0), listOf(snap.hours[33].precipMm, snap.hours[33].snowMm))
        // refreshedAt must be about 25 minutes before now, within a minute either way, so the
        // stored time is not the moment of this run.
        assertEquals((now - 25 * 60_000L).toDouble(), snap.refreshedAt.toDouble(), 60_000.0)
        // published to the placed widget: a new revision in its state, and the new data drawn
        val glanceId = runBlocking { GlanceAppWidgetManager(app).getGlanceIdBy(widgetId) }
        assertTrue(runBlocking { getAppWidgetState(app, PreferencesGlanceStateDefinition, glanceId) }[WidgetState.KEY_REVISION] != null)
        // Polled with runUntil, because the check of the state above does not wait for the widget
        // to be redrawn.
        assertTrue(phone.runUntil { "Meteograma de Lugo" in phone.widgetDescriptions(widgetId) })
    }

    private fun doWork(attempt: Int = 0): ListenableWorker.Result = runBlocking {
        // Calls doWork directly, outside WorkManager's scheduling, with the attempt count preset
        // so that the point where the worker gives up can be tested.
        TestListenableWorkerBuilder<WeatherUpdateWorker>(app).setRunAttemptCount(attempt).build().doWork()
    }

    @Test
    fun withoutTheProviderAppItRetriesThenFails() {
        serve("stubs/provider/sample-weather.json")
        // Without the provider app the worker asks for a retry at attempts 0 and 2 and gives up
        // with failure at attempt 3.
        assertEquals(ListenableWorker.Result.retry(), doWork(0))
        assertEquals(ListenableWorker.Result.retry(), doWork(2))
        assertEquals(ListenableWorker.Result.failure(), doWork(3))
        assertNull(SnapshotStore.load(app))
    }

    @Test
    fun withoutPermissionOrUsableDataNothingIsStored() {
        serve("stubs/provider/sample-weather.json")
        ProviderApp.install(app)
        // Installed but without the permission granted, the worker still asks for a retry.
        assertEquals(ListenableWorker.Result.retry(), doWork())
        shadowOf(app).grantPermissions(ProviderApp.PERMISSION)
        // place is a complete location object; dropLast(1) removes its closing brace so that a
        // weather field can be appended before the object is closed again.
        val place = """{"id": "9", "city": "Lugo", "latitude": 43.0, "longitude": -7.5, "timeZone": "Europe/Madrid"}"""
        for (data in listOf(
            """{"version": 1, "locations": [${place.dropLast(1)}, "weather": {}}]}""", // incompatible
            """{"version": 0, "locations": []}""", // no location
            """{"version": 0, "locations": [$place]}""", // no weather
        )) {
            serveText(data)
            // The data text is the assertion message, so a failure names the case that broke.
            assertEquals(data, ListenableWorker.Result.retry(), doWork())
        }
        assertNull(SnapshotStore.load(app))
        // Version 0 with an empty weather object is enough for success and a stored snapshot.
        serveText("""{"version": 0, "locations": [${place.dropLast(1)}, "weather": {}}]}""")
        assertEquals(ListenableWorker.Result.success(), doWork())
        assertEquals("Lugo", SnapshotStore.load(app)!!.city)
    }

    @Test
    fun withoutASavedIdTheCurrentPositionIsRefreshed() {
        serve("stubs/provider/sample-weather.json")
        installWithPermission()
        // An id that matches no location makes the worker refresh the current position instead,
        // which this test expects to be Madrid.
        WidgetSettings.setLocationId(app, "gone")
        assertEquals(ListenableWorker.Result.success(), doWork())
        assertEquals("Madrid", SnapshotStore.load(app)!!.city)
    }
}

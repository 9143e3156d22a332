package dev.gonzalo.weatherwidget.work

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.os.Looper
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import dev.gonzalo.weatherwidget.data.SnapshotStore
import dev.gonzalo.weatherwidget.data.WidgetSettings
import dev.gonzalo.weatherwidget.widget.WeatherWidgetReceiver
import dev.gonzalo.weatherwidget.widget.WidgetState
import java.io.File
import java.time.Duration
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

    @Before
    fun startApp() = Phone(app).startApp()

    @After
    fun clearData() {
        System.clearProperty(ProviderApp.DATA_PROPERTY)
    }

    private fun serve(path: String) = System.setProperty(ProviderApp.DATA_PROPERTY, File(path).absolutePath)

    private fun serveText(json: String) =
        serve(File.createTempFile("weather", ".json").apply { writeText(json); deleteOnExit() }.path)

    private fun installWithPermission() {
        ProviderApp.install(app)
        shadowOf(app).grantPermissions(ProviderApp.PERMISSION)
    }

    /** Places one widget of the app's provider, as a launcher binds it. */
    private fun placeWidget(): Int {
        val info = AppWidgetProviderInfo().apply { provider = ComponentName(app, WeatherWidgetReceiver::class.java) }
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        widgets.addInstalledProvider(info)
        widgets.addBoundWidget(7, info)
        return 7
    }

    /** Lets the main looper and WorkManager's threads run until [done] holds (at most 20 s). */
    private fun runUntil(done: () -> Boolean) {
        val end = System.nanoTime() + 20_000_000_000L
        while (!done() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertTrue("timed out", done())
    }

    @Test
    fun refreshStoresTheChosenLocationConvertedAndPublishesIt() {
        serve("stubs/provider/sample-weather.json")
        installWithPermission()
        val widgetId = placeWidget()
        WidgetSettings.setLocationId(app, "2") // Lugo, given in °F and mph
        WeatherUpdateWorker.refreshNow(app)
        val work = WorkManager.getInstance(app)
        runUntil { work.getWorkInfosForUniqueWork("weather-refresh-now").get().single().state == WorkInfo.State.SUCCEEDED }
        val snap = SnapshotStore.load(app)!!
        assertEquals(listOf("Lugo", "Europe/Madrid"), listOf(snap.city, snap.timezone))
        assertEquals(listOf(72, 3, 0), listOf(snap.hours.size, snap.days.size, snap.alerts.size))
        val now = System.currentTimeMillis()
        assertEquals(now - now % HOUR_MS - 3 * HOUR_MS, snap.hours.first().time)
        // the file's first hour: 29.6 °F and 12 mph; snow of 1.0 mm in 1.2 mm of precipitation
        assertEquals(-1.333, snap.hours.first().tempC!!, 0.001)
        assertEquals(19.312, snap.hours.first().windKph!!, 0.001)
        assertEquals(listOf(1.2, 1.0), listOf(snap.hours[33].precipMm, snap.hours[33].snowMm))
        assertEquals((now - 25 * 60_000L).toDouble(), snap.refreshedAt.toDouble(), 60_000.0)
        val glanceId = runBlocking { GlanceAppWidgetManager(app).getGlanceIdBy(widgetId) }
        runUntil {
            runBlocking { getAppWidgetState(app, PreferencesGlanceStateDefinition, glanceId) }[WidgetState.KEY_REVISION] == snap.refreshedAt
        }
    }

    private fun doWork(attempt: Int = 0): ListenableWorker.Result = runBlocking {
        TestListenableWorkerBuilder<WeatherUpdateWorker>(app).setRunAttemptCount(attempt).build().doWork()
    }

    @Test
    fun withoutTheProviderAppItRetriesThenFails() {
        serve("stubs/provider/sample-weather.json")
        assertEquals(ListenableWorker.Result.retry(), doWork(0))
        assertEquals(ListenableWorker.Result.retry(), doWork(2))
        assertEquals(ListenableWorker.Result.failure(), doWork(3))
        assertNull(SnapshotStore.load(app))
    }

    @Test
    fun withoutPermissionOrUsableDataNothingIsStored() {
        serve("stubs/provider/sample-weather.json")
        ProviderApp.install(app)
        assertEquals(ListenableWorker.Result.retry(), doWork())
        shadowOf(app).grantPermissions(ProviderApp.PERMISSION)
        val place = """{"id": "9", "city": "Lugo", "latitude": 43.0, "longitude": -7.5, "timeZone": "Europe/Madrid"}"""
        for (data in listOf(
            """{"version": 1, "locations": [${place.dropLast(1)}, "weather": {}}]}""", // incompatible
            """{"version": 0, "locations": []}""", // no location
            """{"version": 0, "locations": [$place]}""", // no weather
        )) {
            serveText(data)
            assertEquals(data, ListenableWorker.Result.retry(), doWork())
        }
        assertNull(SnapshotStore.load(app))
        serveText("""{"version": 0, "locations": [${place.dropLast(1)}, "weather": {}}]}""")
        assertEquals(ListenableWorker.Result.success(), doWork())
        assertEquals("Lugo", SnapshotStore.load(app)!!.city)
    }

    @Test
    fun withoutASavedIdTheCurrentPositionIsRefreshed() {
        serve("stubs/provider/sample-weather.json")
        installWithPermission()
        WidgetSettings.setLocationId(app, "gone")
        assertEquals(ListenableWorker.Result.success(), doWork())
        assertEquals("Madrid", SnapshotStore.load(app)!!.city)
    }

    private companion object {
        const val HOUR_MS = 3_600_000L
    }
}

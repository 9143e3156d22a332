/*
 * Shows a settings drawer for the home-screen weather widget, built with Compose. On start, the
 * drawer state is read on the IO dispatcher, a worker refresh is requested, and the state is read
 * again 2.5 seconds later. The drawer callbacks save choices through WidgetSettings. A unit change
 * repaints every placed widget at once. A location change starts another refresh and a delayed
 * reload. The permission flow asks for the data app's read permission, and the activity recreates
 * itself whatever the answer.
 */
package dev.gonzalo.weatherwidget

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.lifecycle.lifecycleScope

import dev.gonzalo.weatherwidget.data.BreezyRepository
import dev.gonzalo.weatherwidget.data.SnapshotStore
import dev.gonzalo.weatherwidget.data.WeatherSnapshot
import dev.gonzalo.weatherwidget.data.WidgetSettings
import dev.gonzalo.weatherwidget.widget.WeatherWidget
import dev.gonzalo.weatherwidget.widget.WidgetState
import dev.gonzalo.weatherwidget.work.WeatherUpdateWorker

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Ajustes de Breezy Weather en un drawer.
 *
 * Funcionalidad:
 *  - Cada cambio (°C/°F o ubicacion) se aplica inmediatamente sin cerrar la hoja.
 *  - Al abrir se lee el estado guardado, se pide una actualización y se vuelve
 *    a leer al cabo de unos segundos.
 */
class MainActivity : ComponentActivity() {

    /**
     * PERMISSION_REQUEST is the request code that onRequestPermissionsResult compares against, so
     * that results of other requests are not treated as this grant.
     */
    private companion object {
        const val PERMISSION_REQUEST = 1001
        const val GUIDE_URL = "https://guide.example/#breezy"
    }

    /**
     * Built from applicationContext on first use, which may be readState on the IO thread or
     * openBreezy on the main thread. Lazy's default synchronized mode yields a single instance
     * either way.
     */
    private val repo by lazy { BreezyRepository(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = Color(0xFF76BFEC),
                    onPrimary = Color(0xFF08222F),
                    secondaryContainer = Color(0xFF1B4E6B),
                    onSecondaryContainer = Color(0xFFD3ECFB),
                    surface = Color(0xFF1B1B1D),
                )
            ) {
                // El estado del drawer vive en Compose.
                var state by remember { mutableStateOf(vacio()) }

                // readState touches storage and package information, so it runs on Dispatchers.IO.
                // The assignment then happens back in the caller's context, which makes Compose
                // recompose the drawer.
                suspend fun recargar() {
                    state = withContext(Dispatchers.IO) { readState() }
                }

                // Keyed on Unit, so the sequence runs once when the content enters composition.
                // The stored state shows first, then a refresh is requested. The second read after
                // 2,500 ms only picks up new data if the worker has saved a snapshot by then;
                // nothing here waits for it.
                LaunchedEffect(Unit) {
                    recargar()
                    WeatherUpdateWorker.refreshNow(this@MainActivity)
                    delay(2_500)
                    recargar()
                }

                SettingsDrawer(
                    state = state,
                    onMetric = { m ->
                        WidgetSettings.setMetric(this, m)
                        state = state.copy(metric = m)
                        repaint()
                    },
                    onLocation = { id ->
                        if (id != state.chosenLocationId) {
                            // Only a different id gets this far, so picking the current location
                            // does not save, refresh or show a toast. The reload is launched in
                            // lifecycleScope, so it is cancelled if the activity is destroyed
                            // within the 2.5 seconds.
                            WidgetSettings.setLocationId(this, id)
                            state = state.copy(chosenLocationId = id)
                            WeatherUpdateWorker.refreshNow(this)
                            Toast.makeText(this, "Actualizando datos…", Toast.LENGTH_SHORT).show()
                            lifecycleScope.launch {
                                delay(2_500)
                                recargar()
                            }
                        }
                    },
                    onGrantPermission = { requestBreezyPermission() },
                    onOpenBreezy = { openBreezy() },
                    onOpenGuide = { openGuide() },
                    onClose = { finish() },
                    modifier = Modifier
                        .background(Color(0x99000000))
                        .windowInsetsPadding(WindowInsets.navigationBars),
                )
            }
        }
    }

    /**
     * Placeholder state built only from saved settings, without touching repo. It reports the
     * permission as granted until readState replaces it, so the first frame does not show a
     * missing permission.
     */
    private fun vacio(): DrawerState = DrawerState(
        metric = WidgetSettings.metric(this),
        locations = emptyList(),
        chosenLocationId = WidgetSettings.locationId(this),
        status = DataStatus(breezyPackage = null, hasPermission = true),
    )

    /** Lee el estado completo para pintar el drawer con datos frescos. */
    private fun readState(): DrawerState {
        // May be null when no snapshot has been saved; drawerAlerts then returns an empty list.
        val snap = SnapshotStore.load(this)
        return DrawerState(
            metric = WidgetSettings.metric(this),
            locations = repo.locations(),
            chosenLocationId = WidgetSettings.locationId(this),
            status = DataStatus(
                breezyPackage = repo.installedBreezyPackage(),
                hasPermission = repo.hasPermission(),
            ),
            alerts = drawerAlerts(snap),
        )
    }

    /**
     * Turns snapshot alerts into drawer rows. It keeps alerts that have no end or have not yet
     * ended, orders them by severity from highest to lowest, and writes each period in the
     * snapshot's own time zone.
     */
    private fun drawerAlerts(snap: WeatherSnapshot?): List<DrawerAlert> {
        if (snap == null) return emptyList()
        val zone = ZoneId.of(snap.timezone)
        val df = DateTimeFormatter.ofPattern("dd/MM HH:mm")
        fun fmt(epochMs: Long): String =
            Instant.ofEpochMilli(epochMs).atZone(zone).format(df)
        val now = System.currentTimeMillis()
        // The end check is inclusive. With now = 1000, an alert ending at 900 is dropped, while
        // ones ending at 1000 or with a null end are kept.
        return snap.alerts.filter { it.end == null || it.end >= now }.sortedByDescending { it.severity }.map { a ->
            val periodo = when {
                // Picks the period text. Start and end give "dd/MM HH:mm – dd/MM HH:mm", only a
                // start gives "desde …", only an end gives "hasta …", and neither gives "en
                // vigor".
                a.start != null && a.end != null -> "${fmt(a.start)} – ${fmt(a.end)}"
                a.start != null -> "desde ${fmt(a.start)}"
                a.end != null -> "hasta ${fmt(a.end)}"
                else -> "en vigor"
            }
            DrawerAlert(
                severity = a.severity,
                headline = a.headline ?: "Alerta meteorológica",
                description = a.description,
                vigencia = periodo,
            )
        }
    }

    private fun repaint() {
        // El drawer se actualiza localmente en onMetric; repintamos el
        // widget del escritorio de forma asíncrona para que refleje el cambio.
        lifecycleScope.launch {
            // Any error while updating is caught and dropped, so a widget failure leaves the
            // drawer open and unchanged.
            try {
                val w = WeatherWidget()
                val mgr = GlanceAppWidgetManager(applicationContext)
                for (id in mgr.getGlanceIds(WeatherWidget::class.java)) {
                    // For each placed widget id, bumpLayout runs before update on that same id.
                    WidgetState.bumpLayout(applicationContext, id)
                    w.update(applicationContext, id)
                }
            } catch (_: Throwable) {}
        }
    }

    private fun openGuide() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(GUIDE_URL)))
        } catch (_: Throwable) {
            Toast.makeText(this, "No hay navegador para abrir la guia", Toast.LENGTH_SHORT).show()
        }
    }

    private fun openBreezy() {
        val pkg = repo.installedBreezyPackage()
        // The intent is null both when no matching package is installed and when that package has
        // no launch entry, and either case shows the same toast.
        val intent = pkg?.let { packageManager.getLaunchIntentForPackage(it) }
        if (intent == null) {
            Toast.makeText(this, "Breezy Weather no está instalada", Toast.LENGTH_LONG).show()
            return
        }
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun requestBreezyPermission() {
        // A null permission name is treated as the app not being installed. An already granted
        // permission stops here, before any system dialog.
        val perm = repo.readPermission()
        if (perm == null) {
            Toast.makeText(this, "Breezy Weather no está instalada", Toast.LENGTH_LONG).show()
            return
        }
        if (repo.hasPermission()) {
            Toast.makeText(this, "Permiso ya concedido", Toast.LENGTH_SHORT).show()
            return
        }
        // The answer comes back through onRequestPermissionsResult with PERMISSION_REQUEST as its
        // code.
        requestPermissions(arrayOf(perm), PERMISSION_REQUEST)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        // firstOrNull treats an empty grantResults, as after an interrupted request, as not
        // granted. Scheduling and refreshing only follow a grant, but recreate below runs for
        // every result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST &&
            grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        ) {
            // Periodic work is scheduled first, then an immediate refresh is requested, so data
            // arrives without waiting for the first periodic run.
            WeatherUpdateWorker.schedule(this)
            WeatherUpdateWorker.refreshNow(this)
            Toast.makeText(this, "Permiso concedido, actualizando…", Toast.LENGTH_SHORT).show()
        }
        // Se recrea para repintar el panel con el estado del permiso.
        recreate()
    }
}

// Stand-in for the phone (the Android system and its launcher) under Robolectric, not a real
// device: it does the system's and the launcher's part only, through the app's own manifest,
// receivers, PendingIntents and activities.
package phone

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class Phone(val app: Application) {
    private val widgets = AppWidgetManager.getInstance(app)

    /**
     * What Android does as the app's process starts: creates each ContentProvider its manifest
     * declares (androidx.startup's InitializationProvider among them, which starts WorkManager).
     */
    fun startApp() {
        // A new process has none of the singletons that an earlier run of the app left in this JVM.
        for ((type, field) in PROCESS_SINGLETONS) {
            Class.forName(type).getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        val flags = PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA
        app.packageManager.getPackageInfo(app.packageName, flags).providers.orEmpty().forEach { info ->
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(info.name) as Class<ContentProvider>
            Robolectric.buildContentProvider(type).create(info)
        }
    }

    /** The app's widget provider, found as the launcher finds it: a receiver of APPWIDGET_UPDATE. */
    private fun provider(): ComponentName {
        val receivers = app.packageManager.queryBroadcastReceivers(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.packageName), PackageManager.GET_META_DATA)
        val info = receivers.first { it.activityInfo.metaData?.containsKey(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER) == true }
        return ComponentName(info.activityInfo.packageName, info.activityInfo.name)
    }

    /** Places a widget of the app at [widthDp] x [heightDp]; the first one enables the provider. */
    fun placeWidget(widthDp: Int, heightDp: Int): Int {
        val component = provider()
        val info = AppWidgetProviderInfo().apply { provider = component }
        val shadow = shadowOf(widgets)
        val first = widgets.getAppWidgetIds(component).isEmpty()
        if (first) shadow.addInstalledProvider(info)
        val id = ++lastWidgetId
        shadow.addBoundWidget(id, info)
        widgets.updateAppWidgetOptions(id, sizeOptions(widthDp, heightDp))
        if (first) app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(component))
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        return id
    }

    /** The launcher's resize: new options for the widget and the broadcast that announces them. */
    fun resize(id: Int, widthDp: Int, heightDp: Int) {
        val options = sizeOptions(widthDp, heightDp)
        widgets.updateAppWidgetOptions(id, options)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setComponent(provider())
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options))
    }

    private fun sizeOptions(widthDp: Int, heightDp: Int) = Bundle().apply {
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp)
        putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES,
            arrayListOf(SizeF(widthDp.toFloat(), heightDp.toFloat())))
    }

    /** What the launcher shows for the widget: the RemoteViews applied to a view. */
    fun widgetView(id: Int): View? = shadowOf(widgets).getViewFor(id)

    fun widgetBitmap(id: Int): Bitmap? =
        widgetView(id)?.let { views(it) }?.filterIsInstance<ImageView>()
            ?.firstNotNullOfOrNull { (it.drawable as? BitmapDrawable)?.bitmap }

    fun widgetTexts(id: Int): List<String> =
        widgetView(id)?.let { views(it) }.orEmpty().filterIsInstance<TextView>().map { it.text.toString() }

    /** A finger on one of the widget's tap zones, left to right: the launcher sends its PendingIntent. */
    fun tap(id: Int, zone: Int) {
        views(widgetView(id)!!).filter { it.hasOnClickListeners() }[zone].performClick()
    }

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Lets [millis] of app time pass, giving the app's background threads real time to run. */
    fun runFor(millis: Long) {
        repeat((millis / 100).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(15)
        }
    }

    /** Runs until [done] holds, at most [seconds] of real time; whether it held. */
    fun runUntil(seconds: Int = 20, done: () -> Boolean): Boolean {
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (!done()) {
            if (System.nanoTime() > end) return false
            runFor(100)
        }
        return true
    }

    private companion object {
        /** The system never hands out a widget id twice. */
        var lastWidgetId = 0

        val PROCESS_SINGLETONS = listOf(
            "androidx.startup.AppInitializer" to "sInstance",
            "androidx.work.impl.WorkManagerImpl" to "sDefaultInstance",
            "androidx.work.impl.WorkManagerImpl" to "sDelegatedInstance",
        )
    }
}

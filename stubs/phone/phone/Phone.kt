// Stand-in for the phone (the Android system and its launcher) under Robolectric, not a real
// device: it does the system's and the launcher's part only, through the app's own manifest,
// receivers, PendingIntents and activities.
package phone

import android.app.Activity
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
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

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

    /**
     * Every bound and the single size equal the one given size here, while a launcher reports a
     * range across orientations and a size for each.
     */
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
        widgetViews(id).filterIsInstance<ImageView>().firstNotNullOfOrNull { (it.drawable as? BitmapDrawable)?.bitmap }

    fun widgetTexts(id: Int): List<String> =
        widgetViews(id).filterIsInstance<TextView>().map { it.text.toString() }

    /** What the widget says to accessibility services: its views' content descriptions. */
    fun widgetDescriptions(id: Int): List<String> =
        widgetViews(id).mapNotNull { it.contentDescription?.toString() }

    /**
     * A finger on one of the widget's tap zones, left to right: the launcher sends its PendingIntent.
     * False when the widget shows no such zone.
     */
    fun tap(id: Int, zone: Int): Boolean =
        widgetViews(id).filter { it.hasOnClickListeners() }.getOrNull(zone)?.performClick() != null

    /** The widget's views, depth first; none when it is not drawn. */
    private fun widgetViews(id: Int): List<View> = widgetView(id)?.let { views(it) }.orEmpty()

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private var activity: ActivityController<out Activity>? = null

    /** The app's activity on screen, if one was opened and not finished. */
    val openActivity: Activity?
        get() = activity?.get()?.takeUnless { it.isFinishing || it.isDestroyed }

    /**
     * Starts an activity of the app: by default as a finger on the app's icon does (the launcher
     * starts the launcher activity), or for an [intent] the app sent.
     */
    fun open(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // Only one activity exists at a time because the previous one is destroyed, where Android
        // would keep it on the back stack.
        close()
        activity = Robolectric.buildActivity(type, intent).setup()
        runFor(1000)
        return activity!!.get()
    }

    /** The user leaves the app: its activity is destroyed and the main thread runs what is queued. */
    fun close() {
        activity?.get()?.takeUnless { it.isDestroyed }?.let { activity!!.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The semantics nodes of the Compose content on screen, depth first. */
    private fun nodes(): List<SemanticsNode> {
        val root = openActivity?.window?.decorView?.let { views(it) }?.filterIsInstance<ViewRootForTest>()?.firstOrNull()
            ?: return emptyList()
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
        return walk(root.semanticsOwner.unmergedRootSemanticsNode)
    }

    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }

    /** What the screen shows, in order. */
    fun screenTexts(): List<String> = nodes().mapNotNull { it.text() }

    /** The nearest clickable around the [nth] thing on screen that shows [text]. */
    private fun clickableAround(text: String, nth: Int = 1): SemanticsNode {
        var node: SemanticsNode? = nodes().filter { it.text() == text }.getOrNull(nth - 1) ?: error("nothing shows \"$text\" #$nth")
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        return node!!
    }

    private fun SemanticsNode.press() {
        config[SemanticsActions.OnClick].action!!.invoke()
        runFor(300)
    }

    /** A finger on the [nth] thing on screen that shows [text], by default the first. */
    fun click(text: String, nth: Int = 1) = clickableAround(text, nth).press()

    /** A finger on the radio button of the row that shows [text]. */
    fun clickRadio(text: String) =
        clickableAround(text).children.first { it.config.getOrNull(SemanticsProperties.Role) == Role.RadioButton }.press()

    /** A finger outside everything: the outermost clickable on screen. */
    fun tapOutside() = nodes().first { SemanticsActions.OnClick in it.config }.press()

    /**
     * The user's answer to the permission dialog the activity asked for, given back as the system
     * does: as the result of the request it started. False when none is pending.
     */
    fun answerPermission(grant: Boolean): Boolean {
        val current = openActivity ?: return false
        val request = generateSequence { shadowOf(current).nextStartedActivityForResult?.intent }
            .lastOrNull { it.action == PackageManager.ACTION_REQUEST_PERMISSIONS } ?: return false
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).orEmpty()
        if (grant) shadowOf(app).grantPermissions(*names)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(current).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result }))
        runFor(300)
        return true
    }

    /** Lets [millis] of app time pass, in step with real time so the app's own threads keep pace. */
    fun runFor(millis: Long) {
        repeat((millis / 100).toInt().coerceAtLeast(1)) {
            val step = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep((100 - (System.nanoTime() - step) / 1_000_000).coerceAtLeast(0))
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

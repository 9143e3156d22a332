// Stand-in for the phone (see Phone.kt), not a real device: starts the app under Robolectric with
// the provider app stand-in, places one widget and carries out the user's actions given in the
// system property phone.do, printing what the user would see after each one and writing the
// widget's picture and a screenshot of the drawer as PNG files in phone.out. Run it with the
// README's start command; it is no test (its name keeps it out of the test run).
package phone

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.dorlaza.ProviderApp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
class Start {
    private val app = RuntimeEnvironment.getApplication()
    private val phone = Phone(app)
    private val out = File(System.getProperty("phone.out") ?: "target/phone").apply {
        mkdirs()
        listFiles { f -> f.name.endsWith(".png") }?.forEach { it.delete() }
    }
    private var step = 0
    private var toasts = 0
    private var widget = 0
    private var widgetSize = 250 to 110

    @Test
    fun run() {
        val data = System.getProperty("phone.data") ?: "stubs/provider/sample-weather.json"
        if (data != "none") {
            System.setProperty(ProviderApp.DATA_PROPERTY, File(data).absolutePath)
            ProviderApp.install(app)
        }
        phone.startApp()
        widget = phone.placeWidget(widgetSize.first, widgetSize.second)
        phone.runFor(3000)
        println("== 0. start: provider app ${if (data == "none") "not installed" else "serving $data"}, one widget placed")
        show()
        for (action in System.getProperty("phone.do").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            println("== ${++step}. $action")
            act(action)
            show()
        }
        phone.close()
    }

    private fun act(action: String) {
        val word = action.substringBefore(' ')
        val rest = action.substringAfter(' ', "")
        when (word) {
            "tap" -> {
                val zone = listOf("panel", "card", "time").indexOf(rest).also { require(it >= 0) { "tap panel|card|time" } }
                if (!phone.tap(widget, zone)) println("  the widget has no $rest zone to tap")
            }
            "resize" -> {
                val (w, h) = rest.split('x').map { it.trim().toInt() }
                widgetSize = w to h
                phone.resize(widget, w, h)
            }
            "open" -> phone.open()
            "click" -> {
                val nth = rest.substringAfterLast(" #", "").toIntOrNull()
                val text = if (nth == null) rest else rest.substringBeforeLast(" #")
                if ((nth ?: 1) !in 1..phone.screenTexts().count { it == text }) println("  nothing on screen shows \"$rest\"")
                else phone.click(text, nth ?: 1)
            }
            "grant", "deny" -> if (!phone.answerPermission(word == "grant")) println("  (no permission request is pending)")
            "wait" -> phone.runFor((rest.toDouble() * 1000).toLong())
            else -> error("unknown action: $action (tap, resize, open, click, grant, deny, wait)")
        }
        phone.runFor(1500)
    }

    /** Prints what the user sees now and writes the pictures. */
    private fun show() {
        // What was started: the app's own activities are started by the system, others only reported.
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            when {
                intent.component?.packageName == app.packageName -> phone.open(intent)
                intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS -> println("  permission dialog: " +
                    intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).orEmpty().joinToString() +
                    " (answer: grant or deny)")
                else -> println("  started outside the app: $intent")
            }
        }
        // When several toasts appear between two looks, only the latest one's text is printed,
        // unlike a phone, which shows each of them in turn.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            println("  toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        val view = phone.widgetView(widget)
        if (view != null) {
            val density = app.resources.displayMetrics.density
            val file = File(out, "%02d-widget.png".format(step))
            save(view, (widgetSize.first * density).toInt(), (widgetSize.second * density).toInt(), file)
            val texts = phone.widgetTexts(widget)
            val image = phone.widgetBitmap(widget)
            println("  widget: " + (if (image != null) "meteogram ${image.width}x${image.height} px" else "") +
                texts.joinToString(" | ") + " -> $file")
        }
        val activity = phone.openActivity
        if (activity == null) {
            println("  drawer: closed")
        } else {
            val file = File(out, "%02d-drawer.png".format(step))
            screenshot(activity, file)
            println("  drawer: " + phone.screenTexts().joinToString(" | ") + " -> $file")
        }
    }

    private fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        save(root, root.width, root.height, file)
    }

    private fun save(view: View, width: Int, height: Int, file: File) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

package dev.gonzalo.weatherwidget.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.util.SizeF
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent

class WeatherWidget : GlanceAppWidget() {

    override val sizeMode: SizeMode = SizeMode.Single

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent(ComposableSingletonsWeatherWidget.widgetContent)
    }

    companion object {
        const val SIZE_TAG = "WidgetSize"

        // Vertical space taken from the allotted height by the host.
        private const val HOST_V_PADDING_DP = 8f

        /** Current size of the widget, measured for the portrait render. */
        internal fun cellSize(context: Context, id: GlanceId): DpSize? = runCatching {
            // Any failure resolving the widget id or its options makes the whole call return null
            // instead of throwing.
            val widgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
            val options = AppWidgetManager.getInstance(context).getAppWidgetOptions(widgetId)
            sizeOf(context, options, portrait = true)
        }.getOrNull()

        /**
         * `portrait = true` for the portrait render (picks the tallest reported size),
         * `false` for landscape (picks the widest).
         */
        internal fun sizeOf(context: Context, options: Bundle, portrait: Boolean): DpSize? = runCatching {
            // Sizes reported by the launcher, if any.
            val actualSizes = options
                .getParcelableArrayList<SizeF>(AppWidgetManager.OPTION_APPWIDGET_SIZES)
                ?.filter { it.width > 0f && it.height > 0f }
            val raw = if (!actualSizes.isNullOrEmpty()) {
                // maxBy cannot throw here because the list was checked to be non-empty, with
                // zero-sized entries already filtered out.
                val pick = if (portrait) actualSizes.maxBy { it.height }
                else actualSizes.maxBy { it.width }
                DpSize(pick.width.dp, pick.height.dp)
            } else {
                // Fallback when real sizes missing: min*/max* bounds for the orientation.
                val minW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
                val maxW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
                val minH = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
                val maxH = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
                // Portrait pairs the narrower min width with the taller max height, and landscape
                // does the reverse.
                val w = if (portrait) minW else maxW
                val h = if (portrait) maxH else minH
                // Missing keys read as 0, so a bundle without bounds gives null rather than a zero
                // size.
                if (w <= 0 || h <= 0) return@runCatching null
                DpSize(w.dp, h.dp)
            }

            // Height reduced by HOST_V_PADDING_DP, but never below half of it.
            // The width is intentionally left unchanged.
            val result = DpSize(
                raw.width,
                (raw.height - HOST_V_PADDING_DP.dp).coerceAtLeast(raw.height * 0.5f),
            )
            // Worked numbers for the height rule: a raw height of 100dp becomes 92dp. A raw height
            // of 12dp becomes 6dp, since 12 - 8 = 4 is below half of 12.
            val density = context.resources.displayMetrics.density

            // Logged on every successful measurement under SIZE_TAG. sizes prints null when the
            // launcher reported no list, and the fallback bounds were used.
            Log.i(
                SIZE_TAG,
                "sizes=" + actualSizes +
                        " portrait=" + portrait +
                        " raw=" + raw +
                        " final=" + result +
                        " density=" + density)
            result
        }.getOrNull()
    }
}

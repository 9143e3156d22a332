/*
 * Holds shared Glance composable lambdas: the widget's root content, a two-line prompt for when
 * there is no data, and three lambdas that draw nothing.
 */
package dev.gonzalo.weatherwidget.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.layout.ColumnScope
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

/**
 * Composable lambdas singleton.
 */
internal object ComposableSingletonsWeatherWidget {
    /**
     * One shared instance that renders WidgetContent.
     */
    internal val widgetContent: @Composable () -> Unit = @Composable { WidgetContent() }

    /**
     * Main text over dimmer hint text; needs a ColumnScope receiver.
     */
    internal val emptyState: @Composable ColumnScope.() -> Unit = @Composable {
        Text(
            text = "Sin datos todav\u00eda",
            style = TextStyle(color = TEXT_MAIN, fontSize = 14.sp))
        Text(
            text = "Abre la app y pulsa Refrescar",
            style = TextStyle(color = TEXT_DIM, fontSize = 12.sp))
    }

    // Contenidos vacíos.
    internal val `lambda$409102554`: @Composable () -> Unit = @Composable { }

    internal val `lambda$1347864465`: @Composable () -> Unit = @Composable { }

    internal val `lambda$644001490`: @Composable () -> Unit = @Composable { }
}

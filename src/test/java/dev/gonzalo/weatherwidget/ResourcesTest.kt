/*
 * Checks under Robolectric that the font, the widget provider XML, its description string, the
 * preview drawable and the launcher icon all resolve through the ids in R. The XML check expects
 * the description attribute to hold a reference, @ followed by the string's numeric id, rather
 * than inline text.
 */
package dev.gonzalo.weatherwidget

import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.xmlpull.v1.XmlPullParser

/** The packaged resources resolve under the ids of the hand-written R. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun fontAndWidgetInfoResolveUnderTheHandWrittenIds() {
        assertNotNull(context.resources.getFont(R.font.jakarta))
        val parser = context.resources.getXml(R.xml.weather_widget_info)
        // Skips events until the root element; the loop body does nothing.
        while (parser.next() != XmlPullParser.START_TAG) Unit
        assertEquals("appwidget-provider", parser.name)
        val ns = "http://schemas.android.com/apk/res/android"
        assertEquals("@${R.string.widget_description}", parser.getAttributeValue(ns, "description"))
        assertEquals(
            "Meteograma con temperatura, lluvia, viento y UV de Breezy Weather",
            context.getString(R.string.widget_description),
        )
        assertNotNull(context.getDrawable(R.drawable.widget_preview))
        assertNotNull(context.getDrawable(R.mipmap.ic_launcher))
    }
}

// Stand-in for the phone (the Android system and its launcher) under Robolectric, not a real
// device: it does the system's part only, through the app's own manifest, receivers and intents.
package phone

import android.content.ContentProvider
import android.content.Context
import android.content.pm.PackageManager
import org.robolectric.Robolectric

object Phone {
    /**
     * What Android does as the app's process starts: creates each ContentProvider its manifest
     * declares (androidx.startup's InitializationProvider among them, which starts WorkManager).
     */
    fun startApp(context: Context) {
        val flags = PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA
        context.packageManager.getPackageInfo(context.packageName, flags).providers.orEmpty().forEach { info ->
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(info.name) as Class<ContentProvider>
            Robolectric.buildContentProvider(type).create(info)
        }
    }
}

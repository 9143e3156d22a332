// Stand-in for the weather provider app (package org.dorlaza), not the real app: installs it in
// Robolectric's package manager as on a phone (enabled, declaring the dangerous permission
// READ_PROVIDER, with a launcher activity) and registers its WeatherProvider.
package org.dorlaza

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PermissionInfo
import android.content.pm.ProviderInfo
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object ProviderApp {
    const val PACKAGE = "org.dorlaza"
    const val PERMISSION = "org.dorlaza.READ_PROVIDER"
    const val AUTHORITY = "org.dorlaza.provider.weather"

    /** System property with the path of the data file the provider serves. */
    const val DATA_PROPERTY = "provider.data"

    /** The app's launcher activity: it only shows that the app was opened. */
    class LauncherActivity : Activity()

    fun install(context: Context) {
        val app = ApplicationInfo().apply {
            packageName = PACKAGE
            enabled = true
        }
        val launcher = ActivityInfo().apply {
            name = LauncherActivity::class.java.name
            packageName = PACKAGE
            applicationInfo = app
            exported = true
        }
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = PACKAGE
            applicationInfo = app
            permissions = arrayOf(PermissionInfo().apply {
                name = PERMISSION
                packageName = PACKAGE
                protectionLevel = PermissionInfo.PROTECTION_DANGEROUS
            })
        })
        pm.addOrUpdateActivity(launcher)
        pm.addIntentFilterForActivity(
            ComponentName(PACKAGE, launcher.name),
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        Robolectric.buildContentProvider(WeatherProvider::class.java).create(ProviderInfo().apply {
            authority = AUTHORITY
            packageName = PACKAGE
            name = WeatherProvider::class.java.name
            applicationInfo = app
            readPermission = PERMISSION
        })
    }
}

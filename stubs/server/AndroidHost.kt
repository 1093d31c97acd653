/*
 * Host duty the system performs and Robolectric leaves out (not product code): at process start
 * Android installs every content provider the app's manifest declares (here Firebase's
 * FirebaseInitProvider, which starts FirebaseApp from res/values/google_services.xml). Tests and
 * the launcher call installProviders() once the application exists.
 */
package com.telmelin.stubs

import android.content.ContentProvider
import android.content.pm.PackageManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

object AndroidHost {
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    fun installProviders() {
        val app = RuntimeEnvironment.getApplication()
        val providers = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers ?: return
        for (info in providers.sortedByDescending { it.initOrder }) {
            val type = Class.forName(info.name) as Class<ContentProvider>
            Robolectric.buildContentProvider(type).create(info)
        }
    }
}

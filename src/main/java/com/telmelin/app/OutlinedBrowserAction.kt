/*
 * Click handler of the forced update card's outlined button: opens the APK download in the
 * browser through AppUpdateManager.openBrowserDownload.
 */
package com.telmelin.app

import android.content.Context
import com.telmelin.app.data.model.AppVersionInfo
import com.telmelin.app.update.AppUpdateManager

class OutlinedBrowserAction(
    private val context: Context,
    private val info: AppVersionInfo,
) : () -> Unit {
    override fun invoke() {
        AppUpdateManager.openBrowserDownload(context, info)
    }
}

/*
 * Click handler of the forced update card's main button: sets isDownloading to true before
 * calling AppUpdateManager.startDownloadAndInstall. The forced card has no dialog state to hide.
 */
package com.telmelin.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.telmelin.app.data.model.AppVersionInfo
import com.telmelin.app.update.AppUpdateManager

class UpdateNowAction(
    private val context: Context,
    private val info: AppVersionInfo,
    private val isDownloading: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        isDownloading.value = true
        AppUpdateManager.startDownloadAndInstall(context, info)
    }
}

/*
 * Test support for the sponsor ads: fetching the stand-in's ad config into the shared
 * SponsorAdManager, and finding the web view an ad is shown in.
 */
package com.telmelin.app.util

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.telmelin.app.data.waitOnMain
import com.telmelin.stubs.StubServer

/** Puts the given settings on the stand-in (when given) and waits until SponsorAdManager has fetched its config. */
fun fetchAdConfig(context: Context, settings: String? = null) {
    settings?.let { StubServer.setSettings(it) }
    val version = SponsorAdManager.configVersion
    SponsorAdManager.fetchRemoteConfig(context)
    waitOnMain("ad config") { SponsorAdManager.configVersion != version }
}

/** SponsorAdManager's config fetched with [settings]; the stand-in's settings are back at their defaults before and after. */
fun fetchAdConfigThenReset(context: Context, settings: String) {
    StubServer.resetSettings()
    fetchAdConfig(context, settings)
    StubServer.resetSettings()
}

/** The first WebView in a view tree, or null. */
fun webViewIn(v: View): WebView? =
    v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webViewIn(g.getChildAt(it)) } }

/*
 * Builds the intent that opens the sponsor page for a download unlock. The caller names no
 * placement, so the page is the general sponsor URL, flagged as a download ad.
 */
package com.telmelin.app.ui.components

import android.content.Context
import android.content.Intent
import com.telmelin.app.ui.sponsor.SponsorWebViewActivity
import com.telmelin.app.util.SponsorAdManager

fun SponsorIntent(context: Context): Intent =
    Intent(context, SponsorWebViewActivity::class.java).apply {
        putExtra("EXTRA_TARGET_URL", SponsorAdManager.sponsorUrl)
        putExtra("EXTRA_IS_DOWNLOAD_AD", true)
    }

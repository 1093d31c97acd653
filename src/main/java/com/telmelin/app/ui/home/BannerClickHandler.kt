/*
 * Turns a banner tap into one onMediaClick call with the navigation path, subject id and subject
 * type.
 */
package com.telmelin.app.ui.home

import com.telmelin.app.data.model.BannerItem

internal class BannerClickHandler(
        private val onMediaClick: (String, String, Int) -> Unit
) : (BannerItem) -> Unit {
    override fun invoke(banner: BannerItem) {
        // An empty detailPath falls back to subjectId, e.g. "" and "42" give "42".
        val navigationPath = banner.detailPath.ifEmpty { banner.subjectId }
        onMediaClick(navigationPath, banner.subjectId, banner.subjectType)
    }
}

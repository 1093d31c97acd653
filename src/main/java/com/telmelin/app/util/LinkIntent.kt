/*
 * The intent a link opens outside the app. An intent:// link becomes the intent it names, as a
 * browser would open it: only an activity that accepts web links, with no fixed component of this
 * or any app. Any other link is a plain view of its URI.
 */
package com.telmelin.app.util

import android.content.Intent
import android.net.Uri

fun linkIntent(url: String): Intent = if (url.startsWith("intent://")) {
    Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
        addCategory(Intent.CATEGORY_BROWSABLE)
        component = null
        selector = null
    }
} else {
    Intent(Intent.ACTION_VIEW, Uri.parse(url))
}

/*
 * A Gson-mapped stream or download entry whose computed getters turn raw JSON fields into a usable
 * absolute URL and display strings. The url getter picks a link and unwraps an embedded source_url
 * parameter. It then prefixes relative paths with the media host. Size may arrive as a number or a
 * numeric string.
 */
package com.telmelin.app.data.model

import android.net.Uri
import com.google.gson.annotations.SerializedName

// ── Resource / download entry ─────────────────────────────────────

data class StreamResource(
    @SerializedName("resourceId")  val resourceId: String = "",
    @SerializedName("resourceLink") val resourceLink: String = "",
    @SerializedName("url")          val rawUrl: String? = null,
    @SerializedName("proxyUrl")     val proxyUrl: String? = null,
    @SerializedName("resolution")  val resolution: Int? = 720,
    @SerializedName("size")         val sizeRaw: Any? = null,
    @SerializedName("quality")      val quality: String? = "",
    @SerializedName("format")       val format: String? = ""
) {
    val url: String get() {
        // A null or blank rawUrl falls back to resourceLink, so the link from either JSON key is
        // used.
        var resolvedUrl = if (rawUrl.isNullOrBlank()) resourceLink else rawUrl
        if (resolvedUrl.contains("source_url=")) {
            try {
                val uri = Uri.parse(resolvedUrl)
                val embedded = uri.getQueryParameter("source_url")
                // Only an absolute http(s) embedded value replaces the link, and any parse failure
                // is swallowed so the original link is kept.
                if (!embedded.isNullOrBlank() && (embedded.startsWith("http://") || embedded.startsWith("https://"))) {
                    resolvedUrl = embedded
                }
            } catch (_: Exception) {}
        }
        // Relative links are resolved against the default media host
        if (!resolvedUrl.startsWith("http://") && !resolvedUrl.startsWith("https://")) {
            // Trimming the host's trailing slash avoids a double slash: "/v/a.mp4" becomes host
            // plus "/v/a.mp4", while "v/a.mp4" gets a slash inserted.
            resolvedUrl = if (resolvedUrl.startsWith("/")) {
                "${"https://media-host.example/".trimEnd('/')}$resolvedUrl"
            } else {
                // A blank link stays "" rather than becoming the bare host.
                if (resolvedUrl.isNotBlank()) "${"https://media-host.example/".trimEnd('/')}/$resolvedUrl" else ""
            }
        }
        return resolvedUrl
    }
    val displayResolution: String get() {
        // A null resolution counts as 0 and falls to the else branch; for example, 2160 yields
        // "2160".
        val resValue = resolution ?: 0
        return when {
            resValue == 1080 || resValue == 720 || resValue == 480 || resValue == 360 -> {
                ""
            }
            resValue > 0 -> "$resValue"
            else -> ""
        }
    }

    val displaySize: String get() {
        // Unparseable or missing sizes become 0 and produce "".
        val sizeLong = when (val size = sizeRaw) {
            is Number -> size.toLong()
            is String -> size.toLongOrNull() ?: 0L
            else -> 0L
        }
        return if (sizeLong > 0) {
            // Integer division by 1,048,576 truncates, so 5,500,000 bytes gives 5.
            val mb = sizeLong / (1024 * 1024)
            if (mb >= 1024) "".format(mb / 1024.0) else "$mb"
        } else ""
    }
}

/*
 * One subtitle track with display label, language code and file url, defaulting to English when
 * fields are absent.
 */
package com.telmelin.app.data.model

import com.google.gson.annotations.SerializedName

data class CaptionItem(
    @SerializedName("label") val label: String = "English",
    @SerializedName("lang")  val lang:  String = "en",
    @SerializedName("url")   val url:   String = "",
)

/*
 * Holds the list array of caption tracks, which is empty when the field is absent.
 */
package com.telmelin.app.data.model

import com.google.gson.annotations.SerializedName

data class CaptionsData(
    @SerializedName("list") val list: List<CaptionItem> = emptyList(),
)

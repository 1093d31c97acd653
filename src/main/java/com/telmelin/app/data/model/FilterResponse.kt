/*
 * Gson result of a filter query, where items stays null when its key is absent.
 */
package com.telmelin.app.data.model

import com.google.gson.annotations.SerializedName

data class FilterResponse(
    @SerializedName("items")
    val items: List<SubjectSummary>? = null,
)

/*
 * Gson wrapper for search results. items defaults to null rather than an empty list.
 */
package com.telmelin.app.data.model

import com.google.gson.annotations.SerializedName

data class SearchResponse(
    @SerializedName("items") val items: List<SubjectSummary>? = null
)

package com.telmelin.app.data.model

import com.google.gson.annotations.SerializedName

// ----------------------------------------------------------------
// Search
// ----------------------------------------------------------------
data class SearchRequest(
    @SerializedName("keyword")     val keyword: String = "",
    @SerializedName("page")        val page: Int = 1,
    @SerializedName("perPage")     val perPage: Int = 24,
    @SerializedName("subjectType") val subjectType: Int = 0
)

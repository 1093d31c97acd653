/*
 * Gson body for a paged filter query. Every field has a default, so FilterRequest(page = 2) also
 * sends pageSize 18, genre All, sort recommend and year All.
 */
package com.telmelin.app.data.model

import com.google.gson.annotations.SerializedName

data class FilterRequest(
    @SerializedName("page")
    val page: Int = 1,
    @SerializedName("pageSize")
    val pageSize: Int = 18,
    @SerializedName("subjectType")
    val subjectType: Int = 1,
    @SerializedName("genre")
    val genre: String = "All",
    @SerializedName("sort")
    val sort: String = "recommend",
    @SerializedName("year")
    val year: String = "All",
)

/*
 * Gson model of one home-feed section. Its content arrives in subjects or banner, type defaults to
 * an empty string, and the other fields default to null.
 */
package com.telmelin.app.data.model

import com.google.gson.annotations.SerializedName

data class HomeSection(
    @SerializedName("type")
    val type: String = "",
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("subjects")
    val subjects: List<SubjectSummary>? = null,
    @SerializedName("banner")
    val banner: HomeBannerSection? = null,
)

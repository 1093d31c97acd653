package com.telmelin.app.data.model

import com.google.gson.annotations.SerializedName

// ── Captions ──────────────────────────────────────────────────────
data class CaptionsResponse(
    @SerializedName("code") val code: Int = 0,
    @SerializedName("data") val data: CaptionsData? = null,
)

/*
 * Generic JSON envelope with an optional status code, message and typed payload.
 */
package com.telmelin.app.data.model

import com.google.gson.annotations.SerializedName

data class ApiResponse<T>(
    @SerializedName("code") val code: Int? = 0,
    @SerializedName("message") val message: String? = null,
    @SerializedName("data") val data: T? = null,
)

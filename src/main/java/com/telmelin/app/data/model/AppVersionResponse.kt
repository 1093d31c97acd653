/*
 * Wraps the release description, which may be null, under the "version" key.
 */
package com.telmelin.app.data.model

import com.google.gson.annotations.SerializedName

data class AppVersionResponse(
    @SerializedName("version") val version: AppVersionInfo? = null,
)

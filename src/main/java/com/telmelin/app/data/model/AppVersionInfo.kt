/*
 * Describes an app release parsed by Gson: version code and name, download URL, whether updating
 * is mandatory, and optional notes.
 */
package com.telmelin.app.data.model

import com.google.gson.annotations.SerializedName

data class AppVersionInfo(
    @SerializedName("versionCode") val versionCode: Int = 1,
    @SerializedName("versionName") val versionName: String = "1.0.0",
    @SerializedName("apkUrl") val apkUrl: String = "",
    @SerializedName("mustUpdate") val mustUpdate: Boolean = false,
    @SerializedName("releaseNotes") val releaseNotes: String? = null,
)

/*
 * Gson wrapper holding StreamResource entries under the "list" key, empty by default.
 */
package com.telmelin.app.data.model

import com.google.gson.annotations.SerializedName

data class ResourceList(
    @SerializedName("list")   val list: List<StreamResource> = emptyList()
)

/*
 * Hands the chosen resource to the caller's download callback, or does nothing.
 */
package com.telmelin.app.ui.details

import com.telmelin.app.data.model.StreamResource

// Starts the download only when a quality has been chosen.
internal fun DownloadSelectAction(
    selectedRes: StreamResource?,
    onDownloadSelected: (StreamResource) -> Unit
) {
    // The null check smart-casts selectedRes, so the callback receives a non-null StreamResource.
    if (selectedRes != null) {
        onDownloadSelected(selectedRes)
    }
}

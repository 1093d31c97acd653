/*
 * Click callback that passes one summary's path, id and type to the supplied media-click handler.
 */
package com.telmelin.app.ui.explore

import com.telmelin.app.data.model.SubjectSummary

internal class MediaClickAction(
    private val item: SubjectSummary,
    private val onMediaClick: (String, String, Int) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // An empty detail path falls back to the subject id, so detailPath "" with subjectId "42"
        // sends "42" twice.
        val actualDetailPath = item.detailPath.ifEmpty { item.subjectId }
        onMediaClick(actualDetailPath, item.subjectId, item.subjectType)
    }
}

/*
 * Wraps a subject in a no-argument click handler. It passes the detail path to a callback, or the
 * id when that path is empty, followed by the id and the type.
 */
package com.telmelin.app.ui.home

import com.telmelin.app.data.model.SubjectSummary

private class MediaClickAction(
    private val subject: SubjectSummary,
    private val onMediaClick: (String, String, Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        onMediaClick(
            subject.detailPath.ifEmpty { subject.subjectId },
            subject.subjectId,
            subject.subjectType
        )
    }
}

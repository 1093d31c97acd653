/*
 * Keys a row by its index plus its first subject's id, which is empty for an empty row.
 */
package com.telmelin.app.ui.home

import com.telmelin.app.data.model.SubjectSummary

internal val HomeRowKey: (Int, List<SubjectSummary>) -> Any =
    { rowIndex, row ->
        "hrow_${rowIndex}_${row.firstOrNull()?.subjectId.orEmpty()}"
    }

/*
 * Callback for the details page's My List action: stores the title in FavoritesManager, where the
 * My List screen lists it, and shows a short "Added to My List" toast.
 */
package com.telmelin.app.ui.details

import android.content.Context
import android.widget.Toast
import com.telmelin.app.data.local.FavoritesManager
import com.telmelin.app.data.model.SubjectDetail
import com.telmelin.app.data.model.SubjectSummary

internal class DetailsAddToListToast(
    private val context: Context,
    private val item: SubjectDetail,
    private val detailPath: String,
) : (() -> Unit) {
    override fun invoke() {
        // Kept as a summary, the shape the list's poster cards draw.
        FavoritesManager.addFavorite(
            context,
            SubjectSummary(
                subjectIdRaw = item.subjectId,
                title = item.title,
                coverRaw = item.coverUrl,
                imdbRatingValueRaw = item.imdbRatingValueRaw,
                releaseDate = item.releaseDate,
                genreRaw = item.genreRaw,
                detailPathRaw = detailPath.ifEmpty { item.detailPath },
                subjectType = item.subjectType
            )
        )
        Toast.makeText(context, "Added to My List", Toast.LENGTH_SHORT).show()
    }
}

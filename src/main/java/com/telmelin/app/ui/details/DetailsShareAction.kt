/*
 * Share callback that builds a plain-text ACTION_SEND intent holding the subject's title and a
 * link containing detailPath, then opens the system chooser from the given Context. Any exception
 * raised while building or launching the intent is caught and dropped.
 */
package com.telmelin.app.ui.details

import android.content.Context
import android.content.Intent
import com.telmelin.app.data.model.SubjectDetail

internal class DetailsShareAction(
    private val context: Context,
    private val item: SubjectDetail,
    private val detailPath: String,
) : (() -> Unit) {
    override fun invoke() {
        try {
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(
                    Intent.EXTRA_TEXT,
                    "🎬 Watch ${item.title} in HD for FREE on Cinema Hub!\n\n👉 Watch Now: https://cinemahub.example/movie/$detailPath\n📲 Download App: https://cinemahub.example/download"
                )
            }
            context.startActivity(Intent.createChooser(shareIntent, "Share with"))
        } catch (e: Exception) {}
    }
}

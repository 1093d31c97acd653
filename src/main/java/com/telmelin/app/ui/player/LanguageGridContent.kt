/*
 * Fills a lazy grid with one LanguageGridItem for each entry of
 * SubtitleTtsManager.SUPPORTED_LANGUAGES. All tiles share selectedLang, so a tap updates the
 * highlight in every tile.
 */
package com.telmelin.app.ui.player

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState

import com.telmelin.app.util.SubtitleTtsManager

internal class LanguageGridContent(
    val selectedLang: MutableState<String>
) : (LazyGridScope) -> Unit {
    override fun invoke(gridScope: LazyGridScope) {
        val supportedLanguages = SubtitleTtsManager.SUPPORTED_LANGUAGES
        // With a null key, items are identified by position. NoContentType gives every tile the same
        // null content type.
        gridScope.items(
            count = supportedLanguages.size,
            key = null,
            contentType = LanguageContentType(
                NoContentType,
                supportedLanguages
            ),
            itemContent = {
                LanguageGridItem(
                    supportedLanguages[it],
                    selectedLang
                )
            }
        )
    }
}

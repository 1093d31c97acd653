/*
 * Keeps two capture-free icon composables for the live TV screen as single shared values, both
 * tinted with the theme's textMuted color so they follow that one setting.
 */
package com.telmelin.app.ui.livetv

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telmelin.app.ui.theme.textMuted

/**
 * Stable references to the @Composable icon lambdas of the
 * live TV screen that capture nothing.
 */
@Suppress("ObjectPropertiesAbuse", "MagicNumber", "MatchingDeclarationName")
object LiveTvScreenIcons {

    /**
     * Close icon at the default size, labelled Close for accessibility.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = "Close",
            tint = textMuted
        )
    }

    /**
     * Same close glyph shrunk to 12 dp and labelled Clear, so screen readers announce a different
     * action.
     */
    internal val clearIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = "Clear",
            modifier = Modifier.size(12.dp),
            tint = textMuted
        )
    }
}

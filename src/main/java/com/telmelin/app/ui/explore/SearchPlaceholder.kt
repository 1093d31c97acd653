/*
 * Decoration box for a text field that shows a muted "Filter..." hint only while the shared query
 * state is empty.
 */
package com.telmelin.app.ui.explore

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.telmelin.app.ui.theme.textMuted

internal class SearchPlaceholder(
    private val searchQuery: MutableState<String>,
) : @Composable (@Composable () -> Unit) -> Unit {
    @Composable
    override fun invoke(innerTextField: @Composable () -> Unit) {
        if (searchQuery.value.isEmpty()) {
            Text(
                text = "Filter...",
                color = textMuted,
                fontSize = 11.sp,
            )
        }
        // The inner field is emitted on every composition, empty or not, so the editable text is
        // never dropped along with the hint.
        innerTextField()
    }
}

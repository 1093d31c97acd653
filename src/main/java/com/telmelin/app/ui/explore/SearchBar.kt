/*
 * Compact search row with a cyan magnifier icon, a single-line field bound two-way to the shared
 * query state, and a clear button present only while text exists. Every read of searchQuery.value
 * happens during composition, so each keystroke recomposes the row and toggles both the hint and
 * the clear button together. The focus manager is used only by the IME Search key.
 */
package com.telmelin.app.ui.explore

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telmelin.app.ui.theme.accentCyan
import com.telmelin.app.ui.theme.textMuted

@Composable
internal fun SearchBar(
    searchQuery: MutableState<String>,
    focusManager: FocusManager
) {
    Row(
        modifier = Modifier.padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = "Search",
            modifier = Modifier.size(13.dp),
            tint = accentCyan
        )
        Spacer(Modifier.width(4.dp))
        // The field takes all width left after the icon, the 4dp spacer and any clear button.
        // Edits reach the screen only through onValueChange, because the shown value is read back
        // from the state. The Search IME key just clears focus and starts no query itself.
        BasicTextField(
            value = searchQuery.value,
            onValueChange = { searchQuery.value = it },
            modifier = Modifier.weight(1f),
            textStyle = TextStyle(
                color = Color.White,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Medium
            ),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                focusManager.clearFocus()
            }),
            singleLine = true,
            decorationBox = { innerTextField ->
                if (searchQuery.value.isEmpty()) {
                    // Shown only while the query is empty; the first typed character removes it on
                    // the next recomposition.
                    Text("Filter...", color = textMuted, fontSize = 11.sp)
                }
                innerTextField()
            }
        )
        // Present only for a non-empty query; clicking sets the state to "", which removes the
        // button and brings the hint back.
        if (searchQuery.value.isNotEmpty()) {
            IconButton(
                onClick = { searchQuery.value = "" },
                modifier = Modifier.size(16.dp),
                content = {
                    Icon(
                        Icons.Default.Close,
                        contentDescription = "Clear",
                        modifier = Modifier.size(12.dp),
                        tint = textMuted
                    )
                }
            )
        }
    }
}

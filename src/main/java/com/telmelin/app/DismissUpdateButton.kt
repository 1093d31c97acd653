/*
 * Text button that hides the update dialog by setting the caller's showUpdateDialog to false,
 * keeping one remembered click lambda across recompositions.
 */
package com.telmelin.app

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun DismissUpdateButton(showUpdateDialog: androidx.compose.runtime.MutableState<Boolean>) {
    TextButton(
        onClick = remember { { showUpdateDialog.value = false } },
    ) {
        DismissButtonLabel()
    }
}

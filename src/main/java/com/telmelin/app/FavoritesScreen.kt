/*
 * My List: the titles added from their details pages, read from FavoritesManager, as a grid of
 * poster cards. Tapping a card opens its details; its close button takes it off the list.
 */
package com.telmelin.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telmelin.app.data.local.FavoritesManager
import com.telmelin.app.ui.components.ListStatus
import com.telmelin.app.ui.explore.RemovableMediaCard
import com.telmelin.app.ui.theme.TextPrimary

/**
 * onNavigate receives the tapped favorite's detailPath and subjectId. The list is read when this
 * composable enters composition and after each removal; nothing else refreshes it.
 */
@Composable
fun FavoritesScreen(onNavigate: (path: String, subjectId: String) -> Unit) {
    val context = LocalContext.current
    // Holds a snapshot from FavoritesManager; the grid redraws only when this state is assigned.
    val favorites = remember { mutableStateOf(FavoritesManager.getFavorites(context)) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
    ) {
        Text(
            text = "My List",
            color = TextPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Black,
            modifier = Modifier.padding(start = 16.dp, top = 12.dp)
        )
        // An empty list replaces the whole grid with the status message.
        if (favorites.value.isEmpty()) {
            ListStatus("Your list is empty. Add titles from their details page.")
        } else {
            // Adaptive fits as many columns of at least 118 dp as it can. Example: 360 dp minus 28
            // dp padding leaves 332 dp, and (332 + 10) / (118 + 10) gives 2 columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(118.dp),
                contentPadding = PaddingValues(14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // After removeFavorite, the list is re-read from the manager instead of dropping
                // the item locally, so the grid shows what the manager now holds.
                items(favorites.value) { item ->
                    RemovableMediaCard(
                        item = item,
                        onClick = { onNavigate(item.detailPath, item.subjectId) },
                        onRemove = {
                            FavoritesManager.removeFavorite(context, item)
                            favorites.value = FavoritesManager.getFavorites(context)
                        }
                    )
                }
            }
        }
    }
}

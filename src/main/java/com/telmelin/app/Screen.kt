/*
 * Defines the app's navigation destinations as a closed set of singleton screens, each carrying
 * the label and Material icon shown for it, so code can match on every destination without an else
 * branch.
 */
package com.telmelin.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SportsCricket
import androidx.compose.material.icons.filled.Tv
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Navigation Screen Definitions
 */
sealed class Screen(val title: String, val icon: ImageVector) {
    /**
     * Each object passes a fixed title and icon, so equality checks between destinations are
     * identity checks on these singletons.
     */
    object Home : Screen("Home", Icons.Default.Home)
    object LiveEvents : Screen("Live Events", Icons.Default.SportsCricket)
    object LiveTv : Screen("Live TV", Icons.Default.Tv)
    object Search : Screen("Search", Icons.Default.Search)
    object Downloads : Screen("Downloads", Icons.Default.FileDownload)
    object Account : Screen("Account", Icons.Default.Person)
    object Category : Screen("Categories", Icons.Default.Category)
    object Favorites : Screen("My List", Icons.Default.Favorite)
    object History : Screen("Watch History", Icons.Default.History)
    object Details : Screen("Details", Icons.Default.Info)
}

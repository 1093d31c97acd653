/*
 * Suspends while the repository loads the home feed sections and returns them unchanged.
 */
package com.telmelin.app.ui.home

import com.telmelin.app.data.model.HomeSection
import com.telmelin.app.data.repository.MovieRepository

internal suspend fun fetchHomeFeed(repository: MovieRepository): List<HomeSection> =
    repository.getHomeFeed()

/*
 * Suspends while the repository loads banners and returns its list unchanged.
 */
package com.telmelin.app.ui.home

import com.telmelin.app.data.model.BannerItem
import com.telmelin.app.data.repository.MovieRepository

internal suspend fun fetchBanners(repository: MovieRepository): List<BannerItem> =
    repository.getBanners()

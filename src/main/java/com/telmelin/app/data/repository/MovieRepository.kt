/*
 * Fetches catalogue, detail, stream, caption, search, live and version data from the shared
 * Retrofit ApiService and turns each HTTP response into a plain result. Every public method
 * returns an empty list or null when the status is unsuccessful, the body is missing or the call
 * throws, so callers never see an exception or a status code. Title lists shown to the user are
 * passed through AdultContentFilter.isAdult before returning, while streams, captions, live items
 * and version info are returned as received. Only the api reference is held, so calls may come in
 * any order.
 */
package com.telmelin.app.data.repository

import com.telmelin.app.data.api.ApiService
import com.telmelin.app.data.api.RetrofitClient
import com.telmelin.app.data.model.AppVersionInfo
import com.telmelin.app.data.model.BannerItem
import com.telmelin.app.data.model.CaptionItem
import com.telmelin.app.data.model.FilterRequest
import com.telmelin.app.data.model.HomeSection
import com.telmelin.app.data.model.LiveSportItem
import com.telmelin.app.data.model.LiveTvChannel
import com.telmelin.app.data.model.SearchRequest
import com.telmelin.app.data.model.StreamResource
import com.telmelin.app.data.model.SubjectDetail
import com.telmelin.app.data.model.SubjectSummary
import com.telmelin.app.util.AdultContentFilter

class MovieRepository {
    /**
     * Taken once from RetrofitClient when the repository is built; every method goes through this
     * one client.
     */
    private val api: ApiService = RetrofitClient.apiService

    /**
     * A banner is kept only when isAdult is false for its title, its subject's genres (null when
     * there is no subject), its detail path and its image URL.
     */
    suspend fun getBanners(): List<BannerItem> {
        return try {
            val response = api.getBanners()
            if (response.isSuccessful) {
                val data = response.body()?.data
                (data?.list ?: emptyList()).filter {
                    !AdultContentFilter.isAdult(it.title, it.subject?.genres, it.detailPath, it.imageUrl)
                }
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Removes adult subjects and adult banner items from each section, then drops sections left
     * with neither; a section whose three subjects are all adult and which has no banner
     * disappears, but one with no subjects and one clean banner item stays.
     */
    suspend fun getHomeFeed(): List<HomeSection> {
        return try {
            val response = api.getHomeFeed()
            if (response.isSuccessful) {
                val data = response.body()?.data
                (data?.items ?: emptyList())
                    .map { section ->
                        val filteredSubjects = section.subjects?.filterNot {
                            AdultContentFilter.isAdult(it.title, it.genres, it.detailPath, it.coverUrl)
                        }
                        val filteredBanners = section.banner?.items?.filterNot {
                            AdultContentFilter.isAdult(it.title, it.subject?.genres, it.detailPath, it.imageUrl)
                        }
                        // copy keeps the section's other fields, and a null banner stays null
                        // because the safe call yields null rather than an empty banner.
                        section.copy(
                            subjects = filteredSubjects,
                            banner = section.banner?.copy(items = filteredBanners ?: emptyList())
                        )
                    }
                    .filter { section ->
                        !section.subjects.isNullOrEmpty() || !section.banner?.items.isNullOrEmpty()
                    }
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun filterContent(
        page: Int = 1,
        subjectType: Int = 1,
        genre: String = "All",
        sort: String = "recommend",
        year: String = "All"
    ): List<SubjectSummary> {
        return try {
            // The page size is fixed at 24; only page, type, genre, sort and year come from the
            // caller.
            val request = FilterRequest(page, 24, subjectType, genre, sort, year)
            val response = api.filterContent(request)
            if (response.isSuccessful) {
                (response.body()?.data?.items ?: emptyList()).filterNot { item ->
                    AdultContentFilter.isAdult(item.title, item.genres, item.detailPath, item.coverUrl)
                }
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Maps a category label to one or two requests for the same page, and any label other than the
     * five listed gives an empty list. Anime leaves subjectType at its default of 1. Merged
     * categories wait for both requests in turn, so one page can hold results from both.
     */
    suspend fun getCategoryContent(category: String, page: Int = 1): List<SubjectSummary> {
        return try {
            when (category) {
                "Movies" -> filterContent(page, 1, sort = "recommend")
                "TV Shows" -> filterContent(page, 2, sort = "recommend")
                "Anime" -> mergeResults(
                    filterContent(page, genre = "Animation", sort = "recommend"),
                    search("Anime", page)
                )
                "Hindi Dub" -> mergeResults(search("Hindi", page), search("Dubbed", page))
                "Bengali" -> mergeResults(search("Bengali", page), search("Bangla", page))
                else -> emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    // Joins two result pages, drops duplicates (by subject id, or detail path when the id is empty)
    // and removes adult content.
    private fun mergeResults(first: List<SubjectSummary>, second: List<SubjectSummary>): List<SubjectSummary> {
        // distinctBy keeps the first occurrence, so when both lists hold the same key the entry
        // from first is kept and the items of first come before those of second.
        return (first + second)
            .distinctBy { it.subjectId.ifEmpty { it.detailPath } }
            .filterNot { item ->
                AdultContentFilter.isAdult(item.title, item.genres, item.detailPath, item.coverUrl)
            }
    }

    /**
     * A failed request, an error status and an empty body all come back as null, so the caller
     * cannot tell them apart.
     */
    suspend fun getDetail(detailPath: String, subjectId: String = ""): SubjectDetail? {
        return try {
            val response = api.getDetail(detailPath, subjectId)
            if (response.isSuccessful) {
                response.body()?.data
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Season and episode default to 1, so a movie and the first episode of a series are requested
     * with the same numbers.
     */
    suspend fun getStreamingResources(
        subjectId: String,
        detailPath: String,
        season: Int = 1,
        episode: Int = 1
    ): List<StreamResource> {
        return try {
            val response = api.getResource(subjectId, detailPath, season, episode)
            if (response.isSuccessful) {
                response.body()?.data?.list ?: emptyList()
            } else {
                emptyList()
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // The caller's coroutine was cancelled; that is no empty answer
            throw e
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Only subjectId is required, and the empty-string defaults are passed to the api unchanged.
     */
    suspend fun getCaptions(
        subjectId: String,
        detailPath: String = "",
        season: Int = 1,
        episode: Int = 1,
        resourceId: String = ""
    ): List<CaptionItem> {
        return try {
            val response = api.getCaptions(subjectId, detailPath, season, episode, resourceId)
            if (response.isSuccessful) {
                response.body()?.data?.list ?: emptyList()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun search(query: String, page: Int = 1): List<SubjectSummary> {
        return try {
            val request = SearchRequest(keyword = query, page = page)
            val response = api.search(request)
            if (response.isSuccessful) {
                (response.body()?.data?.items ?: emptyList()).filterNot { item ->
                    AdultContentFilter.isAdult(item.title, item.genres, item.detailPath, item.coverUrl)
                }
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun getLiveSports(): List<LiveSportItem> {
        return try {
            val response = api.getLiveSports()
            if (response.isSuccessful) {
                // Live sports and live TV read the list from the top level of the body, not from
                // data as the catalogue calls do.
                response.body()?.list ?: emptyList()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun getLiveTvChannels(): List<LiveTvChannel> {
        return try {
            val response = api.getLiveTvChannels()
            if (response.isSuccessful) {
                response.body()?.list ?: emptyList()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun checkAppVersion(): AppVersionInfo? {
        return try {
            val response = api.getAppVersion()
            if (response.isSuccessful) {
                // Gives the version object from the body, or null on an error status, an empty
                // body or a thrown exception.
                response.body()?.version
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }
}

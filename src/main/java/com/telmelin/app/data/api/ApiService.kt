/*
 * Declares the backend's HTTP endpoints as Retrofit suspend functions, which
 * RetrofitClient.apiService turns into a live client against its base URL. Content calls wrap
 * their payloads in ApiResponse, while the app, ad, referral and telemetry calls exchange untyped
 * maps. Every call returns Response, so non-2xx statuses come back as values the caller must
 * check, while network failures throw from the coroutine.
 */
package com.telmelin.app.data.api

import com.telmelin.app.data.model.ApiResponse
import com.telmelin.app.data.model.AppVersionResponse
import com.telmelin.app.data.model.BannerList
import com.telmelin.app.data.model.CaptionsResponse
import com.telmelin.app.data.model.FilterRequest
import com.telmelin.app.data.model.FilterResponse
import com.telmelin.app.data.model.HomeFeed
import com.telmelin.app.data.model.LiveSportsResponse
import com.telmelin.app.data.model.LiveTvResponse
import com.telmelin.app.data.model.ResourceList
import com.telmelin.app.data.model.SearchRequest
import com.telmelin.app.data.model.SearchResponse
import com.telmelin.app.data.model.SubjectDetail
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {

    /**
     * Default arguments are evaluated on every call, so unless a caller passes t, each request
     * carries the current epoch milliseconds, and se/ep fall back to season 1, episode 1.
     */
    @GET("api/resource")
    suspend fun getResource(
        @Query("subjectId") subjectId: String,
        @Query("detailPath") detailPath: String,
        @Query("se") season: Int = 1,
        @Query("ep") episode: Int = 1,
        @Query("t") timestamp: Long = System.currentTimeMillis()
    ): Response<ApiResponse<ResourceList>>

    /**
     * The body is parsed as CaptionsResponse directly rather than inside ApiResponse, and empty
     * detailPath and resourceId are still sent as empty query values.
     */
    @GET("api/captions")
    suspend fun getCaptions(
        @Query("subjectId") subjectId: String,
        @Query("detailPath") detailPath: String = "",
        @Query("se") season: Int = 1,
        @Query("ep") episode: Int = 1,
        @Query("resourceId") resourceId: String = ""
    ): Response<CaptionsResponse>

    @GET("api/home")
    suspend fun getHomeFeed(
        @Query("page") page: Int = 1,
        @Query("tabId") tabId: Int = 0
    ): Response<ApiResponse<HomeFeed>>

    @GET("api/banners")
    suspend fun getBanners(): Response<ApiResponse<BannerList>>

    /**
     * Search and filter send their request objects as JSON bodies through the Gson converter, so
     * field names follow those models' Gson serialization.
     */
    @POST("api/search")
    suspend fun search(@Body request: SearchRequest): Response<ApiResponse<SearchResponse>>

    @GET("api/detail")
    suspend fun getDetail(
        @Query("detailPath") detailPath: String,
        @Query("subjectId") subjectId: String = ""
    ): Response<ApiResponse<SubjectDetail>>

    @POST("api/filter")
    suspend fun filterContent(@Body request: FilterRequest): Response<ApiResponse<FilterResponse>>

    @GET("api/app/version")
    suspend fun getAppVersion(): Response<AppVersionResponse>

    /**
     * Gson parses untyped map responses, so JSON numbers inside arrive as Double and nested
     * objects as maps, and callers must cast accordingly.
     */
    @GET("api/app/popup")
    suspend fun getAppPopupConfig(): Response<Map<String, Any>>

    @GET("api/ad/config")
    suspend fun getAdConfig(): Response<Map<String, Any>>

    /**
     * These POSTs send flat string maps as JSON objects, and the key names are chosen by callers,
     * not here.
     */
    @POST("api/ad/event")
    suspend fun recordAdEvent(@Body payload: Map<String, String>): Response<Map<String, Any>>

    @POST("api/fcm/register")
    suspend fun registerFcmToken(@Body payload: Map<String, String>): Response<Map<String, Any>>

    @POST("api/referral/sync")
    suspend fun syncReferral(@Body payload: Map<String, String>): Response<Map<String, Any>>

    @POST("api/referral/claim")
    suspend fun claimReferral(@Body payload: Map<String, String>): Response<Map<String, Any>>

    @POST("api/app/install-ping")
    suspend fun sendInstallPing(@Body payload: Map<String, String>): Response<Map<String, Any>>

    @POST("api/app/heartbeat")
    suspend fun sendHeartbeat(@Body payload: Map<String, String>): Response<Map<String, Any>>

    @GET("api/tv/channels")
    suspend fun getLiveTvChannels(): Response<LiveTvResponse>

    @GET("api/sports/live")
    suspend fun getLiveSports(): Response<LiveSportsResponse>
}

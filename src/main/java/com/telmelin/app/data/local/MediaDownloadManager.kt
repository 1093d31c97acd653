/*
 * Keeps a persisted queue of media downloads, runs them on background coroutines, and streams each
 * reply into a private app file. The list is stored as JSON in SharedPreferences and mirrored in
 * _downloadsFlow; the synchronized mutators copy the in-memory list, edit the copy, then save and
 * publish it. startDownload adds a PENDING item and calls processQueue, which starts the oldest
 * pending items up to the concurrency limit through executeDownload; each finished job calls
 * processQueue again to fill its slot. Pause and delete set pausedIds or deletedIds, which the
 * running coroutine polls between steps, and cancel its job and OkHttp call.
 */
package com.telmelin.app.data.local

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import android.os.StatFs
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telmelin.app.service.DownloadForegroundService
import com.telmelin.app.util.SponsorAdManager
import java.io.File
import java.io.FileOutputStream
import java.net.URLEncoder
import java.text.DecimalFormat
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object MediaDownloadManager {

    private val gson = Gson()
    /**
     * IO dispatcher for blocking network and file work; the SupervisorJob keeps one failed
     * download from cancelling the others that share this scope.
     */
    private val downloadScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Active download jobs and network calls by download id
    private val activeJobs = ConcurrentHashMap<Long, Job>()
    /**
     * Holds the latest OkHttp call per id, replaced on each header attempt, so
     * cancelActiveTransferAsync can abort whichever execute or read is blocking.
     */
    private val activeCalls = ConcurrentHashMap<Long, Call>()
    /**
     * Ids whose coroutine must stop and keep its partial file; for these ids only PAUSED writes
     * pass the guards in updateItemProgress and updateStatus.
     */
    private val pausedIds = ConcurrentHashMap.newKeySet<Long>()
    /**
     * Entries stay until executeDownload or resumeDownload removes them; while an id is present
     * every status and progress write for it is dropped.
     */
    private val deletedIds = ConcurrentHashMap.newKeySet<Long>() // Explicitly deleted ids set to block concurrent race overwrites

    // Download list state exposed to the UI
    private val _downloadsFlow = MutableStateFlow<List<DownloadItem>>(emptyList())
    /**
     * Each mutator publishes a fresh list instead of editing the current one, so collectors see
     * every change.
     */
    val downloadsFlow: StateFlow<List<DownloadItem>> = _downloadsFlow.asStateFlow()

    // Concurrent downloads limit flow
    private val _maxConcurrentFlow = MutableStateFlow(1)
    /**
     * Starts at 1 and is corrected by getMaxConcurrentDownloads whenever the stored limit and the
     * turbo state disagree.
     */
    val maxConcurrentFlow: StateFlow<Int> = _maxConcurrentFlow.asStateFlow()

    // Strictly increasing added time so the queue order stays stable
    private var lastAddedTimeMs: Long = 0L

    /**
     * Returns the clock unless it does not pass the previous value, then the previous plus one:
     * two calls within millisecond 1000 give 1000 and 1001, and a clock stepped back to 900 then
     * gives 1002.
     */
    @Synchronized
    private fun getNextAddedTime(): Long {
        val now = System.currentTimeMillis()
        val next = if (now > lastAddedTimeMs) now else lastAddedTimeMs + 1L
        lastAddedTimeMs = next
        return next
    }

    // Time of the last throttled save to preferences
    private var lastPrefSaveTimeMs: Long = 0L

    /**
     * One lazily built client for all transfers: 25 s to connect, 90 s allowed between reads,
     * redirects followed, including switches between http and https.
     */
    private val okHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(25, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }

    /**
     * The item list JSON, the concurrency limit and the turbo expiry all live in this one private
     * preferences file.
     */
    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences("telmelin_downloads_pref", Context.MODE_PRIVATE)

    /**
     * Set the first time getAllDownloads parses stored data; after that it no longer overwrites
     * the flows.
     */
    private var isInitialized = false

    // Turbo is always unlocked while the sponsor placement is off; otherwise it is unlocked until the stored expiry
    fun isTurboUnlocked(context: Context): Boolean {
        if (!SponsorAdManager.isEnabled || !SponsorAdManager.isPlacementEnabled("download_turbo")) return true
        // A missing key reads as 0, which is always in the past, so turbo stays locked until
        // unlockTurbo stores an expiry.
        val unlockedUntilMs = getPrefs(context).getLong("key_turbo_unlocked_until", 0L)
        return System.currentTimeMillis() < unlockedUntilMs
    }

    // Unlock turbo mode for the given number of hours (24 by default)
    fun unlockTurbo(context: Context, durationHours: Int = 24) {
        // Expiry is now plus the hours in milliseconds; 24 hours adds 86,400,000 ms, and the Long
        // literals keep the product out of Int range.
        val expiryTime = System.currentTimeMillis() + (durationHours * 3600L * 1000L)
        getPrefs(context).edit().putLong("key_turbo_unlocked_until", expiryTime).apply()
        // Instantly set concurrent limit to 3 since it is TURBO
        setMaxConcurrentDownloads(context, 3)
    }

    // Retrieve active concurrent downloads limit (1 or 3)
    fun getMaxConcurrentDownloads(context: Context): Int {
        val isTurbo = isTurboUnlocked(context)
        val limit = getPrefs(context).getInt("key_max_concurrent_downloads", 1)
        // A stored 3 drops to 1 once turbo has lapsed, while the stored value stays 3, so a later
        // unlock restores three slots without another write.
        val finalLimit = if (limit == 3 && !isTurbo) 1 else limit
        // Because processQueue calls this method, maxConcurrentFlow follows turbo expiry without a
        // separate timer.
        if (_maxConcurrentFlow.value != finalLimit) {
            _maxConcurrentFlow.value = finalLimit
        }
        return finalLimit
    }

    // Set active concurrent downloads limit (1 or 3)
    fun setMaxConcurrentDownloads(context: Context, limit: Int) {
        // Any value other than 3 becomes 1, so 2 or 0 are stored as 1.
        val validLimit = if (limit == 3) 3 else 1
        getPrefs(context).edit().putInt("key_max_concurrent_downloads", validLimit).apply()
        _maxConcurrentFlow.value = validLimit
        // A raised limit starts waiting items at once; a lowered one stops no running job and only
        // keeps new ones from starting until the count drops.
        processQueue(context.applicationContext)
    }

    @Synchronized
    fun getAllDownloads(context: Context): List<DownloadItem> {
        // Always parses the stored JSON rather than the cached flow; a missing key, a null parse
        // result or a parse error all give an empty list.
        val list: List<DownloadItem> = try {
            // This early return leaves before the first-run block, so with nothing stored the
            // flows are not seeded and isInitialized stays false.
            val json = getPrefs(context).getString("download_items_json", null) ?: return emptyList()
            val type = object : TypeToken<List<DownloadItem>>() {}.type
            gson.fromJson<List<DownloadItem>>(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
        // Seeds the flows once from disk; later calls only return the parsed list and leave the
        // in-memory state, which can be newer, untouched.
        if (!isInitialized) {
            _downloadsFlow.value = list
            _maxConcurrentFlow.value = getMaxConcurrentDownloads(context)
            isInitialized = true
        }
        return list
    }

    @Synchronized
    private fun saveDownloads(context: Context, items: List<DownloadItem>) {
        // apply() writes the JSON in the background and the flow then gets a copy of the list; if
        // serialization throws, neither disk nor flow changes.
        try {
            val json = gson.toJson(items)
            getPrefs(context).edit().putString("download_items_json", json).apply()
            _downloadsFlow.value = items.toList()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Fast progress update with throttled persistence writer
    @Synchronized
    private fun updateItemProgress(context: Context, item: DownloadItem, forcePersist: Boolean = false) {
        // Called by writeStreamToFile with the coroutine's own mutable item; a deleted id is
        // ignored so a late progress tick changes nothing.
        if (deletedIds.contains(item.downloadId)) {
            return
        }
        // Once paused, only a PAUSED update passes, so a progress tick racing with pauseDownload
        // cannot set the item back to DOWNLOADING.
        if (pausedIds.contains(item.downloadId) && item.status != DownloadStatus.PAUSED) {
            return
        }
        // Try updating live memory StateFlows first
        val currentList = _downloadsFlow.value.ifEmpty { getAllDownloads(context) }.toMutableList()
        val index = currentList.indexOfFirst { it.downloadId == item.downloadId }
        if (index >= 0) {
            // Overwrite progress metadata directly in cache
            currentList[index] = currentList[index].copy(
                totalBytes = item.totalBytes,
                downloadedBytes = item.downloadedBytes,
                status = item.status
            )
            // Provide real-time status to the UI via StateFlow
            _downloadsFlow.value = currentList
            
            // Throttle preference writes to once every 2.5 seconds unless forced or the status is final
            val now = System.currentTimeMillis()
            // The flow updates on every tick but disk does not: after a save at 10,000 ms, ticks
            // at 11,000 and 12,400 skip the write and 12,600 saves. Final states and forced calls
            // save at once so a restart sees them.
            if (forcePersist || (now - lastPrefSaveTimeMs > 2500L) || item.status == DownloadStatus.COMPLETED || item.status == DownloadStatus.FAILED || item.status == DownloadStatus.PAUSED) {
                lastPrefSaveTimeMs = now
                saveDownloads(context, currentList)
            }
        }
    }

    // Direct status mutation updater
    @Synchronized
    fun updateStatus(context: Context, downloadId: Long, status: DownloadStatus) {
        // Same guards as updateItemProgress, so a FAILED from a transfer broken by a pause cannot
        // overwrite PAUSED.
        if (deletedIds.contains(downloadId)) {
            return
        }
        if (pausedIds.contains(downloadId) && status != DownloadStatus.PAUSED) {
            return
        }
        val currentList = _downloadsFlow.value.ifEmpty { getAllDownloads(context) }.toMutableList()
        val index = currentList.indexOfFirst { it.downloadId == downloadId }
        if (index >= 0) {
            currentList[index] = currentList[index].copy(status = status)
            // Unlike progress ticks, every status change is saved at once.
            saveDownloads(context, currentList)
        }
    }

    // Queue execution scheduler
    @Synchronized
    fun processQueue(context: Context) {
        val currentList = _downloadsFlow.value.ifEmpty { getAllDownloads(context) }.toMutableList()
        val maxConcurrent = getMaxConcurrentDownloads(context)
        
        // Verify active downloading count
        var activeDownloadingCount = 0
        // Counts only DOWNLOADING items that still have a job; entries without one, as after a
        // process restart, take no slot and are not restarted here, since refreshDownloadStatuses
        // resets them to PENDING.
        for (item in currentList) {
            if (item.status == DownloadStatus.DOWNLOADING) {
                if (activeJobs.containsKey(item.downloadId)) {
                    activeDownloadingCount++
                }
            }
        }
        
        // Example: limit 3 with one live job leaves 2 slots, so the two oldest PENDING items by
        // addedTime start; zero or a negative result, as after lowering the limit, starts nothing.
        val availableSlots = maxConcurrent - activeDownloadingCount
        if (availableSlots > 0) {
            val pendingItems = currentList.filter { it.status == DownloadStatus.PENDING }
                .sortedBy { it.addedTime }
                .take(availableSlots)
            
            if (pendingItems.isNotEmpty()) {
                var anyUpdated = false
                for (itemToStart in pendingItems) {
                    val index = currentList.indexOfFirst { it.downloadId == itemToStart.downloadId }
                    if (index >= 0) {
                        // executeDownload receives its own copy of this DOWNLOADING entry, since it
                        // mutates the item in place and an entry of the published list changed in
                        // place would make the next list equal to it, which StateFlow drops; the
                        // new statuses are saved and published together after the loop.
                        currentList[index] = currentList[index].copy(status = DownloadStatus.DOWNLOADING)
                        val targetFile = File(currentList[index].localFilePath)
                        // executeDownload only launches a coroutine and returns, so the loop does
                        // not wait on the network while holding the lock.
                        executeDownload(context.applicationContext, currentList[index].copy(), targetFile)
                        anyUpdated = true
                    }
                }
                if (anyUpdated) {
                    saveDownloads(context, currentList)
                }
            }
        }
    }

    // Queue a new download and return its id, or -1 on failure
    @Synchronized
    fun startDownload(
        context: Context,
        subjectId: String,
        detailPath: String,
        title: String,
        coverUrl: String,
        quality: String,
        downloadUrl: String,
        isSeries: Boolean = false,
        seriesTitle: String = "",
        seasonNum: Int = 1,
        episodeNum: Int = 1
    ): Long {
        // Any exception while building, saving or queueing the item returns -1 instead of an id.
        return try {
            // Absolute http or https URLs are kept; a value starting with a slash is appended to
            // the proxy host as is, any other gets a slash first, so 'v/a.mp4' and '/v/a.mp4' give
            // the same proxy URL.
            val fixedUrl = if (downloadUrl.startsWith("http://") || downloadUrl.startsWith("https://")) downloadUrl
            else if (downloadUrl.startsWith("/")) "https://media-proxy.example$downloadUrl"
            else "https://media-proxy.example/$downloadUrl"

            val currentList = _downloadsFlow.value.ifEmpty { getAllDownloads(context) }.toMutableList()
            // The current time in milliseconds plus 0 to 999 forms the id, which also goes into
            // the file name; the next free value is taken when an entry already holds it.
            val id = generateSequence(System.currentTimeMillis() + Random.nextLong(1000)) { it + 1 }
                .first { candidate -> currentList.none { it.downloadId == candidate } }
            // Every character outside ASCII letters, digits, dot and hyphen becomes an underscore:
            // 'Ep 1: Pilot' becomes 'Ep_1__Pilot'.
            val safeTitle = title.replace(Regex("[^a-zA-Z0-9.-]"), "_")
            // Example: title 'Ep 1: Pilot', quality 720p and id 123456 give
            // 'Ep_1__Pilot_720p_123456.mp4'.
            val fileName = "${safeTitle}_${quality}_$id.mp4"

            // Files go under the app's private files directory, which needs no storage permission.
            val appDir = File(context.filesDir, "in_app_downloads")
            if (!appDir.exists()) {
                appDir.mkdirs()
            }
            val targetFile = File(appDir, fileName)

            // Register item as PENDING in list
            val newItem = DownloadItem(
                downloadId = id,
                subjectId = subjectId,
                detailPath = detailPath,
                title = title,
                coverUrl = coverUrl,
                quality = quality,
                downloadUrl = fixedUrl,
                localFilePath = targetFile.absolutePath,
                status = DownloadStatus.PENDING,
                isSeries = isSeries,
                seriesTitle = if (seriesTitle.isNotBlank()) seriesTitle else title,
                seasonNum = seasonNum,
                episodeNum = episodeNum,
                addedTime = getNextAddedTime()
            )

            val earlierList = currentList.toList()
            // Avoid duplicate of exact resolution+episode target entries
            if (isSeries) {
                // A new request for the same series episode and quality replaces the earlier list
                // entry, so it restarts with a new id and file name.
                currentList.removeAll { it.subjectId == subjectId && it.seasonNum == seasonNum && it.episodeNum == episodeNum && it.quality == quality }
            } else {
                // For a non-series item, subjectId and quality alone identify the earlier entry.
                currentList.removeAll { it.subjectId == subjectId && it.quality == quality }
            }
            // A replaced entry is deleted as the user would delete it: its transfer stops and its
            // file goes.
            earlierList.filterNot { it in currentList }.forEach { deleteDownload(context, it.downloadId) }
            currentList.add(newItem)
            saveDownloads(context, currentList)

            // Concurrent multi-download processing queue scheduler
            processQueue(context.applicationContext)

            // Start the foreground service to keep downloads running
            try {
                DownloadForegroundService.startService(context.applicationContext)
            } catch (e: Exception) {
                // Service start failures are ignored
            }
            id
        } catch (e: Exception) {
            e.printStackTrace()
            -1L
        }
    }

    /**
     * True once the coroutine is cancelled or the id is paused or deleted; it is checked around
     * every blocking step because cancelling the job does not interrupt a blocking OkHttp execute
     * or stream read.
     */
    private fun isAborted(downloadId: Long, scope: CoroutineScope): Boolean {
        return !scope.isActive || pausedIds.contains(downloadId) || deletedIds.contains(downloadId)
    }

    // Helper to run actual streaming download
    private fun executeDownload(
        context: Context,
        item: DownloadItem,
        targetFile: File
    ) {
        // Clears flags left by an earlier pause or delete of this id so the new coroutine is not
        // aborted at its first check.
        pausedIds.remove(item.downloadId)
        deletedIds.remove(item.downloadId)

        val job = downloadScope.launch {
            var call: Call? = null
            try {
                if (isAborted(item.downloadId, this)) return@launch

                // The bytes already on disk set the resume offset: a 5,000,000-byte partial file
                // sends 'bytes=5000000-'.
                var downloadedBytes = if (targetFile.exists()) targetFile.length() else 0L
                
                // Header sets tried in order
                val headersListsToTry = listOf(
                    // 1. OkHttp User-Agent
                    mapOf(
                        "Origin" to "https://123movienow.cc",
                        "Referer" to "https://123movienow.cc/",
                        "User-Agent" to "okhttp/4.12.0",
                        "Accept" to "*/*"
                    ),
                    // 2. Browser fallback
                    mapOf(
                        "Origin" to "https://123movienow.cc",
                        "Referer" to "https://123movienow.cc/",
                        "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
                        "Accept" to "*/*"
                    ),
                    // 3. Without Origin and Referer
                    mapOf(
                        "User-Agent" to "okhttp/4.12.0",
                        "Accept" to "*/*"
                    )
                )

                var response: Response? = null
                for (headers in headersListsToTry) {
                    if (isAborted(item.downloadId, this)) return@launch

                    try {
                        val requestBuilder = Request.Builder().url(item.downloadUrl)
                        for ((key, value) in headers) {
                            requestBuilder.header(key, value)
                        }
                        if (downloadedBytes > 0L) {
                            requestBuilder.header("Range", "bytes=$downloadedBytes-")
                        }

                        val attemptCall = okHttpClient.newCall(requestBuilder.build())
                        call = attemptCall
                        // Registered before execute so a pause or delete on another thread can
                        // cancel this exact call.
                        activeCalls[item.downloadId] = attemptCall

                        // Check immediately before potentially blocking on network execute
                        if (isAborted(item.downloadId, this)) return@launch

                        val resp = attemptCall.execute()
                        if (isAborted(item.downloadId, this)) {
                            resp.close()
                            return@launch
                        }

                        // 206 is already a 2xx code; a plain 200 here means the server ignored the
                        // range and sends the whole file, which writeStreamToFile handles by
                        // starting over.
                        if (resp.isSuccessful || resp.code == 206) {
                            response = resp
                            break
                        } else if (resp.code == 416) {
                            // 416 Range Not Satisfiable -> a fresh start
                            targetFile.delete()
                            // The partial file is dropped and the same header set is retried once
                            // without a Range header; if that also fails, the next set is tried
                            // from offset 0.
                            downloadedBytes = 0L
                            resp.close()

                            if (isAborted(item.downloadId, this)) return@launch

                            val retryRequestBuilder = Request.Builder().url(item.downloadUrl)
                            for ((key, value) in headers) {
                                retryRequestBuilder.header(key, value)
                            }
                            val retryCall = okHttpClient.newCall(retryRequestBuilder.build())
                            call = retryCall
                            activeCalls[item.downloadId] = retryCall
                            
                            if (isAborted(item.downloadId, this)) return@launch

                            val retryResp = retryCall.execute()
                            if (retryResp.isSuccessful) {
                                response = retryResp
                                break
                            } else {
                                retryResp.close()
                            }
                        } else {
                            resp.close()
                        }
                    } catch (e: Exception) {
                        // Try the next header set unless the download was aborted
                        if (isAborted(item.downloadId, this)) return@launch
                    }
                }

                // Last fallback: download through the proxy
                if (response == null && !isAborted(item.downloadId, this)) {
                    // Skipped when the URL already goes through the proxy fetch endpoint, so the
                    // proxy is never wrapped around itself.
                    if (!item.downloadUrl.contains("/fetch?source_url=")) {
                        try {
                            // The whole source URL is form-encoded into the query, and the same
                            // resume offset as the direct attempts is sent.
                            val encodedUrl = URLEncoder.encode(item.downloadUrl, "UTF-8")
                            val proxyUrl = "https://media-proxy.example/fetch?source_url=$encodedUrl"
                            val reqBuilderProxy = Request.Builder()
                                .url(proxyUrl)
                                .header("User-Agent", "okhttp/4.12.0")
                                .header("Accept", "*/*")
                            if (downloadedBytes > 0L) {
                                reqBuilderProxy.header("Range", "bytes=$downloadedBytes-")
                            }
                            val attemptCallProxy = okHttpClient.newCall(reqBuilderProxy.build())
                            call = attemptCallProxy
                            activeCalls[item.downloadId] = attemptCallProxy

                            if (!isAborted(item.downloadId, this)) {
                                val respProxy = attemptCallProxy.execute()
                                if (isAborted(item.downloadId, this)) {
                                    respProxy.close()
                                } else if (respProxy.isSuccessful || respProxy.code == 206) {
                                    response = respProxy
                                } else {
                                    respProxy.close()
                                }
                            }
                        } catch (e: Exception) {
                            if (isAborted(item.downloadId, this)) return@launch
                        }
                    }
                }

                // If we aborted midway through these fallbacks, clean up and exit
                if (isAborted(item.downloadId, this)) {
                    response?.close()
                    return@launch
                }

                // Only a 2xx reply is streamed; with none, the item becomes FAILED unless it was
                // paused or deleted meanwhile.
                if (response != null && (response.isSuccessful || response.code == 206)) {
                    writeStreamToFile(this, context, item, targetFile, response, downloadedBytes)
                } else {
                    if (!isAborted(item.downloadId, this)) {
                        updateStatus(context, item.downloadId, DownloadStatus.FAILED)
                    }
                }
            } catch (e: CancellationException) {
                // Cancelled by pause or delete; cleanup runs in finally
            } catch (e: Exception) {
                // Errors rethrown by writeStreamToFile end up here and mark the item FAILED only
                // if it was neither paused nor deleted.
                if (!pausedIds.contains(item.downloadId) && !deletedIds.contains(item.downloadId)) {
                    e.printStackTrace()
                    updateStatus(context, item.downloadId, DownloadStatus.FAILED)
                }
            } finally {
                // The two-argument remove drops an entry only while it still belongs to this run,
                // so a newer run of the same id, started by resume, keeps its own call and job.
                call?.let { activeCalls.remove(item.downloadId, it) }
                val job = coroutineContext[Job]
                if (job != null) {
                    activeJobs.remove(item.downloadId, job)
                }
                
                // If item is explicitly DELETED, remove the file from storage
                if (deletedIds.contains(item.downloadId)) {
                    try {
                        if (targetFile.exists()) {
                            targetFile.delete()
                        }
                    } catch (e: Exception) {}
                }
                
                // Trigger processQueue immediately after active slot frees up to download other PENDING jobs
                processQueue(context.applicationContext)
            }
        }
        // Registered after launch returns; processQueue and refreshDownloadStatuses read this map
        // to tell live downloads from stale DOWNLOADING entries.
        activeJobs[item.downloadId] = job
    }

    private fun writeStreamToFile(
        scope: CoroutineScope,
        context: Context,
        item: DownloadItem,
        targetFile: File,
        response: Response,
        downloadedBytes: Long
    ) {
        // Runs on the download coroutine; it returns normally on completion, pause or delete and
        // rethrows other I/O errors to executeDownload.
        val body = response.body
        if (body == null) {
            response.close()
            if (!isAborted(item.downloadId, scope)) {
                updateStatus(context, item.downloadId, DownloadStatus.FAILED)
            }
            return
        }
        
        // Bytes on disk count only when the server honoured the range with 206; any other reply
        // restarts the count from zero.
        var currentDownloaded = if (downloadedBytes > 0L && response.code == 206) downloadedBytes else 0L
        val contentLength = body.contentLength()
        // Example: 5,000 bytes kept and a 206 body of 20,000 give totalBytes 25,000; an unknown
        // length (-1) keeps the previous total.
        item.totalBytes = if (contentLength > 0L) currentDownloaded + contentLength else item.totalBytes
        item.downloadedBytes = currentDownloaded
        item.status = DownloadStatus.DOWNLOADING
        // A forced save publishes DOWNLOADING and the start offset before the first read.
        updateItemProgress(context, item, true)
        
        val buffer = ByteArray(32 * 1024)
        var lastEmitTimeMs = System.currentTimeMillis()
        
        val stream = body.byteStream()
        // Appends only for an honoured range; otherwise the file is truncated, matching the count
        // reset above.
        val fileOutputStream = FileOutputStream(targetFile, (downloadedBytes > 0L && response.code == 206))
        
        try {
            var wasAborted = false
            while (true) {
                // Check for pause or delete before each read
                if (isAborted(item.downloadId, scope)) {
                    wasAborted = true
                    break
                }

                val bytesRead = stream.read(buffer)
                if (bytesRead == -1) break

                // Guarantee check even after stream.read blocks and returns data
                if (isAborted(item.downloadId, scope)) {
                    wasAborted = true
                    break
                }
                
                fileOutputStream.write(buffer, 0, bytesRead)
                currentDownloaded += bytesRead
                item.downloadedBytes = currentDownloaded
                
                // Update the live StateFlow UI at most every 250ms
                val now = System.currentTimeMillis()
                // Progress goes to updateItemProgress at most every 250 ms, which saves to disk at
                // most every 2.5 s.
                if (now - lastEmitTimeMs >= 250L) {
                    updateItemProgress(context, item, false)
                    lastEmitTimeMs = now
                }
            }
            fileOutputStream.flush()

            // Verify completion or explicit pause status
            if (!wasAborted && !isAborted(item.downloadId, scope)) {
                // A missing or empty file after end of stream counts as failure; otherwise the
                // file length becomes both the total and the downloaded size.
                if (targetFile.exists() && targetFile.length() > 0L) {
                    item.status = DownloadStatus.COMPLETED
                    item.totalBytes = targetFile.length()
                    item.downloadedBytes = targetFile.length()
                    updateItemProgress(context, item, true)
                } else {
                    updateStatus(context, item.downloadId, DownloadStatus.FAILED)
                }
            } else if (pausedIds.contains(item.downloadId) && !deletedIds.contains(item.downloadId)) {
                // Persist the paused downloadedBytes count so resume works from the current position
                item.downloadedBytes = currentDownloaded
                item.status = DownloadStatus.PAUSED
                updateItemProgress(context, item, true)
            }
        } catch (e: Exception) {
            // Cancelling the call on pause can make the blocking read throw; that case is saved as
            // PAUSED with the bytes written so far, a delete is swallowed, and any other error is
            // rethrown.
            if (pausedIds.contains(item.downloadId) && !deletedIds.contains(item.downloadId)) {
                try {
                    fileOutputStream.flush()
                } catch (ignored: Exception) {}
                item.downloadedBytes = currentDownloaded
                item.status = DownloadStatus.PAUSED
                updateItemProgress(context, item, true)
            } else if (!deletedIds.contains(item.downloadId)) {
                throw e
            }
        } finally {
            // Each close has its own try so one failing close does not skip the others.
            try { stream.close() } catch (ignored: Exception) {}
            try { fileOutputStream.close() } catch (ignored: Exception) {}
            try { response.close() } catch (ignored: Exception) {}
        }
    }

    // Cancel the job, and cancel the network call on a background coroutine
    private fun cancelActiveTransferAsync(downloadId: Long) {
        // Both map entries are removed first, so the finishing coroutine's own removes find
        // nothing; cancelling the job only marks the coroutine, while Call.cancel is what breaks a
        // blocking execute or read.
        val call = activeCalls.remove(downloadId)
        val job = activeJobs.remove(downloadId)
        job?.cancel()
        if (call != null) {
            // Call.cancel runs on the IO scope instead of the caller's thread.
            downloadScope.launch {
                try {
                    call.cancel()
                } catch (e: Exception) {}
            }
        }
    }

    // Resume by queuing the item as pending
    @Synchronized
    fun resumeDownload(context: Context, downloadId: Long) {
        // Unknown ids and completed items are left alone.
        val currentList = _downloadsFlow.value.ifEmpty { getAllDownloads(context) }.toMutableList()
        val index = currentList.indexOfFirst { it.downloadId == downloadId }
        if (index < 0) return

        val item = currentList[index]
        if (item.status == DownloadStatus.COMPLETED) return

        // Flags are cleared before the old transfer is cancelled, so an old coroutine still
        // running now stops only through its cancelled scope.
        pausedIds.remove(downloadId)
        deletedIds.remove(downloadId)
        cancelActiveTransferAsync(downloadId)

        // Mark as PENDING so active executing queue picks it up
        currentList[index] = item.copy(status = DownloadStatus.PENDING)
        saveDownloads(context, currentList)

        // The item restarts only if a slot is free, and executeDownload then resumes from the
        // partial file's length.
        processQueue(context.applicationContext)

        // Start the foreground service for the resumed download
        try {
            DownloadForegroundService.startService(context.applicationContext)
        } catch (e: Exception) {}
    }

    // Pause a download and keep its partial file
    @Synchronized
    fun pauseDownload(context: Context, downloadId: Long) {
        // pausedIds is set before cancelling, so the running coroutine's checks and the status
        // guards already treat the id as paused; the PAUSED write below passes those guards.
        pausedIds.add(downloadId)
        cancelActiveTransferAsync(downloadId)
        updateStatus(context, downloadId, DownloadStatus.PAUSED)
        // Frees the slot at once for the next PENDING item.
        processQueue(context.applicationContext)
    }

    @Synchronized
    fun refreshDownloadStatuses(context: Context): List<DownloadItem> {
        // Reconciles statuses with disk and live jobs: a COMPLETED item whose file is gone or
        // empty becomes FAILED, and a DOWNLOADING item with no job, as after a process restart,
        // goes back to PENDING.
        val currentList = _downloadsFlow.value.ifEmpty { getAllDownloads(context) }.toMutableList()
        var changed = false
        for (i in currentList.indices) {
            val item = currentList[i]
            val file = File(item.localFilePath)
            if (item.status == DownloadStatus.COMPLETED) {
                if (!file.exists() || file.length() == 0L) {
                    currentList[i] = item.copy(status = DownloadStatus.FAILED)
                    changed = true
                }
            } else if (item.status == DownloadStatus.DOWNLOADING) {
                // If it's marked as downloading but is not in active jobs, reset it to PENDING
                if (!activeJobs.containsKey(item.downloadId)) {
                    currentList[i] = item.copy(status = DownloadStatus.PENDING)
                    changed = true
                }
            }
        }
        if (changed) {
            saveDownloads(context, currentList)
        } else {
            // An unchanged list is still published so the flow holds a freshly loaded list.
            _downloadsFlow.value = currentList
        }
        
        // Ensure the download queue starts any pending items immediately on refresh
        processQueue(context.applicationContext)
        
        return currentList
    }

    @Synchronized
    fun deleteDownload(context: Context, downloadId: Long) {
        try {
            // The id is marked deleted first, so the running coroutine drops every later update
            // and deletes the file in its finally block even if it writes after the entry is gone.
            deletedIds.add(downloadId)
            pausedIds.remove(downloadId)

            cancelActiveTransferAsync(downloadId)

            val currentList = _downloadsFlow.value.ifEmpty { getAllDownloads(context) }.toMutableList()
            val item = currentList.firstOrNull { it.downloadId == downloadId }
            if (item != null) {
                val file = File(item.localFilePath)
                if (file.exists()) {
                    file.delete()
                }
                currentList.remove(item)
                saveDownloads(context, currentList)
            }
            processQueue(context.applicationContext)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getAvailableStorageFormatted(): String {
        return try {
            // Free space on the data partition in GiB with one decimal: 4,096-byte blocks times
            // 2,621,440 free blocks is 10 GiB, shown as '10.0GB available'; below 1 GiB it reads
            // as in '0.5GB available'. Any error gives a fixed label.
            val stat = StatFs(Environment.getDataDirectory().path)
            val bytesAvailable = stat.blockSizeLong * stat.availableBlocksLong
            val gb = bytesAvailable / (1024.0 * 1024.0 * 1024.0)
            val fmt = DecimalFormat("0.0")
            "${fmt.format(gb)}GB available"
        } catch (e: Exception) {
            "Storage available"
        }
    }
}

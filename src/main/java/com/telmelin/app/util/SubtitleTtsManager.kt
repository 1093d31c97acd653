/*
 * Reads subtitle text into timed cues, translates them in the background into a chosen language,
 * and speaks each cue's translation while a video plays, lowering the player's volume during
 * speech. Captions enter through loadCaptions, loadCaptionsFromUrl or loadCaptionsForEpisode.
 * restartPretranslation then fills each cue's translatedText chunk by chunk, and syncWithPlayback,
 * called repeatedly with the playback position, picks the active cue and passes its text to
 * speakCue. Speech goes to the on-device TextToSpeech engine when applyTtsLanguage found a usable
 * voice, and otherwise to a MediaPlayer that plays the cloud voice, downloaded into a cache file.
 * Both paths end in handleDialogueCompleted, which plays the one queued cue or restores the
 * volume; init must run before the engine can speak.
 */
package com.telmelin.app.util

import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.exoplayer.ExoPlayer
import com.telmelin.app.data.repository.MovieRepository
import java.io.BufferedReader
import java.io.File
import java.io.StringReader
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * A single shared instance holds all cue, speech and translation state, so every screen that uses
 * it sees the same cues, language and playback queue.
 */
object SubtitleTtsManager {
    /**
     * Each entry starts with the language code that targetLanguage, the cache keys and
     * applyTtsLanguage's locale table all use.
     */
    val SUPPORTED_LANGUAGES = listOf(
        SupportedLanguage("bn", "Bengali", "Bengali", "🇧🇩"),
        SupportedLanguage("hi", "Hindi", "हिन्दी", "🇮🇳"),
        SupportedLanguage("en", "English", "English", "🇺🇸"),
        SupportedLanguage("ur", "Urdu", "اردو", "🇵🇰"),
        SupportedLanguage("es", "Spanish", "Español", "🇪🇸"),
        SupportedLanguage("ar", "Arabic", "العربية", "🇸🇦"),
        SupportedLanguage("fr", "French", "Français", "🇫🇷"),
        SupportedLanguage("de", "German", "Deutsch", "🇩🇪"),
        SupportedLanguage("ja", "Japanese", "日本語", "🇯🇵"),
        SupportedLanguage("ko", "Korean", "한국어", "🇰🇷"),
        SupportedLanguage("ru", "Russian", "Русский", "🇷🇺"),
        SupportedLanguage("pt", "Portuguese", "Português", "🇧🇷"),
        SupportedLanguage("id", "Indonesian", "Bahasa Indonesia", "🇮🇩"),
        SupportedLanguage("tr", "Turkish", "Türkçe", "🇹🇷")
    )

    /**
     * Compose state that the UI can observe. The private setters mean changes must go through
     * toggleEnabled, setTargetLang, loadCaptions and the other methods, which also reset the
     * related state.
     */
    var isEnabled by mutableStateOf(false)
        private set
    var targetLanguage by mutableStateOf("bn")
        private set
    var isPretranslating by mutableStateOf(false)
        internal set
    /**
     * Recomputed over the whole cue list after every chunk, so it also counts cues filled from the
     * cache or by on-demand translation.
     */
    var pretranslatedCount by mutableIntStateOf(0)
        internal set
    var totalCuesCount by mutableIntStateOf(0)
        private set
    var statusMessage by mutableStateOf("AI Audio Translator is off")
        internal set
    /**
     * Assigning this directly does not reach the engine; setRate does both.
     * calculateOptimalSpeechRate never uses less than 0.95 as its base.
     */
    var speechRate by mutableFloatStateOf(1.05f)
    /**
     * Added to the playback position when matching cues, so a cue starting at 10000 ms can begin
     * speaking once the position reaches 9520 ms.
     */
    var leadTimeMs by mutableLongStateOf(480L)
    var voiceGender by mutableStateOf(VoiceGender.FEMALE)
        private set

    /**
     * The whole list is replaced on each load, but the SubtitleCue objects inside are mutated by
     * background coroutines that write translatedText.
     */
    internal var cues: List<SubtitleCue> = emptyList()
    /**
     * Keys are "<lang>_<trimmed original>". The map is written from IO coroutines and read from
     * syncWithPlayback, and the batch path clears it entirely once it holds more than 400 entries.
     */
    private val translationCache = ConcurrentHashMap<String, String>()
    /**
     * -1 means no cue has been spoken yet. Parsed ids start at 1, so any cue becomes speakable
     * again after a reset.
     */
    internal var lastSpokenCueId = -1

    /**
     * SupervisorJob keeps one failed child coroutine, such as a single network call, from
     * cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var tts: TextToSpeech? = null
    private var isTtsReady = false
    private var appContext: Context? = null
    /**
     * Set in executePlayback before the engine or MediaPlayer reports that it is playing, so a cue
     * arriving in that gap is still queued instead of cutting in.
     */
    @Volatile internal var isSpeakingCurrently = false
    /**
     * Records that the video was turned down to 0.20, so that each of the restore paths sets the
     * volume back to 1.0 only once.
     */
    private var isAudioDucked = false
    internal var cloudPlayer: MediaPlayer? = null
    /**
     * Chooses between the engine and cached-audio playback; only applyTtsLanguage sets it.
     */
    private var isNativeTtsSupportedForLang = false
    
    private var pretranslateJob: Job? = null

    /**
     * Holds at most one waiting cue. A newer cue overwrites an older one, so after the current
     * speech only the latest waiting cue is played.
     */
    @Volatile internal var pendingCueToSpeak: Pair<SubtitleCue, String>? = null
    internal var currentExoPlayerRef: ExoPlayer? = null

    /**
     * The previous position passed to syncWithPlayback, used to detect jumps larger than 1800 ms
     * and as the default starting point for pretranslation.
     */
    internal var lastPositionMs = 0L

    internal val httpClient by lazy(HttpClientFactory)

    /**
     * Gender affects both which voice is chosen and the pitch, so the whole voice selection is run
     * again.
     */
    fun setGender(gender: VoiceGender) {
        voiceGender = gender
        applyTtsLanguage(targetLanguage)
    }

    /**
     * The file name comes from the hashCode of "<lang>_<trimmed text>", so the same sentence in
     * the same language always maps to the same file.
     */
    internal fun getCachedAudioFile(text: String, lang: String): File {
        val cacheDir = File(appContext?.cacheDir, "tts_audio_cache")
        cacheDir.mkdirs()
        val hash = (lang + "_" + text.trim()).hashCode().toString()
        return File(cacheDir, "tts_$hash.mp3")
    }

    /**
     * Returns early when a non-empty cached file already exists; otherwise it makes sure the
     * cache directory exists and downloads the audio into the file.
     */
    private fun prefetchCloudTtsAudio(text: String, lang: String) {
        if (text.isBlank() || appContext == null) return
        val cacheFile = getCachedAudioFile(text, lang)
        if (cacheFile.exists() && cacheFile.length() > 0) return
        scope.launch(Dispatchers.IO) {
            cacheFile.parentFile?.mkdirs()
            prefetchCloudTtsAudio(text, lang, cacheFile)
        }
    }

    /**
     * Stores the application context without creating the engine; toggleEnabled(true) later passes
     * this context to init.
     */
    fun attachContext(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Can be called repeatedly. The context is refreshed every time, but the engine is created
     * only once until destroy clears tts.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        if (tts != null) return

        // getPackageInfo throws when the package is missing, and the catch turns that into false.
        val isGoogleInstalled = try {
            context.packageManager.getPackageInfo("com.google.android.tts", 0) != null
        } catch (e: Exception) {
            false
        }

        // Voices can only be listed after a successful init, so the language and voice are applied
        // here. onDone and onError both advance the queue, so a failed utterance still releases
        // the ducked volume or plays the waiting cue.
        val onTtsInitialized = TextToSpeech.OnInitListener { status ->
            if (status == TextToSpeech.SUCCESS) {
                isTtsReady = true
                applyTtsLanguage(targetLanguage)
                tts?.setSpeechRate(speechRate)
                tts?.setOnUtteranceProgressListener(SubtitleTtsUtteranceListener())
            }
        }

        // If creating the engine with the explicit package throws, the default engine is tried
        // instead.
        tts = try {
            if (isGoogleInstalled) {
                TextToSpeech(context.applicationContext, onTtsInitialized, "com.google.android.tts")
            } else {
                TextToSpeech(context.applicationContext, onTtsInitialized)
            }
        } catch (e: Exception) {
            TextToSpeech(context.applicationContext, onTtsInitialized)
        }
    }

    /**
     * Runs on Main, like the other volume changes, so it does not race with
     * handleDialogueCompleted over isAudioDucked. Nothing is restored while a cue is speaking or
     * queued.
     */
    internal fun restoreVolume() {
        scope.launch(Dispatchers.Main) {
            if (isSpeakingCurrently) return@launch
            if (pendingCueToSpeak != null) return@launch
            if (isAudioDucked) {
                currentExoPlayerRef?.setVolume(1.0f)
            }
            isAudioDucked = false
        }
    }

    /**
     * Selects an installed voice whose locale language equals langCode, skipping voices whose
     * features include "notInstalled". A gender-matching name is preferred, then the first voice.
     * The result sets isNativeTtsSupportedForLang, which decides later whether cues are spoken by
     * the engine.
     */
    private fun applyTtsLanguage(langCode: String) {
        val currentTts = tts ?: run {
            isNativeTtsSupportedForLang = false
            return
        }

        var voiceFound = false
        isNativeTtsSupportedForLang = false

        // Only the English branch below uses this list; other languages depend entirely on finding
        // a voice.
        val targetLocales = when (langCode) {
            "bn" -> listOf(Locale("bn", "BD"), Locale("bn", "IN"), Locale("bn"))
            "hi" -> listOf(Locale("hi", "IN"), Locale("hi"))
            "en" -> listOf(Locale.US, Locale.ENGLISH)
            "ur" -> listOf(Locale("ur", "PK"), Locale("ur"))
            "es" -> listOf(Locale("es", "ES"), Locale("es", "US"), Locale("es"))
            "ar" -> listOf(Locale("ar", "SA"), Locale("ar"))
            "fr" -> listOf(Locale.FRENCH, Locale("fr", "FR"))
            "de" -> listOf(Locale.GERMAN, Locale("de", "DE"))
            "ja" -> listOf(Locale.JAPANESE, Locale("ja", "JP"))
            "ko" -> listOf(Locale.KOREAN, Locale("ko", "KR"))
            "ru" -> listOf(Locale("ru", "RU"), Locale("ru"))
            "pt" -> listOf(Locale("pt", "BR"), Locale("pt", "PT"))
            "id" -> listOf(Locale("id", "ID"), Locale("id"))
            "tr" -> listOf(Locale("tr", "TR"), Locale("tr"))
            else -> listOf(Locale.US, Locale.ENGLISH)
        }

        try {
            val voices = currentTts.voices
            if (!voices.isNullOrEmpty()) {
                // Compared through Locale, which gives a code such as "id" in the same (legacy or
                // new) form as the voices' own locales.
                var langVoices = voices.filter { voice ->
                    voice.locale.language.equals(Locale(langCode).language, ignoreCase = true) &&
                        voice.features?.contains("notInstalled") != true
                }
                // The "male" test also rejects names containing "female", because "female"
                // contains "male". For example, "xx-female-1" is not picked as a male voice, while
                // "xx-male-1" is.
                val bestVoice = if (voiceGender == VoiceGender.MALE) {
                    langVoices.firstOrNull {
                        it.name.lowercase().contains("male") && !it.name.lowercase().contains("female")
                    }
                        ?: langVoices.firstOrNull { it.name.lowercase().contains("-m") }
                        ?: langVoices.firstOrNull()
                } else {
                    langVoices.firstOrNull { it.name.lowercase().contains("female") }
                        ?: langVoices.firstOrNull { it.name.lowercase().contains("-f") }
                        ?: langVoices.firstOrNull()
                }

                if (bestVoice != null) {
                    // setLanguage picks the locale's default voice, so it comes before setVoice
                    currentTts.setLanguage(bestVoice.locale)
                    currentTts.setVoice(bestVoice)
                    voiceFound = true
                    isNativeTtsSupportedForLang = true
                }
            }
        } catch (e: Exception) { }

        // English counts as supported even without a matching voice, as soon as any locale in the
        // list returns something other than missing data or not supported; a voice found is kept.
        if (langCode == "en" && !voiceFound) {
            for (loc in targetLocales) {
                try {
                    val result = currentTts.setLanguage(loc)
                    if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                        isNativeTtsSupportedForLang = true
                        break
                    }
                } catch (e: Exception) { }
            }
        } else if (!voiceFound) {
            isNativeTtsSupportedForLang = false
        }

        // The pitch is applied whether or not a voice was found, so it also affects English set
        // through setLanguage.
        val pitch = if (voiceGender == VoiceGender.MALE) 0.8f else 1.2f
        try {
            currentTts.setPitch(pitch)
        } catch (e: Exception) { }
    }

    /**
     * Translations are wiped only when the language actually changes. Pretranslation restarts
     * whenever cues exist, and it skips cues that are already translated.
     */
    fun setTargetLang(langCode: String) {
        val changed = targetLanguage != langCode
        targetLanguage = langCode
        applyTtsLanguage(langCode)

        if (changed) {
            cues.forEach { it.translatedText = "" }
            pretranslatedCount = 0
            lastSpokenCueId = -1
        }

        if (cues.isNotEmpty()) {
            restartPretranslation()
        }
    }

    /**
     * Turning off cancels translation, stops both speech paths, drops the queue and restores the
     * volume. Turning on runs init with the stored context; init does nothing if the engine
     * already exists.
     */
    fun toggleEnabled(enabled: Boolean) {
        isEnabled = enabled
        if (!enabled) {
            pretranslateJob?.cancel()
            isPretranslating = false
            tts?.stop()
            try { cloudPlayer?.stop() } catch (_: Exception) { }
            try { cloudPlayer?.release() } catch (_: Exception) { }
            cloudPlayer = null
            isSpeakingCurrently = false
            pendingCueToSpeak = null
            lastSpokenCueId = -1
            statusMessage = "AI Audio Translator is off"
            restoreVolume()
        } else {
            appContext?.let { init(it) }
            statusMessage = if (cues.isNotEmpty()) "Live AI Audio Translator Active ($targetLanguage)" else "Ready. Waiting for subtitle track..."
            if (cues.isNotEmpty()) restartPretranslation()
        }
    }

    /**
     * Also pushes the rate to the engine, although executePlayback overrides it per cue with
     * calculateOptimalSpeechRate.
     */
    fun setRate(rate: Float) {
        speechRate = rate
        tts?.setSpeechRate(rate)
    }

    /**
     * Resets progress for the new list. Translation starts here only when enabled; otherwise
     * toggleEnabled(true) starts it later.
     */
    fun loadCaptions(rawSubtitleText: String) {
        cues = parseSubtitleContent(rawSubtitleText)
        totalCuesCount = cues.size
        pretranslatedCount = 0
        lastSpokenCueId = -1
        if (isEnabled && cues.isNotEmpty()) {
            restartPretranslation()
        }
    }

    /**
     * Runs the download on the IO scope; downloadCaptions hands the text to loadCaptions on Main.
     * Failed or unsuccessful requests leave the current cues as they are.
     */
    fun loadCaptionsFromUrl(url: String) {
        scope.launch {
            downloadCaptions(url)
        }
    }

    /**
     * Loads the first caption track the repository lists for one episode of a title. An episode
     * without captions clears the cues of the one before.
     */
    fun loadCaptionsForEpisode(
        repository: MovieRepository, subjectId: String, detailPath: String, season: Int, episode: Int
    ) {
        scope.launch {
            val track = repository.getCaptions(subjectId, detailPath, season, episode)
                .firstOrNull { it.url.isNotBlank() }
            if (track != null) {
                downloadCaptions(track.url)
            } else {
                withContext(Dispatchers.Main) { loadCaptions("") }
            }
        }
    }

    /**
     * Cancels any running job first, so only one pretranslation pass fills cues at a time. For
     * example, at 60000 ms a burst of 20 cues from the first one ending at or after 60000 is
     * translated first, then the later cues, then the earlier ones (pretranslateFrom).
     */
    fun restartPretranslation(currentPosMs: Long = lastPositionMs) {
        pretranslateJob?.cancel()
        if (!isEnabled || cues.isEmpty()) {
            isPretranslating = false
            return
        }

        isPretranslating = true
        val langName = targetLanguage.uppercase()
        statusMessage = "Pre-translating dialogues into $langName..."

        pretranslateJob = scope.launch {
            pretranslateFrom(currentPosMs)
        }
    }

    /**
     * Only cues with blank translations are sent, 15 at a time, so 40 pending cues become batches
     * of 15, 15 and 10. Progress is published on Main after each batch.
     */
    internal suspend fun translateCuesInChunks(cueList: List<SubtitleCue>, target: String) {
        val untranslated = cueList.filter { it.translatedText.isBlank() }
        val chunks = untranslated.chunked(15)
        for (chunk in chunks) {
            if (!currentCoroutineContext().isActive) return
            translateCuesBatch(chunk, target)
            
            withContext(Dispatchers.Main) {
                countTranslatedCues()
            }
        }
    }

    /**
     * Fills cues from the cache first, then sends the remaining original texts in one JSON
     * request. The reply's translations array is matched to the request by index, and if that
     * fails each cue is translated individually.
     */
    internal suspend fun translateCuesBatch(batch: List<SubtitleCue>, target: String) {
        if (batch.isEmpty()) return

        val pendingToTranslate = mutableListOf<SubtitleCue>()
        for (cue in batch) {
            val cacheKey = "${target}_${cue.originalText.trim()}"
            val cached = translationCache[cacheKey]
            if (!cached.isNullOrBlank()) {
                cue.translatedText = cached
            } else {
                pendingToTranslate.add(cue)
            }
        }

        if (pendingToTranslate.isEmpty()) return

        try {
            val payload = JSONObject().apply {
                put("target_lang", target)
                put("source_lang", "auto")
                val arr = JSONArray()
                pendingToTranslate.forEach { cue -> arr.put(cue.originalText.trim()) }
                put("texts", arr)
            }

            val body = payload.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
            val request = Request.Builder()
                .url("https://translator.example/api/translate-batch")
                .post(body)
                .build()

            val response = httpClient.newCall(request).execute()
            if (response.isSuccessful) {
                val rawStr = response.body?.string() ?: ""
                response.close()

                // The cues were cleared for another language while this request ran
                if (target != targetLanguage) return
                val resJson = JSONObject(rawStr)
                val trArr = resJson.optJSONArray("translations")
                // The index mapping only holds when the reply has exactly one entry per text sent.
                // For example, 15 texts sent and 14 returned assigns nothing and falls through to
                // the per-cue loop.
                if (trArr != null && trArr.length() == pendingToTranslate.size) {
                    for (i in pendingToTranslate.indices) {
                        val translated = trArr.optString(i, "")
                        // Blank results and results equal to the source leave the cue blank. The
                        // return below skips the per-cue loop even for those cues, so they are
                        // translated on demand in syncWithPlayback or on a later pass.
                        if (translated.isNotBlank() && translated != pendingToTranslate[i].originalText) {
                            pendingToTranslate[i].translatedText = translated
                            // The cache is cleared all at once rather than trimmed, so it grows to
                            // at most about 401 entries before starting over.
                            if (translationCache.size > 400) translationCache.clear()
                            val cacheKey = "${target}_${pendingToTranslate[i].originalText.trim()}"
                            translationCache[cacheKey] = translated

                            // Only the first four results of each batch are passed to
                            // prefetchCloudTtsAudio.
                            if (isEnabled && i < 4) {
                                prefetchCloudTtsAudio(translated, target)
                            }
                        }
                    }
                    return
                }
            } else response.close()
        } catch (e: Exception) { }

        // translateText returns the trimmed original when both of its endpoints fail, so a cue
        // reaching this loop ends up with either a translation or its own source text.
        for (cue in pendingToTranslate) {
            if (cue.translatedText.isBlank()) {
                val translated = translateText(cue.originalText, target)
                if (translated.isNotBlank() && target == targetLanguage) {
                    cue.translatedText = translated
                }
            }
        }
    }

    /**
     * Looks up the cache, then the first endpoint with auto-detected source language, then the
     * second endpoint, and finally returns the trimmed source. It uses blocking execute calls, so
     * it must run off the main thread, as every caller here does.
     */
    suspend fun translateText(text: String, target: String): String {
        val sourceTrim = text.trim()
        if (sourceTrim.isBlank()) return ""

        val cacheKey = "${target}_$sourceTrim"
        translationCache[cacheKey]?.let { return it }

        try {
            // Only the text is URL-encoded; the target code is inserted as it is, which works for
            // the plain two-letter codes in SUPPORTED_LANGUAGES.
            val googleUrl = "https://clients5.google.com/translate_a/t?client=dict-chrome-ex&sl=auto&tl=$target&q=${URLEncoder.encode(sourceTrim, "UTF-8")}"
            val googleRequest = Request.Builder()
                .url(googleUrl)
                .header("User-Agent", "Mozilla/5.0")
                .build()

            val googleResponse = httpClient.newCall(googleRequest).execute()
            if (googleResponse.isSuccessful) {
                val rawStr = googleResponse.body?.string() ?: ""
                googleResponse.close()

                val extracted = extractTranslatedFromGoogleJson(rawStr)
                if (extracted.isNotBlank()) {
                    translationCache[cacheKey] = extracted
                    prefetchCloudTtsAudio(extracted, target)
                    return extracted
                }
            } else googleResponse.close()
        } catch (e: Exception) { }

        try {
            val fallbackUrl = "https://translator.example/api/translate?text=${URLEncoder.encode(sourceTrim, "UTF-8")}&target_lang=$target"
            val fallbackRequest = Request.Builder().url(fallbackUrl).build()
            val fallbackResponse = httpClient.newCall(fallbackRequest).execute()
            if (fallbackResponse.isSuccessful) {
                val respStr = fallbackResponse.body?.string() ?: ""
                fallbackResponse.close()
                val translated = JSONObject(respStr).optString("translated", "")
                if (translated.isNotBlank()) {
                    translationCache[cacheKey] = translated
                    prefetchCloudTtsAudio(translated, target)
                    return translated
                }
            } else fallbackResponse.close()
        } catch (e: Exception) { }

        // Not cached, so the same text is requested again the next time.
        return sourceTrim
    }

    /**
     * Expects a top-level JSON array. Each nested array adds its first element and each plain
     * string adds itself, joined with spaces. For example, [["a","x"],["b","y"]] gives "a b".
     * Input that is not an array returns "".
     */
    private fun extractTranslatedFromGoogleJson(str: String): String {
        if (str.isBlank()) return ""
        return try {
            val rootArr = JSONArray(str)
            val sb = StringBuilder()
            for (i in 0 until rootArr.length()) {
                val item = rootArr.get(i)
                if (item is JSONArray && item.length() > 0) {
                    val text = item.optString(0, "")
                    if (text.isNotBlank() && text != "null") {
                        if (sb.isNotEmpty()) sb.append(" ")
                        sb.append(text)
                    }
                } else if (item is String && item.isNotBlank()) {
                    if (sb.isNotEmpty()) sb.append(" ")
                    sb.append(item)
                }
            }
            sb.toString().trim()
        } catch (e: Exception) { "" }
    }

    /**
     * Estimates speaking time as max(words × 290 + 140, characters × 58) ms and compares it with
     * the time available before the next cue. For example, 10 words in 60 characters estimate
     * max(3040, 3480) = 3480 ms. With a 2000 ms budget and base 1.05, that needs 1.827, which is
     * clamped to 1.60.
     */
    fun calculateOptimalSpeechRate(text: String, cue: SubtitleCue, cuesList: List<SubtitleCue>): Float {
        val wordCount = text.trim().split("\\s+".toRegex()).filter { it.isNotBlank() }.size.coerceAtLeast(1)
        val estimatedSpeechDurationMs = max(wordCount * 290L + 140L, text.length * 58L)

        // Cues are matched by id. The last cue, or a cue not found in the list, uses its own
        // duration as the budget.
        val cueIndex = cuesList.indexOfFirst { it.id == cue.id }
        val nextCue = if (cueIndex in 0 until cuesList.size - 1) cuesList[cueIndex + 1] else null

        // The gap to the next start is used only when the next cue starts later, with at least 800
        // ms. Otherwise the cue's own span is used, with at least 1000 ms.
        val timingMsBudget = if (nextCue != null && nextCue.startMs > cue.startMs) {
            max(nextCue.startMs - cue.startMs, 800L)
        } else {
            max(cue.endMs - cue.startMs, 1000L)
        }

        val baseRate = max(speechRate, 0.95f)
        if (estimatedSpeechDurationMs <= timingMsBudget) return baseRate

        val requiredRate = (estimatedSpeechDurationMs.toFloat() / timingMsBudget.toFloat()) * baseRate
        return requiredRate.coerceIn(baseRate, 1.60f)
    }

    /**
     * Runs on Main so it does not race with speakCue over the queue. It plays the one waiting cue
     * unless playback has moved more than 3.5 s past it, or else restores the volume
     * (handleDialogueCompletedCoroutine).
     */
    internal fun handleDialogueCompleted() {
        scope.launch(Dispatchers.Main) {
            handleDialogueCompletedCoroutine()
        }
    }

    /**
     * Queues instead of interrupting when any speech path is busy or about to start, so one line
     * is never cut off by the next.
     */
    internal fun speakCue(text: String, cue: SubtitleCue, exoPlayer: ExoPlayer) {
        if (text.isBlank()) return
        currentExoPlayerRef = exoPlayer

        if (isSpeakingCurrently || tts?.isSpeaking == true || cloudPlayer?.isPlaying == true) {
            pendingCueToSpeak = Pair(cue, text)
        } else {
            executePlayback(text, cue, exoPlayer)
        }
    }

    /**
     * Lowers the video to 0.20 before speaking. QUEUE_FLUSH drops anything still queued in the
     * engine, and the "cue_<id>" utterance id reaches the progress listener.
     */
    internal fun executePlayback(text: String, cue: SubtitleCue, exoPlayer: ExoPlayer) {
        if (text.isBlank()) return
        currentExoPlayerRef = exoPlayer
        isSpeakingCurrently = true
        val optimalRate = calculateOptimalSpeechRate(text, cue, cues)
        exoPlayer.volume = 0.20f
        isAudioDucked = true

        if (isNativeTtsSupportedForLang && isTtsReady && tts != null) {
            val params = Bundle()
            params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f)
            tts?.setSpeechRate(optimalRate)
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, params, "cue_${cue.id}")
        } else {
            executeCloudPlayback(text, targetLanguage, optimalRate, exoPlayer)
        }
    }

    /**
     * Plays the cached file, downloading it first when missing (executeCloudPlaybackCoroutine).
     * The MediaPlayer is prepared on Main, and its completion listener releases it before
     * advancing.
     */
    private fun executeCloudPlayback(text: String, lang: String, speed: Float, exoPlayer: ExoPlayer) {
        scope.launch(Dispatchers.IO) {
            executeCloudPlaybackCoroutine(text, lang, speed)
        }
    }

    /**
     * Called repeatedly with the video position. It detects jumps, finds the cue due at position
     * plus lead time, and speaks each cue once, translating it on demand if pretranslation has not
     * reached it yet.
     */
    fun syncWithPlayback(currentPositionMs: Long, exoPlayer: ExoPlayer?) {
        if (!isEnabled || exoPlayer == null || cues.isEmpty()) return
        currentExoPlayerRef = exoPlayer

        val diff = abs(currentPositionMs - lastPositionMs)
        // A jump of more than 1800 ms, for example from 10000 to 12500, stops all speech, drops
        // the queue and restores the volume. A pass that is still running is then restarted so
        // that it works outward from the new position.
        if (diff > 1800L) {
            tts?.stop()
            try { cloudPlayer?.stop() } catch (_: Exception) { }
            try { cloudPlayer?.release() } catch (_: Exception) { }
            cloudPlayer = null
            isSpeakingCurrently = false
            pendingCueToSpeak = null
            lastSpokenCueId = -1
            if (isAudioDucked) {
                exoPlayer.volume = 1.0f
                isAudioDucked = false
            }
            if (isPretranslating) {
                restartPretranslation(currentPositionMs)
            }
        }
        lastPositionMs = currentPositionMs

        // For example, position 9600 with a 480 ms lead gives 10080, so a cue spanning 10000 to
        // 12000 matches while the position is at most 12350. When cues overlap, the first one in
        // list order wins.
        val effectiveTime = currentPositionMs + leadTimeMs

        val activeCue = cues.firstOrNull { cue ->
            effectiveTime >= cue.startMs && currentPositionMs <= (cue.endMs + 350L)
        }

        if (activeCue != null) {
            // Each cue is spoken at most once until lastSpokenCueId is reset by a jump, a language
            // change, a new load or disabling.
            if (activeCue.id != lastSpokenCueId) {
                lastSpokenCueId = activeCue.id
                var spokenText = ""
                if (activeCue.translatedText.isNotBlank()) {
                    spokenText = activeCue.translatedText
                } else if (targetLanguage.equals("en", ignoreCase = true)) {
                    spokenText = activeCue.originalText
                } else {
                    val cacheKey = "${targetLanguage}_${activeCue.originalText.trim()}"
                    val cached = translationCache[cacheKey]
                    if (!cached.isNullOrBlank()) {
                        activeCue.translatedText = cached
                        spokenText = cached
                    } else {
                        // The line is spoken later from this coroutine, so spokenText stays blank
                        // and nothing is spoken synchronously below.
                        scope.launch {
                            speakTranslatedCue(activeCue, exoPlayer)
                        }
                    }
                }
                if (spokenText.isNotBlank()) {
                    speakCue(spokenText, activeCue, exoPlayer)
                }
            }
        } else {
            // No cue is due and nothing is playing, starting or waiting, so the volume goes back
            // to full.
            if (!isSpeakingCurrently && tts?.isSpeaking != true && cloudPlayer?.isPlaying != true) {
                if (pendingCueToSpeak == null && isAudioDucked) {
                    exoPlayer.volume = 1.0f
                    isAudioDucked = false
                }
            }
        }
    }

    /**
     * Stops speech and drops the queue but keeps lastSpokenCueId, so resuming at the same position
     * does not replay the interrupted cue.
     */
    fun onPause() {
        tts?.stop()
        try { cloudPlayer?.stop() } catch (_: Exception) { }
        try { cloudPlayer?.release() } catch (_: Exception) { }
        cloudPlayer = null
        isSpeakingCurrently = false
        pendingCueToSpeak = null
        restoreVolume()
    }

    /**
     * Shuts down and clears the engine, so a later init builds a new one. The volume is restored
     * only when a player is passed in, and translations in the cache are kept.
     */
    fun destroy(exoPlayer: ExoPlayer? = null) {
        pretranslateJob?.cancel()
        tts?.stop()
        try { tts?.shutdown() } catch (_: Exception) { }
        tts = null
        isTtsReady = false
        try { cloudPlayer?.stop() } catch (_: Exception) { }
        try { cloudPlayer?.release() } catch (_: Exception) { }
        cloudPlayer = null
        isSpeakingCurrently = false
        pendingCueToSpeak = null
        if (exoPlayer != null && isAudioDucked) {
            exoPlayer.volume = 1.0f
        }
        isAudioDucked = false
        cues = emptyList()
        lastSpokenCueId = -1
        currentExoPlayerRef = null
    }

    /**
     * Accepts SRT- and WebVTT-style text. A line containing "-->" starts a cue, the following text
     * lines are joined with spaces, and a blank line or the next timing line closes it. Ids count
     * only the cues kept, starting at 1.
     */
    private fun parseSubtitleContent(content: String): List<SubtitleCue> {
        val result = mutableListOf<SubtitleCue>()
        if (content.isBlank()) return result

        val reader = BufferedReader(StringReader(content))
        var line: String?
        var currentStartMs = -1L
        var currentEndMs = -1L
        val currentTextBuilder = StringBuilder()
        var cueIdCounter = 1

        while (reader.readLine().also { line = it } != null) {
            val trimmed = line!!.trim()

            if (trimmed.contains("-->")) {
                // A timing line also closes any open cue, which handles cues that are not
                // separated by a blank line.
                if (currentStartMs >= 0 && currentTextBuilder.isNotBlank()) {
                    val cleaned = sanitizeSubtitleText(currentTextBuilder.toString())
                    if (cleaned.isNotBlank()) {
                        result.add(SubtitleCue(cueIdCounter++, currentStartMs, currentEndMs, cleaned))
                    }
                    currentTextBuilder.clear()
                }
                val arrowIndex = trimmed.indexOf("-->")
                val startTimeStr = trimmed.substring(0, arrowIndex).trim()
                // Only the first token after the arrow is kept, so "00:00:02.000 align:start"
                // gives "00:00:02.000".
                val endTimeStr = trimmed.substring(arrowIndex + 3).trim().split(" ").firstOrNull() ?: ""
                currentStartMs = parseTimestampToMs(startTimeStr)
                currentEndMs = parseTimestampToMs(endTimeStr)
            } else if (trimmed.isBlank()) {
                if (currentStartMs >= 0 && currentTextBuilder.isNotBlank()) {
                    val cleaned = sanitizeSubtitleText(currentTextBuilder.toString())
                    if (cleaned.isNotBlank()) {
                        result.add(SubtitleCue(cueIdCounter++, currentStartMs, currentEndMs, cleaned))
                    }
                    currentTextBuilder.clear()
                    // A finished cue ends its timing block until the next timestamp line
                    currentStartMs = -1L
                    currentEndMs = -1L
                }
            } else if (!trimmed.startsWith("WEBVTT") && !trimmed.all { it.isDigit() }) {
                if (currentStartMs >= 0) {
                    if (currentTextBuilder.isNotEmpty()) currentTextBuilder.append(" ")
                    currentTextBuilder.append(trimmed)
                }
            }
        }

        // Closes the last cue when the content does not end with a blank line.
        if (currentStartMs >= 0 && currentTextBuilder.isNotBlank()) {
            val cleaned = sanitizeSubtitleText(currentTextBuilder.toString())
            if (cleaned.isNotBlank()) {
                result.add(SubtitleCue(cueIdCounter, currentStartMs, currentEndMs, cleaned))
            }
        }

        return result
    }

    /**
     * Compiled once and reused for every cue by sanitizeSubtitleText.
     */
    private val regexHtmlTags = Regex("<[^>]*>")
    private val regexBraces = Regex("\\{[^}]*\\}")
    private val regexBrackets = Regex("\\[[^\\]]*\\]")
    private val regexParens = Regex("\\([^\\)]*\\)")
    /**
     * The ^ anchors to the start of the whole joined cue text, so only a label at the very
     * beginning is removed.
     */
    private val regexSpeaker = Regex("^[A-Za-z0-9 _-]{2,16}:")
    private val regexMultiSpace = Regex("\\s+")

    /**
     * Markup and bracketed notes are removed before the speaker label, which then starts the
     * string. For example, "<i>[music] JOHN: Hello</i>" loses the tags and "[music]", then "
     * JOHN:" matches because spaces are allowed, leaving "Hello".
     */
    private fun sanitizeSubtitleText(text: String): String {
        var cleaned = text
        cleaned = regexHtmlTags.replace(cleaned, "")
        cleaned = regexBraces.replace(cleaned, "")
        cleaned = regexBrackets.replace(cleaned, "")
        cleaned = regexParens.replace(cleaned, "")
        cleaned = cleaned.replace(regexSpeaker, "")
        cleaned = cleaned.replace("\n", " ")
        cleaned = regexMultiSpace.replace(cleaned, " ")
        return cleaned.trim()
    }

    /**
     * Accepts H:M:S or M:S, with a comma or dot before up to three fraction digits, padded on the
     * right. For example, "01:02:03,5" gives (3600 + 120 + 3) × 1000 + 500 = 3723500. Any other
     * shape returns 0.
     */
    private fun parseTimestampToMs(ts: String): Long {
        return try {
            val cleanStr = ts.replace(',', '.')
            val parts = cleanStr.split(":")
            val len = parts.size
            if (len == 3 || len == 2) {
                val hours = if (len == 3) parts[0].toLongOrNull() ?: 0L else 0L
                val minutes = parts[len - 2].toLongOrNull() ?: 0L
                val secondsPart = parts[len - 1].split(".")
                val seconds = secondsPart[0].toLongOrNull() ?: 0L
                val millis = if (secondsPart.size > 1) {
                    val msStr = secondsPart[1]
                    when {
                        msStr.length == 3 -> msStr.toLongOrNull() ?: 0L
                        msStr.length == 2 -> (msStr + "0").toLongOrNull() ?: 0L
                        msStr.length == 1 -> (msStr + "00").toLongOrNull() ?: 0L
                        msStr.length > 3 -> msStr.take(3).toLongOrNull() ?: 0L
                        else -> 0L
                    }
                } else 0L
                (hours * 3600 + minutes * 60 + seconds) * 1000 + millis
            } else {
                0L
            }
        } catch (_: Exception) {
            0L
        }
    }
}

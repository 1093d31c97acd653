/*
 * Saves watch progress and then tears down playback when the Compose effect that owns the player
 * is disposed. The State refs are read only inside dispose, so the saved record carries the title,
 * detail, stream URL, season, episode and dub current at teardown, not the values from when the
 * effect started. After the optional save, it clears the activity's player reference, detaches the
 * listener, and releases the enhancer and then the player. Finally it nulls both delegate states
 * so holders of them no longer see the released instances.
 */
package com.telmelin.app.ui.player

import android.content.Context
import android.media.audiofx.LoudnessEnhancer
import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.telmelin.app.data.local.RecentHistoryManager
import com.telmelin.app.data.model.DubInfo
import com.telmelin.app.data.model.SubjectDetail

internal class PlayerReleaseEffect(
    private val isLiveTv: Boolean,
    private val isLiveEvent: Boolean,
    private val player: ExoPlayer,
    private val context: Context,
    private val subjectId: String,
    private val detailPath: String,
    private val latestVideoTitleRef: State<String?>,
    private val latestDetailRef: State<SubjectDetail?>,
    private val initialCoverUrl: String?,
    private val latestStreamUrlRef: State<String?>,
    private val latestSeasonRef: State<Int>,
    private val latestEpisodeRef: State<Int>,
    private val latestSelectedDubRef: State<DubInfo?>,
    private val activity: ComponentActivity,
    private val listener: Player.Listener,
    private val enhancer: LoudnessEnhancer?,
    private val exoPlayerDelegate: MutableState<ExoPlayer?>,
    private val loudnessEnhancerDelegate: MutableState<LoudnessEnhancer?>
) : DisposableEffectResult {
    override fun dispose() {
        // Progress is saved only for non-live content whose duration is known; ExoPlayer reports
        // an unset duration as a negative constant, so an unprepared player skips the save.
        if (!isLiveTv && !isLiveEvent && player.duration > 0) {
            val title = latestVideoTitleRef.value
            // The cover from the loaded detail wins, and initialCoverUrl covers the case where the
            // detail never loaded.
            val cover = latestDetailRef.value?.coverUrl ?: initialCoverUrl
            val url = latestStreamUrlRef.value
            val pos = player.currentPosition
            val duration = player.duration
            // Falls back to type 1 when no detail is available.
            val type = latestDetailRef.value?.subjectType ?: 1
            val season = latestSeasonRef.value
            val episode = latestEpisodeRef.value
            // A dub's language is preferred over its name, and all dub fields stay null when no
            // dub is selected.
            val langName = latestSelectedDubRef.value?.let { it.language ?: it.name }
            val currentDubSubjectId = latestSelectedDubRef.value?.subjectId
            val currentDubDetailPath = latestSelectedDubRef.value?.detailPath
            RecentHistoryManager.saveProgress(
                context, subjectId, detailPath, title ?: "", cover ?: "", url ?: "",
                pos, duration, type, season, episode, langName,
                currentDubSubjectId,
                currentDubDetailPath,
                latestSelectedDubRef.value?.name
            )
        }
        (activity as? PlayerActivity)?.setPlayerInstance(null)
        // The listener is removed and the enhancer released before the player itself is released.
        player.removeListener(listener)
        enhancer?.release()
        player.release()
        // Nulling both delegates leaves no released instance reachable through these states.
        exoPlayerDelegate.value = null
        loudnessEnhancerDelegate.value = null
    }
}

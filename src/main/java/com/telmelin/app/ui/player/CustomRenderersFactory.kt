/*
 * Makes ExoPlayer's audio sinks run decoded audio through one caller-supplied processor, leaving
 * the rest of default renderer creation untouched.
 */
package com.telmelin.app.ui.player

import android.content.Context
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink

/**
 * Custom ExoPlayer RenderersFactory that injects the given [AudioProcessor] into
 * the audio sink pipeline.
 *
 * Uses [DefaultAudioSink.Builder].
 */
@UnstableApi
class CustomRenderersFactory(
    context: Context,
    private val audioProcessor: AudioProcessor
) : DefaultRenderersFactory(context) {

    /**
     * The same processor instance goes into every sink this factory builds, so its state is
     * shared; the float output and playback-parameter flags are forwarded unchanged.
     */
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean
    ): AudioSink {
        return DefaultAudioSink.Builder(context)
            .setAudioProcessors(arrayOf(audioProcessor))
            .setEnableFloatOutput(enableFloatOutput)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
            .build()
    }
}

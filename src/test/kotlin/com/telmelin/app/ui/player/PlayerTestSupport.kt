/*
 * Test-side support for running the real player under Robolectric: decoders registered with
 * Robolectric's codec shadows (the host has none), a loop that lets the player's threads and the
 * main looper move on, and a look at the ExoPlayer PlayerActivity holds.
 */
package com.telmelin.app.ui.player

import android.media.MediaCodecInfo
import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.Looper
import android.view.Surface
import androidx.media3.exoplayer.ExoPlayer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.nio.ByteBuffer
import java.time.Duration

object PlayerTestSupport {
    /** H.264 video passes through; AAC turns each 1024-sample frame into as much silent PCM. */
    fun installDecoders() {
        addDecoder("video/avc", ShadowMediaCodec.CodecConfig.Codec { input, output -> output.put(input) })
        addDecoder("audio/mp4a-latm", object : ShadowMediaCodec.CodecConfig.Codec {
            var channels = 2
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            }
            override fun process(input: ByteBuffer, output: ByteBuffer) {
                if (input.hasRemaining()) {
                    input.position(input.limit())
                    output.put(ByteArray(1024 * 2 * channels))
                }
            }
        })
    }

    private fun addDecoder(mime: String, codec: ShadowMediaCodec.CodecConfig.Codec) {
        val name = "test.decoder.$mime"
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format)
            .setIsEncoder(false)
        if (mime.startsWith("video/")) {
            capabilities.setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                level = MediaCodecInfo.CodecProfileLevel.AVCLevel62
            }))
            capabilities.setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
        }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(capabilities.build()).build()
        )
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(1_000_000, 1_000_000, codec))
    }

    /**
     * Moves the main looper's clock (and, through step, the compose clock) on in small steps,
     * giving the player's threads real time.
     */
    fun runUntil(step: () -> Unit = {}, timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            step()
            Thread.sleep(2)
        }
    }

    fun playerOf(activity: PlayerActivity): ExoPlayer? =
        PlayerActivity::class.java.getDeclaredField("exoPlayer").apply { isAccessible = true }.get(activity) as ExoPlayer?
}

/*
 * Shifts PCM audio in time inside the Media3 audio pipeline by prepending zero-valued silence or
 * skipping input bytes. setAudioOffsetMs turns each change of the target into pending silence or
 * discard byte counts, and queueInput drains those counts in whole frames as buffers arrive. The
 * caller's thread and the playback thread share the pending counts under the object's own lock.
 * onFlush rebuilds the pending work from the full target, while onReset returns everything to
 * zero.
 */
package com.telmelin.app.ui.player

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer

/**
 * Custom AudioProcessor that shifts audio by inserting/discarding audio samples.
 *
 * Positive offset:
 *   Inserts silence before actual data, delaying the audio.
 *
 * Negative offset:
 *   Discards audio samples, advancing the audio.
 *
 * The offset is clamped to ±5000 ms and applied live in the audio pipeline.
 */
@UnstableApi
class AudioSyncAudioProcessor : BaseAudioProcessor() {

    /**
     * Last requested offset after clamping, readable from any thread.
     */
    @Volatile var currentOffsetMs: Long = 0
        private set

    @Volatile
    private var targetOffsetMs: Long = 0

    /**
     * Bytes of silence or input still to insert or skip; both can be nonzero at once and are
     * touched only under the lock.
     */
    private var pendingSilenceBytes = 0
    private var pendingDiscardBytes = 0

    /**
     * Only the change from the previous target is queued, so moving from +200 ms to +100 ms queues
     * 100 ms of discard rather than the full offset.
     */
    fun setAudioOffsetMs(offsetMs: Long) {
        val clamped = offsetMs.coerceIn(-5000L, 5000L)
        synchronized(this) {
            val delta = clamped - targetOffsetMs
            targetOffsetMs = clamped
            currentOffsetMs = clamped

            if (delta > 0) {
                // Need more delay: add silence
                pendingSilenceBytes += msToBytes(delta)
            } else if (delta < 0) {
                // Need less delay: discard audio
                pendingDiscardBytes += msToBytes(-delta)
            }
        }
    }

    fun resetOffset() = setAudioOffsetMs(0)

    @Throws(AudioProcessor.UnhandledAudioFormatException::class)
    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        when (inputAudioFormat.encoding) {
            C.ENCODING_PCM_16BIT,
            C.ENCODING_PCM_FLOAT,
            C.ENCODING_PCM_24BIT,
            C.ENCODING_PCM_32BIT -> { /* supported */ }
            else -> throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        return inputAudioFormat
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val bpf = inputAudioFormat.bytesPerFrame
        // A non-positive frame size gives no frame layout to align to, so input is copied out
        // unchanged.
        if (bpf <= 0) {
            // Passthrough if not PCM
            val out = replaceOutputBuffer(inputBuffer.remaining())
            out.put(inputBuffer)
            out.flip()
            return
        }

        // Apply discard
        var discardBytes = 0
        var insertSilenceBytes = 0

        synchronized(this) {
            if (pendingDiscardBytes > 0) {
                val avail = inputBuffer.remaining()
                // Discard is limited to the current buffer and rounded down to whole frames; with
                // 4-byte frames, 10 pending bytes give 8, and the remaining 2 stay pending.
                val toDiscard = minOf(pendingDiscardBytes, avail).let {
                    it - it % bpf // align to frame boundary
                }
                if (toDiscard > 0) {
                    discardBytes = toDiscard
                    pendingDiscardBytes -= toDiscard
                }
            }
            // Silence is added at most 8192 bytes per input buffer, in whole frames, so a large
            // positive shift spreads over several buffers; with 6-byte frames the cap becomes
            // 8190.
            if (pendingSilenceBytes > 0) {
                // Insert up to 8192 bytes of silence at a time
                val toInsert = minOf(pendingSilenceBytes, 8192).let {
                    it - it % bpf
                }
                if (toInsert > 0) {
                    insertSilenceBytes = toInsert
                    pendingSilenceBytes -= toInsert
                }
            }
        }

        // Skip discarded bytes
        if (discardBytes > 0) {
            inputBuffer.position(inputBuffer.position() + discardBytes)
        }

        val inputRemaining = inputBuffer.remaining()
        val totalOutput = insertSilenceBytes + inputRemaining
        // Nothing left after discarding and no silence means no output buffer is requested.
        if (totalOutput <= 0) return

        val out = replaceOutputBuffer(totalOutput)
        if (insertSilenceBytes > 0) {
            out.put(ByteArray(insertSilenceBytes)) // silence = all zeros for PCM
        }
        if (inputRemaining > 0) {
            out.put(inputBuffer)
        }
        out.flip()
    }

    /**
     * Flushed data is gone, so the whole target offset, not a delta, is queued again for the
     * stream that resumes.
     */
    override fun onFlush() {
        synchronized(this) {
            pendingSilenceBytes = 0
            pendingDiscardBytes = 0
            // Re-apply current target offset after a flush
            if (targetOffsetMs > 0) pendingSilenceBytes = msToBytes(targetOffsetMs)
            else if (targetOffsetMs < 0) pendingDiscardBytes = msToBytes(-targetOffsetMs)
        }
    }

    override fun onReset() {
        synchronized(this) {
            pendingSilenceBytes = 0
            pendingDiscardBytes = 0
            targetOffsetMs = 0
            currentOffsetMs = 0
        }
    }

    /**
     * Converts milliseconds to whole-frame bytes, returning 0 before a valid format exists; at
     * 48000 Hz with 4-byte frames, 100 ms gives 100 * 48000 * 4 / 1000 = 19200 bytes.
     */
    private fun msToBytes(ms: Long): Int {
        if (inputAudioFormat.sampleRate <= 0 || inputAudioFormat.bytesPerFrame <= 0) return 0
        val bytes = ms * inputAudioFormat.sampleRate * inputAudioFormat.bytesPerFrame / 1000L
        return (bytes - bytes % inputAudioFormat.bytesPerFrame).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }
}

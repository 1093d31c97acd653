/*
 * Wraps a DefaultDrmSessionManager so every format it is asked about carries ClearKey init data
 * built from one key ID. At construction the key ID is packed into a PSSH box under the common
 * CENC system ID, and that box is repeated across eight scheme entries. Session acquisition and
 * pre-acquisition swap the format's own DRM init data for this list before delegating, and
 * lifecycle calls pass straight through, so the delegate's own call-order rules still apply.
 * buildClearKeyDrmSessionManager turns a live event's licence key into such a manager, with the
 * key itself served as a local ClearKey licence.
 */
package com.telmelin.app.ui.player

import android.os.Looper
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.DrmInitData
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback
import androidx.media3.extractor.mp4.PsshAtomUtil
import android.util.Base64
import java.nio.ByteBuffer
import java.util.UUID

/**
 * Wrapper that injects a CENC PSSH atom built from the given KID into every Format
 * before forwarding to the underlying DefaultDrmSessionManager.
 *
 * All relevant scheme/mime combinations are included so ExoPlayer finds a match
 * regardless of which code path it uses for the lookup.
 */
@OptIn(UnstableApi::class)
class ClearKeyDrmSessionManager(
    private val delegate: DefaultDrmSessionManager,
    private val kidUuid: UUID
) : DrmSessionManager {

    /**
     * Built once per instance; every scheme entry below shares this same array.
     */
    private val commonPssh: ByteArray = buildPsshAtom(C.COMMON_PSSH_UUID, kidUuid)

    /**
     * Two system IDs times four MIME values, one of them empty, give eight entries with identical
     * data.
     */
    private val schemeList: List<DrmInitData.SchemeData> = buildList {
        // CLEARKEY_UUID variants
        add(DrmInitData.SchemeData(C.CLEARKEY_UUID, "cenc",      commonPssh))
        add(DrmInitData.SchemeData(C.CLEARKEY_UUID, "video/mp4", commonPssh))
        add(DrmInitData.SchemeData(C.CLEARKEY_UUID, "audio/mp4", commonPssh))
        add(DrmInitData.SchemeData(C.CLEARKEY_UUID, "",          commonPssh))
        // COMMON_PSSH_UUID variants (universal CENC fallback)
        add(DrmInitData.SchemeData(C.COMMON_PSSH_UUID, "cenc",      commonPssh))
        add(DrmInitData.SchemeData(C.COMMON_PSSH_UUID, "video/mp4", commonPssh))
        add(DrmInitData.SchemeData(C.COMMON_PSSH_UUID, "audio/mp4", commonPssh))
        add(DrmInitData.SchemeData(C.COMMON_PSSH_UUID, "",          commonPssh))
    }

    /**
     * Build a PSSH atom with the given system ID and the KID as key_id.
     *
     * Fallback PSSH v1 layout:
     *   [4]  box_size    (big-endian total bytes)
     *   [4]  "pssh"      (box name)
     *   [1]  version     (1)
     *   [3]  flags       (0x000000)
     *   [16] system_id   (128-bit UUID, big-endian)
     *   [4]  kid_count   (1, big-endian)
     *   [16] key_id      (128-bit UUID, big-endian)
     *   [4]  data_size   (0)
     */
    private fun buildPsshAtom(systemId: UUID, kid: UUID): ByteArray {
        // Prefers the library builder and falls back to the hand-built layout when it returns null
        // or throws.
        return try {
            // PsshAtomUtil builds a version-1 PSSH when key IDs are given.
            val kids: Array<UUID> = arrayOf(kid)
            val v1: ByteArray? = PsshAtomUtil.buildPsshAtom(systemId, kids, null)
            if (v1 != null) return v1
            buildFallbackPssh(systemId, kid)
        } catch (_: Exception) {
            buildFallbackPssh(systemId, kid)
        }
    }

    /**
     * The fixed size of 52 bytes is the sum of the field widths, 4 + 4 + 1 + 3 + 16 + 4 + 16 + 4;
     * ByteBuffer writes big-endian by default, matching the layout.
     */
    private fun buildFallbackPssh(systemId: UUID, kid: UUID): ByteArray =
        ByteBuffer.allocate(52).apply {
            putInt(52)
            put("pssh".toByteArray(Charsets.US_ASCII))
            // Version byte 1 followed by three zero flag bytes.
            put(1); put(0); put(0); put(0)
            putLong(systemId.mostSignificantBits)
            putLong(systemId.leastSignificantBits)
            putInt(1)
            putLong(kid.mostSignificantBits)
            putLong(kid.leastSignificantBits)
            putInt(0)
        }.array()

    override fun setPlayer(playbackLooper: Looper, playerId: PlayerId) =
        delegate.setPlayer(playbackLooper, playerId)

    override fun prepare()  = delegate.prepare()
    override fun release()  = delegate.release()

    /**
     * Reports framework crypto for every audio, video or unknown format, whatever its DRM init
     * data; text, metadata and image tracks are clear.
     */
    override fun getCryptoType(format: Format): Int = when (MimeTypes.getTrackType(format.sampleMimeType)) {
        C.TRACK_TYPE_TEXT, C.TRACK_TYPE_METADATA, C.TRACK_TYPE_IMAGE -> C.CRYPTO_TYPE_NONE
        else -> C.CRYPTO_TYPE_FRAMEWORK
    }

    override fun preacquireSession(
        eventDispatcher: DrmSessionEventListener.EventDispatcher?,
        format: Format
    ): DrmSessionManager.DrmSessionReference {
        val clearKeyFormat = format.buildUpon().setDrmInitData(DrmInitData(schemeList)).build()
        return delegate.preacquireSession(eventDispatcher, clearKeyFormat)
    }

    override fun acquireSession(
        eventDispatcher: DrmSessionEventListener.EventDispatcher?,
        format: Format
    ): DrmSession? {
        // Always replace drmInitData with the injected scheme list.
        val clearKeyFormat = format.buildUpon().setDrmInitData(DrmInitData(schemeList)).build()
        // Any init data the stream carried is dropped before this call, so only the single key ID
        // reaches the delegate.
        return delegate.acquireSession(eventDispatcher, clearKeyFormat)
    }
}

/**
 * A licence key is "kid:key", both 16 bytes in hex (dashes allowed). The key ID becomes the KID
 * put into every format, and the pair is answered locally as a ClearKey JSON licence. Any other
 * shape gives null, and the stream is played without DRM.
 */
@OptIn(UnstableApi::class)
fun buildClearKeyDrmSessionManager(licenseKey: String): DrmSessionManager? {
    val parts = licenseKey.trim().split(":").map { part -> part.trim().replace("-", "") }
    if (parts.size != 2) return null
    val (kid, key) = parts.map { hex ->
        if (hex.length != 32) return null
        hex.chunked(2).map { it.toIntOrNull(16)?.toByte() ?: return null }.toByteArray()
    }
    val kidUuid = ByteBuffer.wrap(kid).let { UUID(it.long, it.long) }
    val base64Url = { bytes: ByteArray -> Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }
    val licence = """{"keys":[{"kty":"oct","k":"${base64Url(key)}","kid":"${base64Url(kid)}"}],"type":"temporary"}"""
    val delegate = DefaultDrmSessionManager.Builder()
        .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
        .build(LocalMediaDrmCallback(licence.toByteArray(Charsets.UTF_8)))
    return ClearKeyDrmSessionManager(delegate, kidUuid)
}

/*
 * Test-side MediaDrm for Robolectric, whose MediaDrm has no native side: sessions open, a key
 * request carries the init data it was given, and the licence the player answers with is kept so
 * a test can read the keys the app sent.
 */
package com.telmelin.app.ui.player

import android.media.MediaDrm
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers

@Implements(MediaDrm::class)
class ShadowClearKeyMediaDrm {
    companion object {
        @Volatile var lastLicence: String? = null
    }

    @Implementation
    protected fun openSessionNative(level: Int): ByteArray = byteArrayOf(1, 2, 3, 4)

    @Implementation
    protected fun getKeyRequestNative(
        scope: ByteArray, init: ByteArray?, mimeType: String?, keyType: Int, optional: HashMap<String, String>?
    ): MediaDrm.KeyRequest = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest::class.java).also {
        ReflectionHelpers.setField(it, "mData", init ?: ByteArray(0))
        ReflectionHelpers.setField(it, "mDefaultUrl", "")
        ReflectionHelpers.setField(it, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL)
    }

    @Implementation
    protected fun provideKeyResponse(scope: ByteArray, response: ByteArray): ByteArray {
        lastLicence = String(response)
        return ByteArray(0)
    }
}

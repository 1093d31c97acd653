/*
 * Checks that LiveTvRepository parses the stub playlist into channels with names, categories and
 * labelled servers. A second call is served from its cache, and a forced refresh that fails keeps
 * the channels it already had. Playlist fetches are counted against a starting count, since the
 * stub's records may hold requests from earlier tests.
 */
package com.telmelin.app.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.telmelin.app.data.repository.LiveTvRepository
import com.telmelin.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LiveTvRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private fun playlistFetches() = StubServer.records("request").count { it["path"] == "/iptv/playlist.m3u" }

    /**
     * Resets the settings so the playlist failure set below does not reach later tests.
     */
    @After
    fun reset() = StubServer.resetSettings()

    @Test
    fun playlistIsParsedCachedAndKeptWhenTheServerFails() = runBlocking {
        StubServer.ensureStarted()
        val repo = LiveTvRepository()
        val before = playlistFetches()
        val channels = repo.getChannels(context)
        assertEquals(listOf("Harbor News", "Stadium One", "Cartoon Bay"), channels.map { it.name })
        val news = channels[0]
        assertEquals("News", news.category)
        assertEquals(listOf("Server 1", "Server 2"), news.activeServers.map { it.label })

        assertEquals(channels, repo.getChannels(context))
        // Two calls but one fetch, so the second call was served from the cache.
        assertEquals(before + 1, playlistFetches())

        // Makes the stub fail requests for this playlist path. The refresh below still counts as a
        // fetch but returns the cached list.
        StubServer.setSettings("""{"fail":["playlist.example/iptv/playlist.m3u"]}""")
        assertEquals(channels, repo.getChannels(context, forceRefresh = true))
        assertEquals(before + 2, playlistFetches())
    }
}

/*
 * Runs MovieRepository's suspend calls in runBlocking against the stub catalogue. Covered are
 * banners, the home feed's rows, category listings, a series detail with seasons and a dubbed
 * version, streams by season and episode, and live sports events with their stream links.
 */
package com.telmelin.app.data

import android.app.Application
import com.telmelin.app.data.repository.MovieRepository
import com.telmelin.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MovieRepositoryTest {
    /**
     * The stub is started while the field is built, before any test body runs.
     */
    private val repo = MovieRepository().also { StubServer.ensureStarted() }

    @Test
    fun catalogueBrowseDetailAndStreams() = runBlocking {
        assertEquals(listOf("Midnight Harbor", "The Quiet Valley"), repo.getBanners().map { it.title })
        val home = repo.getHomeFeed()
        assertEquals(listOf("Featured", "Trending Now", "Animation", "Hindi Dubbed"), home.map { it.title })
        assertEquals(3, home[1].subjects!!.size)
        assertEquals(listOf("The Quiet Valley"), repo.getCategoryContent("TV Shows").map { it.title })
        assertEquals(listOf("Desert Run (Hindi Dubbed)"), repo.getCategoryContent("Hindi Dub").map { it.title })

        val series = repo.getDetail("the-quiet-valley")!!
        // Two seasons, with three and two episodes.
        assertEquals(listOf(3, 2), series.seasons!!.map { it.episodes.size })
        val hindi = series.dubs!!.first { it.language == "hi" }
        assertEquals("The Quiet Valley (Hindi)", repo.getDetail(hindi.detailPath, hindi.subjectId)!!.title)
        // The dub's season 2 episode 2 has streams. Season 2 episode 3 of the original has none,
        // being one past that season's two episodes.
        assertTrue(repo.getStreamingResources(hindi.subjectId, hindi.detailPath, 2, 2).isNotEmpty())
        assertTrue(repo.getStreamingResources(series.subjectId, series.detailPath, 2, 3).isEmpty())

        // A movie is asked for as season 1, episode 1.
        val movie = repo.getStreamingResources("1001", "midnight-harbor", 1, 1)
        assertEquals("https://media-host.example/media/sample.mp4", movie.first().url)

        val events = repo.getLiveSports()
        assertEquals(listOf("Harbor FC vs Valley United", "City Hawks vs River Lions", "Coast Rangers vs Hill Town"), events.map { it.matchTitle })
        // The second event's first link keeps its license key exactly as the stub sends it; only
        // the string is compared.
        assertEquals("0123456789abcdef0123456789abcdef:fedcba9876543210fedcba9876543210", events[1].streamLinks[0].licenseKey)
    }

    @Test
    fun unknownTitleGivesNoDetail() = runBlocking {
        // An unknown path gives null, not an exception.
        assertNull(repo.getDetail("no-such-title"))
    }
}

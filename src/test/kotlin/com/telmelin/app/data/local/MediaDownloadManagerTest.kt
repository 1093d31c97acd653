/*
 * Runs MediaDownloadManager against StubServer's media host. The manager is one object for the
 * whole run, so each test starts a download under its own title and keeps the id that
 * startDownload returns. It then polls that row in the current value of downloadsFlow with
 * waitOnMain. The cases cover resuming with a Range header, deleting, replacing a paused
 * duplicate, failing after the proxy route, and the foreground service's lifetime.
 */
package com.telmelin.app.data.local

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.telmelin.app.data.waitOnMain
import com.telmelin.app.service.DownloadForegroundService
import com.telmelin.stubs.StubServer
import java.io.File
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Downloads from the stand-in's media host: pause/resume with Range, delete, failure, the service. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MediaDownloadManagerTest {
    /**
     * ensureStarted runs as the instance is built, so the stub is serving before any download or
     * direct URL read.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>().also { StubServer.ensureStarted() }
    private val url = "https://media-host.example/media/sample.mp4"

    /**
     * Subject "1003", detail path "starlight-critters" and quality "480p" are fixed, so only title
     * and URL vary between tests; the result is the new row's download id.
     */
    private fun start(title: String, downloadUrl: String = url) =
        MediaDownloadManager.startDownload(context, "1003", "starlight-critters", title, "", "480p", downloadUrl)

    /**
     * Returns null when no row has the id, which is how the delete test sees the row gone.
     */
    private fun item(id: Long) = MediaDownloadManager.downloadsFlow.value.firstOrNull { it.downloadId == id }

    private fun waitStatus(id: Long, status: DownloadStatus) = waitOnMain("$status") { item(id)?.status == status }

    @Test
    fun resumeContinuesThePartialFileWithARange() {
        val bytes = URL(url).readBytes()
        val id = start("Paused Critters")
        MediaDownloadManager.pauseDownload(context, id)
        // Gives the pause time to take hold before the test overwrites the file.
        Thread.sleep(300)
        val file = File(item(id)!!.localFilePath)
        // Keeps the first half: of a 1000-byte body, 500 bytes stay on disk, so the resume must
        // send bytes=500-.
        file.writeBytes(bytes.copyOf(bytes.size / 2))
        // Clears the records so that the first request for the path below is the resume's own
        // request.
        StubServer.clearRecords()
        MediaDownloadManager.resumeDownload(context, id)
        waitStatus(id, DownloadStatus.COMPLETED)
        assertArrayEquals(bytes, file.readBytes())
        assertEquals("bytes=${bytes.size / 2}-", StubServer.records("request").first { it["path"] == "/media/sample.mp4" }["range"])
    }

    @Test
    fun deleteRemovesTheFileAndTheRow() {
        val id = start("Deleted Critters")
        waitStatus(id, DownloadStatus.COMPLETED)
        val file = File(item(id)!!.localFilePath)
        MediaDownloadManager.deleteDownload(context, id)
        assertFalse(file.exists())
        assertEquals(null, item(id))
    }

    @Test
    fun startingTheSameTitleAndQualityAgainReplacesThePausedDownloadAndItsFile() {
        val first = start("Repeated Critters")
        MediaDownloadManager.pauseDownload(context, first)
        Thread.sleep(300)
        val partial = File(item(first)!!.localFilePath).apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Same title and, through start, the same quality as the paused row, so the old file is
        // already gone when start returns.
        val second = start("Repeated Critters")
        assertFalse(partial.exists())
        waitStatus(second, DownloadStatus.COMPLETED)
    }

    @Test
    fun urlFailingOnEveryRouteEndsFailed() {
        val id = start("Missing Critters", "https://media-host.example/media/missing.mp4")
        waitStatus(id, DownloadStatus.FAILED)
        // The proxy's /fetch route must have been tried before the row ends FAILED.
        assertTrue(StubServer.records("request").any { it["host"] == "media-proxy.example" && it["path"] == "/fetch" })
    }

    @Test
    fun serviceIsForegroundWhileDownloadingAndStopsWhenTheQueueEmpties() {
        // Holding the manager's lock keeps the transfer from finishing before the service sees the queue.
        val service = synchronized(MediaDownloadManager) {
            start("Service Critters")
            // Built under the lock while the download is still queued, so the service must already
            // be in the foreground.
            Robolectric.buildService(DownloadForegroundService::class.java).create().get()
                .also { assertNotNull(shadowOf(it).lastForegroundNotification) }
        }
        // Once the lock is released the transfer can end, and the service must then stop itself.
        waitOnMain("service stop") { shadowOf(service).isStoppedBySelf }
    }
}

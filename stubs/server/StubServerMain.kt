/*
 * Stand-in server process (not product code). One HTTPS server on port 443 of a loopback address
 * answers for every fixed host the app calls (backend.example, api.example, media hosts, playlist,
 * sports feeds, translator, update hosts, the Google translate/TTS URLs, the sponsor page host);
 * it tells them apart by the Host header. A plain-HTTP admin port 80 on the same address serves
 * /_stub/... (id, records, settings, shutdown) to StubServer in the test or launcher JVM.
 * Started by StubServer.ensureStarted() as `java -cp <class path> com.telmelin.stubs.StubServerMain
 * <address>`; exits when the JVM that started it (-Dstub.parent) is gone.
 */
package com.telmelin.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.system.exitProcess

object StubServerMain {
    class Reply(val status: Int, val body: ByteArray, val type: String)

    @JvmStatic
    fun main(args: Array<String>) {
        val address = args[0]
        val stubDir = File(System.getProperty("stub.dir"))
        val workDir = File(System.getProperty("stub.work"))
        val media = StubMedia(File(workDir, "media"))
        val api = StubApi(File(stubDir, "data"), media)
        val id = System.getProperty("stub.id")

        val ssl = SSLContext.getInstance("TLS")
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(File(workDir, "server.p12")).use { keys.load(it, StubServer.PASSWORD.toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, StubServer.PASSWORD.toCharArray())
        ssl.init(kmf.keyManagers, null, null)

        val pool = Executors.newCachedThreadPool()
        val https = HttpsServer.create(InetSocketAddress(address, 443), 64)
        https.httpsConfigurator = HttpsConfigurator(ssl)
        https.executor = pool
        https.createContext("/") { ex -> handle(ex) { api.serve(it) } }
        val admin = HttpServer.create(InetSocketAddress(address, 80), 16)
        admin.executor = pool
        admin.createContext("/_stub/") { ex ->
            handle(ex) { req ->
                when (req.path) {
                    "/_stub/id" -> Reply(200, id.toByteArray(), "text/plain")
                    "/_stub/shutdown" -> { Thread { Thread.sleep(200); exitProcess(0) }.start(); api.ok() }
                    else -> api.admin(req)
                }
            }
        }
        media.prepare()
        https.start()
        admin.start()
        println("stub server on $address:443 (admin http://$address/_stub/), data ${stubDir.absolutePath}")

        val parent = System.getProperty("stub.parent")?.toLongOrNull()?.let { ProcessHandle.of(it).orElse(null) }
        while (true) {
            Thread.sleep(1000)
            if (parent != null && !parent.isAlive) exitProcess(0)
        }
    }

    /** One request as the handlers see it. */
    class Request(val method: String, val host: String, val path: String, val query: Map<String, String>,
                  val headers: Map<String, String>, val body: String)

    private fun handle(ex: HttpExchange, route: (Request) -> Reply) {
        try {
            val uri: URI = ex.requestURI
            val query = (uri.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
                val k = it.substringBefore("=")
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
            val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to (it.value.firstOrNull() ?: "") }
            val host = (headers["host"] ?: "").substringBefore(":")
            val req = Request(ex.requestMethod, host, uri.rawPath, query, headers,
                ex.requestBody.readBytes().toString(Charsets.UTF_8))
            val reply = route(req)
            val range = headers["range"]
            ex.responseHeaders.add("Content-Type", reply.type)
            if (reply.type.startsWith("text/") || reply.type.contains("json")) {
                send(ex, reply.status, reply.body)
            } else {
                sendMedia(ex, reply, range)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            try { send(ex, 500, "{\"code\":500,\"message\":\"${e.javaClass.simpleName}\"}".toByteArray()) } catch (_: Exception) {}
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, status: Int, body: ByteArray) {
        if (ex.requestMethod == "HEAD") { ex.sendResponseHeaders(status, -1); return }
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.write(body)
    }

    /** Binary bodies answer `Range: bytes=a-[b]` with 206 and Content-Range; past the end, 416. */
    private fun sendMedia(ex: HttpExchange, reply: Reply, range: String?) {
        val size = reply.body.size
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        val m = range?.let { Regex("bytes=(\\d*)-(\\d*)").find(it) }
        if (reply.status != 200 || m == null) { send(ex, reply.status, reply.body); return }
        val (a, b) = m.destructured
        val start = if (a.isEmpty()) maxOf(0, size - (b.toIntOrNull() ?: 0)) else a.toInt()
        val end = if (a.isEmpty() || b.isEmpty()) size - 1 else minOf(b.toInt(), size - 1)
        if (start >= size || start > end) {
            ex.responseHeaders.add("Content-Range", "bytes */$size")
            send(ex, 416, ByteArray(0)); return
        }
        ex.responseHeaders.add("Content-Range", "bytes $start-$end/$size")
        send(ex, 206, reply.body.copyOfRange(start, end + 1))
    }
}

/**
 * Tiny real media made from synthetic sources with ffmpeg on first start, kept under target/, and
 * speech that espeak-ng makes from the text asked for (MP3 through ffmpeg), kept per language and text.
 */
class StubMedia(val dir: File) {
    private val speechDir = File(dir.parentFile, "tts")
    private val ffmpeg = listOf("ffmpeg", "-hide_banner", "-loglevel", "error", "-y")

    fun prepare() {
        dir.mkdirs()
        val av = listOf("-f", "lavfi", "-i", "testsrc=size=160x90:rate=10", "-f", "lavfi", "-i", "sine=frequency=440",
            "-c:v", "libx264", "-pix_fmt", "yuv420p", "-g", "10", "-c:a", "aac", "-b:a", "32k")
        make("sample.mp4", ffmpeg + av + listOf("-t", "3", "-movflags", "+faststart", "sample.mp4"))
        make("stream.m3u8", ffmpeg + av + listOf("-t", "4", "-f", "hls", "-hls_time", "2", "-hls_playlist_type", "vod",
            "-hls_segment_filename", "seg%d.ts", "stream.m3u8"))
        make("cover.png", ffmpeg + listOf("-f", "lavfi", "-i", "color=c=0x33557a:s=320x180", "-frames:v", "1", "cover.png"))
    }

    private fun make(name: String, cmd: List<String>) {
        if (!File(dir, name).exists() && !run(cmd, dir)) println("stub media: cannot make $name")
    }

    private fun run(cmd: List<String>, cwd: File): Boolean = try {
        ProcessBuilder(cmd).directory(cwd).inheritIO().start().waitFor() == 0
    } catch (e: Exception) {
        println("stub media: cannot run ${cmd[0]} ($e)")
        false
    }

    /**
     * [text] spoken in [lang] by espeak-ng (its default voice where it has none for [lang]) as MP3,
     * or null when espeak-ng or ffmpeg fails.
     */
    @Synchronized
    fun speech(text: String, lang: String): File? {
        val langDir = File(speechDir, lang.replace(Regex("[^A-Za-z0-9-]"), "_").ifEmpty { "default" })
        val hash = MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
        val mp3 = File(langDir, "$hash.mp3")
        if (mp3.isFile) return mp3
        langDir.mkdirs()
        val txt = File(langDir, "$hash.txt").apply { writeText(text) }
        val espeak = listOf("-w", "$hash.wav", "-f", txt.name)
        val spoken = run(listOf("espeak-ng", "-v", lang) + espeak, langDir) || run(listOf("espeak-ng") + espeak, langDir)
        val ok = spoken && run(ffmpeg + listOf("-i", "$hash.wav", "-c:a", "libmp3lame", "-b:a", "32k", mp3.name), langDir)
        File(langDir, "$hash.wav").delete()
        return mp3.takeIf { ok && it.isFile }
    }

    /** The file for a media path's last segment (e.g. /media/sample.mp4, /hls/seg0.ts), or null. */
    fun file(path: String): File? = File(dir, path.substringAfterLast('/')).takeIf { it.isFile }
}

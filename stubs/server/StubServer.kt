/*
 * Stand-in server, the side tests and the launcher use (not product code). ensureStarted() makes
 * the stand-in's own certificate and trust store with keytool (first run), writes the hosts file
 * that points every fixed host at this worktree's loopback address, and starts StubServerMain in
 * its own JVM unless it already answers (Robolectric loads this object once per sandbox class
 * loader; the server process is shared). Records and settings go through the admin port.
 * Paths come from the system properties set in pom.xml: stub.dir, stub.work, jdk.net.hosts.file,
 * javax.net.ssl.trustStore.
 */
package com.telmelin.stubs

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

object StubServer {
    const val PASSWORD = "changeit"
    val HOSTS = listOf("backend.example", "api.example", "media-host.example", "media-proxy.example", "media.example",
        "playlist.example", "sports-feed.example", "sports-api.example", "translator.example", "downloads.example",
        "updates.example", "share.example", "links.example", "clients5.google.com", "translate.google.com",
        "uplcm.com", "via.placeholder.com")

    private val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
    val stubDir: File = File(System.getProperty("stub.dir") ?: "stubs").absoluteFile
    private val workDir = File(System.getProperty("stub.work") ?: "target/stub").absoluteFile
    private val keyStore = File(workDir, "server.p12")

    /** A loopback address of its own per checkout, so stand-ins of several checkouts can run side by side. */
    val address: String = stubDir.canonicalPath.hashCode().let { h ->
        "127.${(h ushr 16 and 0xff) % 250 + 2}.${h ushr 8 and 0xff}.${(h and 0xff) % 250 + 2}"
    }

    // The test JVM's pid is part of the id: a stand-in left by an earlier test JVM (one per test class)
    // is shut down and a new one started for this JVM.
    private val id get() = "${stubDir.canonicalPath}|${keyStore.lastModified()}|${ProcessHandle.current().pid()}"
    private var process: Process? = null

    @Synchronized
    fun ensureStarted() {
        if (admin("GET", "id") == id) return
        prepare()
        if (admin("GET", "id") == id) return
        admin("POST", "shutdown")  // a stale stand-in of this checkout (older certificate)
        Thread.sleep(500)
        val java = File(System.getProperty("java.home"), "bin/java").path
        val log = File(workDir, "server.log")
        val p = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
            "-Dstub.dir=$stubDir", "-Dstub.work=$workDir", "-Dstub.id=$id",
            "-Dstub.parent=${ProcessHandle.current().pid()}", "com.telmelin.stubs.StubServerMain", address)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start()
        process = p
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val deadline = System.currentTimeMillis() + 90_000
        while (admin("GET", "id") != id) {
            check(p.isAlive && System.currentTimeMillis() < deadline) { "stand-in server did not start; see $log" }
            Thread.sleep(200)
        }
    }

    /** Recorded requests of one kind: request, heartbeat, install_ping, fcm_register, ad_event, referral_sync, referral_claim. */
    fun records(kind: String): List<Map<String, Any?>> =
        gson.fromJson(admin("GET", "records?kind=$kind"), object : TypeToken<List<Map<String, Any?>>>() {}.type)

    fun clearRecords() { admin("POST", "records/clear") }

    /** Merges a JSON object into the settings, e.g. {"ad":{"enabled":true}} or {"version":{"versionCode":38}}. */
    fun setSettings(json: String) { admin("POST", "settings", json) }

    /** Back to stubs/data/settings.json. */
    fun resetSettings() { admin("POST", "settings/reset") }

    private fun prepare() {
        workDir.mkdirs()
        val hosts = File(System.getProperty("jdk.net.hosts.file") ?: File(workDir, "hosts").path)
        hosts.parentFile.mkdirs()
        val machine = File("/etc/hostname").takeIf { it.isFile }?.readText()?.trim() ?: ""
        hosts.writeText("127.0.0.1 localhost $machine\n$address ${HOSTS.joinToString(" ")}\n")
        if (keyStore.exists()) return
        val trust = File(System.getProperty("javax.net.ssl.trustStore") ?: File(workDir, "truststore.p12").path)
        val cert = File(workDir, "stub.cer")
        trust.delete()
        keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=stand-in", "-ext", "SAN=" + HOSTS.joinToString(",") { "dns:$it" },
            "-keystore", keyStore.path, "-storetype", "PKCS12")
        keytool("-exportcert", "-alias", "stub", "-keystore", keyStore.path, "-file", cert.path)
        keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.path, "-keystore", trust.path, "-storetype", "PKCS12")
    }

    private fun keytool(vararg args: String) {
        val p = ProcessBuilder(listOf(File(System.getProperty("java.home"), "bin/keytool").path) + args + listOf("-storepass", PASSWORD))
            .redirectErrorStream(true).start()
        val out = p.inputStream.readBytes().toString(Charsets.UTF_8)
        check(p.waitFor() == 0) { "keytool failed: $out" }
    }

    private fun admin(method: String, path: String, body: String? = null): String? = try {
        val c = URL("http://$address/_stub/$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 2000
        c.readTimeout = 10000
        if (method == "POST") {
            c.doOutput = true
            c.outputStream.use { it.write((body ?: "{}").toByteArray()) }
        }
        c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    } catch (e: Exception) {
        null
    }
}

/*
 * Stand-in server, the answers (not product code): routes each request of StubServerMain by host
 * and path to the catalogue (stubs/data/catalogue.json), the M3U playlist and caption files in
 * stubs/data, the settings (stubs/data/settings.json, changeable through /_stub/settings), the
 * referral rules, the media files and speech of StubMedia, and plain stand-ins for ad pages and
 * translation. Telemetry POSTs are recorded by kind and listed through /_stub/records.
 */
package com.telmelin.stubs

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import com.telmelin.stubs.StubServerMain.Reply
import com.telmelin.stubs.StubServerMain.Request
import java.io.File
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

typealias Obj = Map<String, Any?>

class StubApi(private val dataDir: File, private val media: StubMedia) {
    private val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
    private val catalogue: Obj = parse(File(dataDir, "catalogue.json").readText())
    @Suppress("UNCHECKED_CAST")
    private val subjects = catalogue["subjects"] as List<Obj>
    private var settings: Obj = loadSettings()
    private val records = ConcurrentHashMap<String, CopyOnWriteArrayList<Obj>>()
    private val referrals = ConcurrentHashMap<String, MutableMap<String, Any>>()

    fun parse(json: String): Obj = gson.fromJson(json, object : TypeToken<Map<String, Any?>>() {}.type) ?: emptyMap()
    private fun loadSettings(): Obj = parse(File(dataDir, "settings.json").readText())
    private fun json(value: Any?, status: Int = 200) = Reply(status, gson.toJson(value).toByteArray(), "application/json")
    fun ok() = json(mapOf("code" to 0, "message" to "ok"))
    private fun notFound(what: String) = json(mapOf("code" to 404, "message" to "not found: $what"), 404)
    private fun page(text: String) = Reply(200, "<html><body><h1>$text</h1></body></html>".toByteArray(), "text/html")
    private fun record(kind: String, entry: Obj) { records.getOrPut(kind) { CopyOnWriteArrayList() }.add(entry) }

    /** /_stub/records?kind=, /_stub/records/clear, /_stub/settings (POST merges), /_stub/settings/reset */
    fun admin(req: Request): Reply = when (req.path) {
        "/_stub/records" -> json(records[req.query["kind"]] ?: emptyList<Obj>())
        "/_stub/records/clear" -> { records.clear(); ok() }
        "/_stub/settings" -> { if (req.method == "POST") settings = merge(settings, parse(req.body)); json(settings) }
        "/_stub/settings/reset" -> { settings = loadSettings(); ok() }
        else -> notFound(req.path)
    }

    @Suppress("UNCHECKED_CAST")
    private fun merge(base: Obj, extra: Obj): Obj = base + extra.mapValues { (k, v) ->
        val old = base[k]
        if (old is Map<*, *> && v is Map<*, *>) merge(old as Obj, v as Obj) else v
    }

    fun serve(req: Request): Reply {
        record("request", mapOf("method" to req.method, "host" to req.host, "path" to req.path, "query" to req.query,
            "range" to req.headers["range"], "user_agent" to req.headers["user-agent"],
            "device_id" to req.headers["x-app-device-id"]))
        if ((settings["fail"] as? List<*>)?.contains(req.host + req.path) == true) {
            return json(mapOf("code" to 500, "message" to "failure set in settings"), 500)
        }
        val body = if (req.method == "POST" && req.body.trim().startsWith("{")) parse(req.body) else emptyMap()
        return when (req.host) {
            "backend.example" -> backend(req, body)
            "api.example" -> if (req.path == "/api/app/install-ping") { record("install_ping", body); ok() } else notFound(req.path)
            "media-host.example", "media.example", "media-proxy.example" -> mediaFile(req)
            "playlist.example" -> file("playlist.m3u", "audio/x-mpegurl")
            "sports-feed.example", "sports-api.example" -> json(worldSports())
            "translator.example" -> translator(req, body)
            "clients5.google.com" -> json(listOf(listOf("[${req.query["tl"]}] ${req.query["q"] ?: ""}", "auto")))
            "translate.google.com" -> tts(req.query["q"], req.query["tl"])
            "via.placeholder.com" -> media.file("cover.png")?.let { Reply(200, it.readBytes(), "image/png") } ?: notFound("cover")
            "downloads.example" -> Reply(200, "stand-in APK ${req.path}".toByteArray(), "application/vnd.android.package-archive")
            else -> page("Stand-in page for ${req.host}${req.path}")
        }
    }

    private fun backend(req: Request, body: Obj): Reply {
        val q = req.query
        return when (req.path) {
            "/api/home" -> json(content(mapOf("items" to if ((q["page"] ?: "1") == "1") homeSections() else emptyList())))
            "/api/banners" -> json(content(mapOf("list" to banners())))
            "/api/search" -> json(content(mapOf("items" to search(body))))
            "/api/filter" -> json(content(mapOf("items" to filter(body))))
            "/api/detail" -> find(q["detailPath"], q["subjectId"])?.let { json(content(detail(it))) } ?: notFound("detail")
            "/api/resource" -> find(q["detailPath"], q["subjectId"])?.let { json(content(mapOf("list" to resources(it, q)))) } ?: notFound("resource")
            "/api/captions" -> json(content(mapOf("list" to (find(q["detailPath"], q["subjectId"])?.get("captions") ?: emptyList<Obj>()))))
            "/api/tv/channels" -> json(mapOf("code" to 0, "list" to catalogue["channels"]))
            "/api/sports/live" -> json(mapOf("code" to 0, "list" to catalogue["sports"]))
            "/api/app/version" -> json(mapOf("version" to settings["version"]))
            "/api/app/popup" -> json(settings["popup"])
            "/api/ad/config" -> json(settings["ad"])
            "/api/ad/event" -> { record("ad_event", body); ok() }
            "/api/fcm/register" -> { record("fcm_register", body); ok() }
            "/api/app/install-ping" -> { record("install_ping", body); ok() }
            "/api/app/heartbeat" -> { record("heartbeat", body); ok() }
            "/api/referral/sync" -> { record("referral_sync", body); json(referralState(body["device_id"]?.toString() ?: "")) }
            "/api/referral/claim" -> { record("referral_claim", body); json(claim(body)) }
            "/api/tts" -> tts(q["text"], q["lang"])
            else -> if (req.path.startsWith("/captions/")) file(req.path.removePrefix("/captions/"), "text/plain") else notFound(req.path)
        }
    }

    private fun content(data: Any?) = mapOf("code" to 0, "message" to "ok", "data" to data)

    private fun file(name: String, type: String): Reply {
        val f = File(dataDir, name)
        return if (f.isFile && f.parentFile == dataDir) Reply(200, f.readBytes(), type) else notFound(name)
    }

    /** /media/x, /hls/x, /images/x on the media hosts; /fetch?source_url=<url> on the proxy. */
    private fun mediaFile(req: Request): Reply {
        val path = if (req.path == "/fetch") req.query["source_url"]?.let { URI(it).path } ?: "" else req.path
        if (path.startsWith("/images/")) return media.file("cover.png")?.let { Reply(200, it.readBytes(), "image/png") } ?: notFound(path)
        val f = media.file(path) ?: return notFound(path)
        val type = when (f.extension) { "m3u8" -> "application/vnd.apple.mpegurl"; "ts" -> "video/mp2t"; else -> "video/mp4" }
        return Reply(200, f.readBytes(), type)
    }

    private fun tts(text: String?, lang: String?) =
        media.speech(text ?: "", lang ?: "")?.let { Reply(200, it.readBytes(), "audio/mpeg") } ?: notFound("speech")

    @Suppress("UNCHECKED_CAST")
    private fun translator(req: Request, body: Obj): Reply = when (req.path) {
        "/api/translate-batch" -> {
            val lang = body["target_lang"]
            // Nothing is translated here: each text comes back unchanged behind its target
            // language in brackets, so texts ["Hello", 5] with target_lang "fr" give ["[fr]
            // Hello", "[fr] 5"], and a missing target_lang gives "[null] Hello". A real
            // translation service would return the texts in the target language.
            json(mapOf("translations" to (body["texts"] as? List<Any?> ?: emptyList()).map { "[$lang] $it" }))
        }
        "/api/translate" -> json(mapOf("translated" to "[${req.query["target_lang"]}] ${req.query["text"] ?: ""}"))
        else -> notFound(req.path)
    }

    // ---- catalogue ----

    private fun find(detailPath: String?, subjectId: String?): Obj? =
        subjects.firstOrNull { !subjectId.isNullOrBlank() && it["subjectId"] == subjectId }
            ?: subjects.firstOrNull { !detailPath.isNullOrBlank() && it["detailPath"] == detailPath }

    private fun byId(id: Any?): Obj? = subjects.firstOrNull { it["subjectId"] == id }

    private fun detail(s: Obj): Obj = s - "resources" - "captions" - "listed"

    private fun summary(s: Obj): Obj = mapOf("subjectId" to s["subjectId"], "title" to s["title"], "cover" to s["cover"],
        "imdbRatingValue" to s["imdbRatingValue"], "releaseDate" to s["releaseDate"], "genre" to s["genre"],
        "detailPath" to s["detailPath"], "subjectType" to s["subjectType"], "hasResource" to true, "isCam" to false)

    @Suppress("UNCHECKED_CAST")
    private fun banners(): List<Obj> = (catalogue["banners"] as List<Obj>).mapNotNull { b ->
        val s = byId(b["subjectId"]) ?: return@mapNotNull null
        b + mapOf("title" to s["title"], "detailPath" to s["detailPath"], "subjectType" to s["subjectType"], "subject" to detail(s))
    }

    @Suppress("UNCHECKED_CAST")
    private fun homeSections(): List<Obj> = (catalogue["home"] as List<Obj>).map { sec ->
        if (sec["type"] == "BANNER") mapOf("type" to "BANNER", "title" to sec["title"], "subjects" to emptyList<Obj>(),
            "banner" to mapOf("items" to banners()))
        else mapOf("type" to sec["type"], "title" to sec["title"],
            "subjects" to (sec["subjects"] as List<Any?>).mapNotNull { byId(it)?.let(::summary) })
    }

    /** Listed titles (dub subjects are reached through their series) whose title holds every word of the keyword. */
    private fun search(body: Obj): List<Obj> {
        val words = (body["keyword"]?.toString() ?: "").lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val type = (body["subjectType"] as? Number)?.toInt() ?: 0
        val hits = listed().filter { s ->
            words.isNotEmpty() && words.all { s["title"].toString().lowercase().contains(it) } &&
                (type == 0 || (s["subjectType"] as Number).toInt() == type)
        }
        return paged(hits, body["page"], body["perPage"]).map(::summary)
    }

    private fun filter(body: Obj): List<Obj> {
        val type = (body["subjectType"] as? Number)?.toInt() ?: 0
        val genre = body["genre"]?.toString() ?: "All"
        val year = body["year"]?.toString() ?: "All"
        var hits = listed().filter { s ->
            (type == 0 || (s["subjectType"] as Number).toInt() == type) &&
                (genre == "All" || s["genre"].toString().split(",").any { it.trim().equals(genre, true) }) &&
                (year == "All" || s["releaseDate"].toString().startsWith(year))
        }
        when (body["sort"]) {
            "latest" -> hits = hits.sortedByDescending { it["releaseDate"].toString() }
            "rating" -> hits = hits.sortedByDescending { it["imdbRatingValue"].toString().toDoubleOrNull() ?: 0.0 }
        }
        return paged(hits, body["page"], body["pageSize"]).map(::summary)
    }

    private fun listed() = subjects.filter { it["listed"] != false }

    private fun paged(list: List<Obj>, page: Any?, size: Any?): List<Obj> {
        val p = maxOf(1, (page as? Number)?.toInt() ?: 1)
        val n = maxOf(1, (size as? Number)?.toInt() ?: 24)
        return list.drop((p - 1) * n).take(n)
    }

    /** A movie's resources; a series' resources for season `se`, episode `ep` when that episode exists, else none. */
    @Suppress("UNCHECKED_CAST")
    private fun resources(s: Obj, q: Map<String, String>): List<Obj> {
        val list = s["resources"] as? List<Obj> ?: emptyList()
        if ((s["subjectType"] as Number).toInt() != 2) return list
        val se = q["se"]?.toIntOrNull() ?: 1
        val ep = q["ep"]?.toIntOrNull() ?: 1
        val season = (s["seasons"] as? List<Obj>)?.firstOrNull { (it["se"] as Number).toInt() == se } ?: return emptyList()
        if (season["allEp"].toString().split(",").none { it.trim() == ep.toString() }) return emptyList()
        return list.map { r ->
            r + mapOf("resourceId" to "${r["resourceId"]}-s${se}e$ep",
                "url" to "${r["url"] ?: r["resourceLink"]}?subjectId=${s["subjectId"]}&se=$se&ep=$ep")
        }
    }

    /**
     * The live events in the external world-sports shape (`matches`), for the two world-sports URLs:
     * an event with stream links is live, one without is upcoming.
     */
    @Suppress("UNCHECKED_CAST")
    private fun worldSports(): Obj {
        val matches = (catalogue["sports"] as List<Obj>).map { e ->
            val links = e["streamLinks"] as List<Obj>
            val status = if (links.isEmpty()) "upcoming" else "live"
            mapOf("match_id" to e["id"].toString(), "title" to e["title"], "teams" to "${e["team1_name"] ?: e["team1Name"]} vs ${e["team2_name"] ?: e["team2Name"]}",
                "league" to e["league"], "sport" to e["sport"], "status" to status,
                "status_display" to status.uppercase(), "thumbnail" to (e["cover_image"] ?: e["coverImage"]),
                "viewers" to e["viewers"], "viewers_type" to e["viewers"]?.let { "watching" }, "server_urls" to links.map { it["url"] })
        }
        val live = matches.count { it["status"] == "live" }
        return mapOf("total_matches" to matches.size, "live_count" to live, "upcoming_count" to matches.size - live, "matches" to matches)
    }

    // ---- referral ----

    private fun referralState(deviceId: String): Obj {
        val st = account(deviceId)
        val until = st["premium_until"] as Long
        val now = System.currentTimeMillis() / 1000
        return mapOf("referral_code" to st["referral_code"], "is_premium" to (until > now),
            "premium_days_left" to maxOf(0L, (until - now + 86399) / 86400), "premium_until" to until,
            "total_referrals" to st["total_referrals"], "has_claimed" to st["has_claimed"])
    }

    private fun account(deviceId: String): MutableMap<String, Any> = synchronized(referrals) {
        referrals.getOrPut(deviceId) {
            val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
            var code: String
            do { code = (1..6).map { chars.random() }.joinToString("") } while (referrals.values.any { it["referral_code"] == code })
            mutableMapOf("referral_code" to code, "premium_until" to 0L, "total_referrals" to 0, "has_claimed" to false)
        }
    }

    /** A 6-character code of another known device, once per device: +3 days of premium for the claimer. */
    private fun claim(body: Obj): Obj = synchronized(referrals) {
        val deviceId = body["device_id"]?.toString() ?: ""
        val code = body["referral_code"]?.toString()?.trim()?.uppercase() ?: ""
        val me = account(deviceId)
        val owner = referrals.entries.firstOrNull { it.value["referral_code"] == code }
        val error = when {
            deviceId.isBlank() -> "Missing device id."
            code.length != 6 -> "Referral code must be 6 characters."
            me["has_claimed"] == true -> "This device has already claimed a referral."
            owner == null -> "Referral code not found."
            owner.key == deviceId -> "You cannot use your own referral code."
            else -> null
        }
        if (error != null) return mapOf("code" to 1, "error" to error)
        val now = System.currentTimeMillis() / 1000
        val until = maxOf(now, me["premium_until"] as Long) + 3 * 86400
        me["premium_until"] = until
        me["has_claimed"] = true
        owner!!.value["total_referrals"] = (owner.value["total_referrals"] as Int) + 1
        mapOf("code" to 0, "message" to "3 Days VIP Premium activated!", "premium_until" to until)
    }
}

/*
 * Decides whether a catalog item counts as adult content from its title, genre string, detail path
 * and cover URL. isAdult lower-cases and trims each input, then runs three checks in order and
 * returns true on the first hit. The first check matches whole genre pieces exactly against
 * ADULT_GENRES. The second searches the joined text for any ADULT_PHRASES substring. The third
 * runs a case-insensitive whole-word regex over the same text. The three tables are fixed when the
 * object loads and are shared by all calls, and the object holds no other state.
 */
package com.telmelin.app.util

import java.util.regex.Pattern

/**
 * Adult-content filter. Detects adult / NSFW items from their
 * title, genres, URL slug and cover URL.
 */
object AdultContentFilter {

    // Genre labels treated as adult.
    private val ADULT_GENRES = setOf(
        "erotic", "erotica", "hot", "adult", "adults", "18+", "18",
        "ecchi", "hentai", "porn", "pornography", "", "sensual",
        "nudity", "sexual", "uncensored", "", "softcore",
        "hardcore", "smut", "", "", "mature", "taboo",
        "fetish", "eroge"
    )

    // Substrings (lowercased) — match against title, genre, path & cover.
    private val ADULT_PHRASES = listOf(
        "18+", "18 +", "", "",
        "", "", "", "adult movie", "adult series", "adult film",
        "adults only", "adult animation", "adult anime", "uncensored",
        "ullu", "", "primeshots", "hunters", "voovi", "moodx", "besharams",
        "rabbit movies", "", "hotx", "feneo", "jalva", "boomx",
        "", "cineprime", "nuefliks", "primeplay", "redprime", "cliff movies",
        "look entertainment", "showx", "cine7", "hitprime", "dreamfilm",
        "mojflix", "digi movieplex", "chikoo", "chikooflix", "fliz movies",
        "fliz", "hothit", "gupchup", "cinema dosti", "cinemadosti",
        "hotshots", "charmsukh", "palang tod", "", "",
        "chull", "hotspot", "gandii baat", "kama sutra", "kamasutra",
        "mastram", "tandoor", "rasikan", "jalebi bai", "dunali", "walkman",
        "farebi yaar", "", "samne wali khidki", "imli",
        "woh teacher", "garam masala", "choodiwala", "mona home delivery",
        "raghav", "tadap", "jane anjane mein", "doraha", "matki",
        "tauba tauba", "", "suraksha", "", "chhupa rustam",
        "chaudharahat", "aadhe adhoore", "ghar jamai", "jaal", "",
        "seal", "sultan", "kamini", "kangan", "betaab", "shaukeen", "jhol",
        "lovely massage parlour",
        "honey trap", "call girl", "escort service", "", "",
        "", "", "suhagraat", "suhag raat",
        "desi porn", "", "",
        "desi hot", "",
        "turned into a beast", "do you like big girls",
        "toshoshitsu no kanojo", "seiso na kimi", "ochiru made",
        "overflow", "boku no pico", "kuroinu", "futanari", "",
        "chikan", "oppai", "boin", "nikuen", "shitsurakuen", "",
        "seiso de bitch", "mesu-tachi", "succubus",
        "sexfriend", "", "", "onichichi", "resort boin",
        "ijirare", "tiny evil", "dokidoki little",
        "", "", "sweet home (hentai)", "rance",
        "euphoria", "bible black", "taimanin", "kanojo x kanojo",
        "night shift nurses", "shoujo ramune", "starless",
        "discipline", "eromanga", "hentai ouji", "high school dxd",
        "shinmai maou", "", "interspecies reviewers",
        "redo of healer", "world's end harem", "prison school",
        "gakuen de jikan yo tomare", "master piece", "mankitsu happening",
        "animefesta", "comicfesta", "queen bee",
        "mary jane", "bunnywalker", "poju", "pink pineapple", "white bear",
        "green bunny", "milky anime", "", "ero anime", "erotic anime",
        "paris 05:59",
        "theo & hugo", "theo and hugo",
        "nymphomaniac", "shortbus", "caligula",
        "baise-moi", "9 songs", "the brown bunny", "all about anna",
        "playboy", "penthouse",
        "hustler", "onlyfans", "camgirl", "webcam model",
        "", "sex video",
        "city girl", "city girls", "mia khalifa",
        "dani daniels", "eva elfie", "kendra lust", "",
        "lana rhoades", "angela white", "riley reid", "leah gotti",
        "sunny leone adult", "tori black", "sasha grey",
        "brandi love", "", "alexis texas", "mia malkova",
        "abell danger", "nicole aniston", "cherie deville",
        "cory chase"
    )

    // Word-boundary English NSFW keywords.
    private val ADULT_WORD_REGEX = Pattern.compile(
        "\\b(sex|sexy|porn|porno|xxx|nude|nudity|erotic|erotica|bhabhi|" +
        "boobs|tits|fuck|fucking|pussy|penis|vagina|anal|dildo|vibrator|" +
        "horny|orgasm|milf|hentai|ecchi|softcore|hardcore|" +
        "masturbat\\w*|threesome|gangbang|blowjob|creampie|" +
        "intercourse|cuckold|voyeur|incest|deepthroat|swinger|" +
        "striptease)\\b",
        Pattern.CASE_INSENSITIVE
    )

    /**
     * Detects whether an item should be treated as adult/NSFW.
     *
     * @param title        The item title.
     * @param genre        Comma/slash/semicolon separated genre string (optional).
     * @param detailPath   URL slug or detail path (optional).
     * @param coverUrl     Cover/poster URL (optional).
     */
    fun isAdult(
        title: String?,
        genre: String? = null,
        detailPath: String? = null,
        coverUrl: String? = null
    ): Boolean {
        // Null inputs become empty strings, so all four fields can always be joined and the genre
        // step is skipped when no genre is given.
        val lowerTitle = (title ?: "").lowercase().trim()
        val lowerGenre = (genre ?: "").lowercase().trim()
        val lowerPath = (detailPath ?: "").lowercase().trim()
        val lowerCover = (coverUrl ?: "").lowercase().trim()

        // 1) Structured genre check
        if (lowerGenre.isNotEmpty()) {
            // "Drama / Erotic;Romance" splits into "drama", "erotic" and "romance", and "erotic"
            // is in ADULT_GENRES, so the result is true. A piece must equal an entry exactly: "hot
            // dog" stays one piece and does not match "hot".
            val parts = lowerGenre.split(",", "/", ";").map { it.trim() }
            // The non-empty guard keeps blank pieces, as from "drama,," or a trailing separator,
            // from ever being looked up.
            if (parts.any { it.isNotEmpty() && it in ADULT_GENRES }) return true
        }

        // 2) Substring (phrase) check
        val combined = "$lowerTitle $lowerGenre $lowerPath $lowerCover"
        // Phrases match anywhere, even inside longer words or across the spaces that join the
        // fields. A title "Seal Team" contains "seal" and returns true. A title "adult" with genre
        // "movie" joins to "adult movie" and returns true as well.
        for (phrase in ADULT_PHRASES) {
            // The first matching phrase ends the loop, so the order of the list changes only the
            // running time, not the result.
            if (phrase.isNotEmpty() && phrase in combined) return true
        }

        // 3) Word-bounded English scan
        if (ADULT_WORD_REGEX.matcher(combined).find()) return true

        // This line is reached only when no genre piece, phrase or whole-word keyword matched.
        // "Essex Boys" contains "sex" but has a letter before it, so no word boundary exists there
        // and the result is false.
        return false
    }
}

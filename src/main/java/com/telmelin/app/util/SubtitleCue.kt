/*
 * One timed caption line: its id (counted from 1 in parse order), start and end in milliseconds,
 * the cleaned original text, and the translation that background coroutines fill in later.
 */
package com.telmelin.app.util

data class SubtitleCue(
    val id: Int,
    val startMs: Long,
    val endMs: Long,
    val originalText: String,
    var translatedText: String = ""
)

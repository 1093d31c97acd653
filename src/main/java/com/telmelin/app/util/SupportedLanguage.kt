/*
 * A language the translator offers: its code for translation and speech, its English and native
 * names, and a flag shown on its tile.
 */
package com.telmelin.app.util

data class SupportedLanguage(
    val code: String,
    val name: String,
    val nativeName: String,
    val flag: String
)

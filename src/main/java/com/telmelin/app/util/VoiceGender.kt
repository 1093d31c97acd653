/*
 * The voice gender chosen for dubbed speech; it picks the voice and the pitch.
 */
package com.telmelin.app.util

enum class VoiceGender { MALE, FEMALE }

/*
 * Formats a byte as two lowercase hex digits, so 10 becomes 0a.
 */
package com.telmelin.app.ui.player

internal fun Byte.toHexString(): String = String.format("%02x", this)

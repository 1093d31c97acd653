package com.telmelin.app.ui.theme

import androidx.compose.ui.graphics.Color

// The app's palette. The files also import these colours in lower camel case: see Colors.kt.
val AccentEmerald = Color(0xFF10B981)
val AccentCyan = Color(0xFF00E5FF)
val AccentGold = Color(0xFFFBBF24)

val TextPrimary = Color(0xFFFFFFFF)
val TextSecondary = Color(0xFFCBD5E1)
val TextMuted = Color(0xFF64748B)
val BgDark = Color(0xFF0B1120)
val BgSurface = Color(0xFF1E293B)
val BgCard = Color(0xFF162032)

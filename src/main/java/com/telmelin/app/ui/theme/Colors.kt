package com.telmelin.app.ui.theme

import androidx.compose.ui.graphics.Color

// The palette of Color.kt under the lower-camel-case names the files import; each is the same
// value. A separate file, so the two spellings' JVM getters do not clash.
val accentEmerald = AccentEmerald
val accentCyan = AccentCyan
val accentGold = AccentGold
val accentBlue = Color(0xFF3B82F6)
val textPrimary = TextPrimary
val textSecondary = TextSecondary
val textMuted = TextMuted
val bgDark = BgDark
val bgSurface = BgSurface
val bgCard = BgCard

package com.telmelin.app.ui.components

import androidx.compose.runtime.MutableIntState

/** Countdown ring progress: 0.0 at start → 1.0 at 0s remaining */
internal class CountdownProgress(private val countdown: MutableIntState) : () -> Float {
    override fun invoke(): Float = ((3 - countdown.intValue) / 3f).coerceIn(0f, 1f)
}

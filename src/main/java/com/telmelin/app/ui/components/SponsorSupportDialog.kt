/*
 * Shows a modal support prompt with a pulsing heart, an optional title, a countdown ring and a
 * Support button, unless the user is premium or sponsor ads are disabled, in which case it calls
 * onCancel at once. A countdown state starts at 3 and a coroutine lowers it once per second, and
 * the ring reads it through CountdownProgress, so its fill goes 0, 1/3, 2/3, 1. The count reaching
 * zero and a button press both go through one guarded trigger, so onSupportClick fires at most
 * once per dialog instance.
 */
package com.telmelin.app.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.telmelin.app.ui.theme.bgCard
import com.telmelin.app.util.ReferralManager
import com.telmelin.app.util.SponsorAdManager
import kotlinx.coroutines.delay

/**
 * Support dialog that triggers the support action once after a 3-second countdown.
 */
@Composable
fun SponsorSupportDialog(
    videoTitle: String = "",
    @Suppress("UNUSED_PARAMETER") cancelButtonText: String? = null,
    onSupportClick: () -> Unit,
    onCancel: () -> Unit,
) {
    // Premium users or disabled sponsor ads: skip the dialog right away
    if (ReferralManager.isUserPremium() || !SponsorAdManager.isEnabled) {
        // The effect calls onCancel after composition rather than during it, and the return means
        // no countdown or dialog is ever set up.
        LaunchedEffect(Unit) { onCancel() }
        return
    }

    val countdown = remember { mutableIntStateOf(3) }
    val hasTriggered = remember { mutableStateOf(false) }
    // Keyed on onSupportClick, so a new callback gets a fresh lambda while hasTriggered survives
    // recomposition; the flag lets the countdown end and a button press share a single call.
    val triggerSupport = remember(onSupportClick) {
        {
            if (!hasTriggered.value) {
                hasTriggered.value = true
                onSupportClick()
            }
        }
    }

    // Runs once while the dialog stays composed: three 1000 ms steps take the count 3→2→1→0, then
    // the trigger runs about 3 s after display, unless leaving composition cancels the coroutine
    // first.
    LaunchedEffect(Unit) {
        while (countdown.intValue > 0) {
            delay(1000)
            countdown.intValue -= 1
        }
        triggerSupport()
    }

    // Scale swings between 0.95 and 1.08, 750 ms each way, reversing for as long as the dialog is
    // shown.
    val heartPulse = rememberInfiniteTransition(label = "heartPulse")
    val heartScale = heartPulse.animateFloat(
        initialValue = 0.95f,
        targetValue = 1.08f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 750, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "heartScale",
    )

    // Back press dismisses through onCancel; backdrop taps do not.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,  // block backdrop-tap dismiss
        ),
    ) {
        val shape = RoundedCornerShape(26.dp)
        val border = BorderStroke(
            width = 1.2.dp,
            brush = Brush.linearGradient(
                listOf(Color(0xFFFF2A54), Color(0xFF00F5D4)),
            ),
        )

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            shape = shape,
            color = bgCard,
            shadowElevation = 16.dp,
            border = border,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Icon(
                    imageVector = Icons.Filled.Favorite,
                    contentDescription = null,
                    tint = Color(0xFFFF2A54),
                    modifier = Modifier
                        .size(48.dp)
                        .scale(heartScale.value),
                )
                if (videoTitle.isNotEmpty()) {
                    Text(text = videoTitle, textAlign = TextAlign.Center)
                }
                // Given as a function object, so the ring reads the current count each time it
                // asks for progress.
                CircularProgressIndicator(
                    progress = CountdownProgress(countdown),
                    modifier = Modifier.size(40.dp),
                )
                // Pressing before zero fires the trigger early; the later countdown end then finds
                // hasTriggered set and does nothing.
                Button(onClick = TriggerSupportAction(triggerSupport)) {
                    Text(text = "Support")
                }
            }
        }
    }
}

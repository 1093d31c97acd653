/*
 * The audio-sync dialog the player opens from its sync buttons: it shifts the sound against the
 * picture through the player's AudioSyncAudioProcessor, in steps or with a slider, and resets it.
 * Its three fixed slots are top-level values: a dimmed close icon, and two row-scoped contents
 * labelled reset and done. Being top-level values, each lambda is built once and reused.
 */
package com.telmelin.app.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.window.Dialog
import com.telmelin.app.ui.theme.accentEmerald
import com.telmelin.app.ui.theme.bgCard
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * White at 0.7 alpha draws the close icon dimmed, at a fixed 20 dp.
 */
internal val closeIconContent: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Close",
        modifier = Modifier.size(20.dp),
        tint = Color.White.copy(alpha = 0.7f)
    )
}

/**
 * The RowScope receiver fits a row-based content slot; a 6 dp spacer separates the 16 dp icon from
 * its fixed label.
 */
internal val resetButtonContent: @Composable (RowScope.() -> Unit) = {
    Icon(
        imageVector = Icons.Default.RestartAlt,
        contentDescription = "Reset",
        modifier = Modifier.size(16.dp)
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(
        text = "Reset (0 ms)",
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Black is set explicitly, so the label ignores the slot's content color.
 */
internal val doneButtonContent: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "Done",
        color = Color.Black,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Every change goes to the processor at once, so the shift is heard while the dialog is open;
 * onOffsetChanged reports the new offset to the screen's readouts.
 */
@Composable
fun AudioSyncDialog(
    processor: AudioSyncAudioProcessor,
    onOffsetChanged: (Long) -> Unit,
    onDismiss: () -> Unit
) {
    var offsetMs by remember { mutableLongStateOf(processor.currentOffsetMs) }
    val apply: (Long) -> Unit = { ms ->
        processor.setAudioOffsetMs(ms)
        offsetMs = processor.currentOffsetMs
        onOffsetChanged(offsetMs)
    }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(16.dp), color = bgCard) {
            Column(modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Audio Sync", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    IconButton(onClick = onDismiss, content = closeIconContent)
                }
                // Positive values delay the sound, negative ones bring it forward.
                Text(
                    text = "${if (offsetMs > 0L) "+" else ""}$offsetMs ms",
                    color = if (offsetMs != 0L) accentEmerald else Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Black
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf(-100L, -10L, 10L, 100L).forEach { step ->
                        OutlinedButton(onClick = { apply(offsetMs + step) }) {
                            Text("${if (step > 0) "+" else ""}$step", color = Color.White, fontSize = 12.sp)
                        }
                    }
                }
                Slider(
                    value = offsetMs.toFloat(),
                    onValueChange = { apply(((it / 10f).toLong()) * 10L) },
                    valueRange = -5000f..5000f,
                    colors = SliderDefaults.colors(thumbColor = accentEmerald, activeTrackColor = accentEmerald)
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = {
                        processor.resetOffset()
                        offsetMs = 0L
                        onOffsetChanged(0L)
                    }, content = resetButtonContent)
                    Button(
                        onClick = onDismiss,
                        colors = ButtonDefaults.buttonColors(containerColor = accentEmerald),
                        content = doneButtonContent
                    )
                }
            }
        }
    }
}

/*
 * The AI audio translator sheet that the player's "Subtitles" and "CC" buttons open. It switches
 * SubtitleTtsManager on and off and picks the target language, voice gender, speech rate and lead
 * time; every pick goes straight to the manager. Below the switch it shows the manager's status
 * message and how many caption lines are translated so far.
 */
package com.telmelin.app.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telmelin.app.ui.theme.accentEmerald
import com.telmelin.app.ui.theme.bgCard
import com.telmelin.app.ui.theme.bgSurface
import com.telmelin.app.ui.theme.textMuted
import com.telmelin.app.util.SubtitleTtsManager
import com.telmelin.app.util.SupportedLanguage
import com.telmelin.app.util.VoiceGender

/**
 * Speech-rate chips. A chip shows as selected only when the stored rate equals one of these Floats
 * exactly, so a manager speechRate of 1.1f, for example, highlights none of them.
 */
private val rateOptions = listOf(0.95f, 1.05f, 1.2f, 1.35f, 1.5f)
/**
 * Lead-time chips in milliseconds, labelled "0 ms", "240 ms" and so on; 0L is a real choice, not a
 * missing value.
 */
private val leadTimeOptions = listOf(0L, 240L, 480L, 720L, 1000L)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TranslatorPanel(onDismiss: () -> Unit) {
    // The four picks are copied from SubtitleTtsManager once, on first composition, and
    // remembered. Taps update both these copies and the manager. A change made to the manager
    // elsewhere while the sheet is open does not reach these copies, so the chips keep showing the
    // old pick.
    val selectedLang = remember { mutableStateOf(SubtitleTtsManager.targetLanguage) }
    val selectedGender = remember { mutableStateOf(SubtitleTtsManager.voiceGender) }
    val selectedRate = remember { mutableFloatStateOf(SubtitleTtsManager.speechRate) }
    val selectedLeadTime = remember { mutableLongStateOf(SubtitleTtsManager.leadTimeMs) }

    // The sheet has no visibility flag of its own: dismissing it by swipe or outside tap only
    // calls onDismiss, so the caller has to stop composing TranslatorPanel for it to go away.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        containerColor = bgSurface
    ) {
        // The whole sheet scrolls, so the language grid below needs its 260 dp height cap: a lazy
        // grid cannot be measured with the unbounded height a vertically scrolling parent gives
        // it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("AI Audio Translator", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // The switch keeps no local copy: checked is read straight from
                // SubtitleTtsManager.isEnabled and the tapped value goes to toggleEnabled, so the
                // switch shows whatever the manager reports when this recomposes.
                Switch(
                    checked = SubtitleTtsManager.isEnabled,
                    onCheckedChange = { SubtitleTtsManager.toggleEnabled(it) },
                    colors = SwitchDefaults.colors(checkedTrackColor = accentEmerald)
                )
            }
            Text(SubtitleTtsManager.statusMessage, color = textMuted, fontSize = 12.sp)
            // Both counts are read once into locals so the bar and the "x/y lines translated" text
            // use the same pair of values.
            val total = SubtitleTtsManager.totalCuesCount
            val translated = SubtitleTtsManager.pretranslatedCount
            // Progress is translated divided by total, with a total of 0 mapped to 0 instead of
            // dividing by zero; for example, 30 of 120 lines gives 0.25.
            LinearProgressIndicator(
                progress = ProgressValue(if (total > 0) translated.toFloat() / total else 0f),
                modifier = Modifier.fillMaxWidth(),
                color = accentEmerald
            )
            Text("$translated/$total lines translated", color = textMuted, fontSize = 11.sp)

            Text("Language", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // The grid has three fixed columns. Its tiles come from LanguageGridContent, which is
            // handed the selectedLang state, and they scroll inside the grid's own 260 dp once
            // they overflow it.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxWidth().heightIn(max = 260.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = LanguageGridContent(selectedLang)
            )

            Text("Voice", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only two voices are offered, female first; each chip compares its gender with
                // the local copy, not with the manager.
                listOf(VoiceGender.FEMALE to "Female", VoiceGender.MALE to "Male").forEach { (gender, label) ->
                    val isSelected = selectedGender.value == gender
                    // A selected chip fills accentEmerald and the others bgCard; the rate and
                    // lead-time rows below use the same pattern with smaller corners.
                    Surface(
                        onClick = SelectGenderAction(gender, selectedGender),
                        shape = RoundedCornerShape(20.dp),
                        color = if (isSelected) accentEmerald else bgCard
                    ) {
                        GenderLabel(label, isSelected)
                    }
                }
            }

            Text("Speech rate", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Labels use Kotlin's Float toString, so 0.95f reads "0.95x" and 1.2f reads
                // "1.2x".
                rateOptions.forEach { rate ->
                    val isSelected = selectedRate.floatValue == rate
                    Surface(
                        onClick = SelectRateAction(rate, selectedRate),
                        shape = RoundedCornerShape(16.dp),
                        color = if (isSelected) accentEmerald else bgCard
                    ) {
                        RateLabel("${rate}x", isSelected)
                    }
                }
            }

            Text("Lead time", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Lead times compare as Long, so the manager's leadTimeMs must equal one of the
                // five options exactly for any chip to be highlighted.
                leadTimeOptions.forEach { lead ->
                    val isSelected = selectedLeadTime.longValue == lead
                    Surface(
                        onClick = SelectLeadTimeAction(lead, selectedLeadTime),
                        shape = RoundedCornerShape(16.dp),
                        color = if (isSelected) accentEmerald else bgCard
                    ) {
                        LeadTimeLabel("$lead ms", isSelected)
                    }
                }
            }
        }
    }
}

/**
 * Flag, native name and English name of one language tile.
 */
@Composable
internal fun LanguageTileContent(lang: SupportedLanguage, isSelected: Boolean) {
    // The tile highlights only the native name; the flag and the muted second name keep their
    // look. maxLines = 1 on both names cuts a long name off rather than growing the tile.
    Column(
        modifier = Modifier.padding(vertical = 8.dp, horizontal = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(lang.flag, fontSize = 18.sp)
        Text(
            lang.nativeName,
            color = if (isSelected) accentEmerald else Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
        Text(lang.name, color = textMuted, fontSize = 10.sp, maxLines = 1)
    }
}

/**
 * Updates the local state first, which drives the tile highlight, then passes the same language
 * code to the manager; the state holds the code string, not the SupportedLanguage.
 */
internal fun selectLanguage(lang: SupportedLanguage, selectedLang: MutableState<String>) {
    selectedLang.value = lang.code
    SubtitleTtsManager.setTargetLang(lang.code)
}

/**
 * Same two steps as selectLanguage: the local copy for the chip highlight, then setGender on the
 * manager.
 */
internal fun setSelectedGender(selectedGender: MutableState<VoiceGender>, gender: VoiceGender) {
    selectedGender.value = gender
    SubtitleTtsManager.setGender(gender)
}

/**
 * Stores the rate for the chip highlight, then passes it to the manager's setRate.
 */
internal fun setSelectedRate(selectedRate: MutableFloatState, rate: Float) {
    selectedRate.floatValue = rate
    SubtitleTtsManager.setRate(rate)
}

/**
 * Unlike the other setters, this one sets the lead time by assigning the manager's leadTimeMs
 * property directly rather than through a set method.
 */
internal fun setSelectedLeadTime(selectedLeadTime: MutableLongState, lead: Long) {
    selectedLeadTime.longValue = lead
    SubtitleTtsManager.leadTimeMs = lead
}

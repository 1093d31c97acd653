/*
 * Renders the audio-language picker on a title's details screen. A bordered label shows the
 * selected dub, and tapping it opens a dropdown listing the title's dubs. Picking a dub updates
 * the shared selection, closes the menu, works out which subject id and detail path to load, and
 * launches loadDubResources in the given coroutine scope. Every piece of state is a caller-owned
 * MutableState passed in through the constructor, so writes made here recompose whatever else
 * reads those holders.
 */
package com.telmelin.app.ui.details

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telmelin.app.data.model.DubInfo
import com.telmelin.app.data.model.StreamResource
import com.telmelin.app.data.model.SubjectDetail
import com.telmelin.app.data.repository.MovieRepository
import com.telmelin.app.ui.theme.accentEmerald
import com.telmelin.app.ui.theme.bgCard
import com.telmelin.app.ui.theme.textPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The class creates no state of its own and only writes to the holders it receives. Loading state,
 * detail, season, episode and resources are all handed on to loadDubResources.
 */
internal class DetailsScreenItem(
    private val languageDropdownExpanded: MutableState<Boolean>,
    private val selectedDub: MutableState<DubInfo?>,
    private val item: SubjectDetail, private val scope: CoroutineScope,
    private val subjectId: String, private val detailPath: String,
    private val repository: MovieRepository,
    private val context: Context,
    private val isResourcesLoading: MutableState<Boolean>,
    private val detail: MutableState<SubjectDetail?>,
    private val selectedSeasonIndex: MutableState<Int>,
    private val selectedEpisodeNumber: MutableIntState,
    private val resources: MutableState<List<StreamResource>>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            Text(
                "Audio Language", color = textPrimary,
                fontSize = 16.sp, fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(8.dp))
            Box {
                // remember builds the open action once around the shared expanded state, so every
                // recomposition reuses the same click callback instead of allocating a new one.
                Surface(
                    modifier = Modifier.clickable(onClick = remember { OpenDubDropdownAction(languageDropdownExpanded) }),
                    shape = RoundedCornerShape(10.dp),
                    color = bgCard,
                    border = BorderStroke(1.dp, accentEmerald.copy(alpha = 0.5f))
                ) { SelectedDubLabel(selectedDub) }
                // Visibility comes only from languageDropdownExpanded.value. The surface click,
                // the dismiss callback and a dub click all write that same holder.
                DropdownMenu(
                    expanded = languageDropdownExpanded.value,
                    onDismissRequest = remember { CloseDubDropdownAction(languageDropdownExpanded) },
                    modifier = Modifier.background(bgCard)
                ) {
                    // The entries come from the constructor's item, not from detail.value, so they
                    // reflect the dubs known when this instance was built. An empty dubs list
                    // opens a menu with no entries.
                    item.dubs?.forEach { dub ->
                        DropdownMenuItem(
                            text = { DubItemLabel(dub, selectedDub) },
                            onClick = {
                                selectedDub.value = dub
                                languageDropdownExpanded.value = false
                                // A dub without its own ids falls back to the current title's ids
                                val dubSubjectId = if (dub.subjectId.isBlank()) subjectId else dub.subjectId
                                val dubDetailPath = when {
                                    // A dub's own path wins. Otherwise the current detailPath is
                                    // reused only when the dub resolves to the current subject.
                                    // For example, a dub with subjectId "B" and a blank path,
                                    // viewed from subject "A", gets an empty path. A dub with a
                                    // blank subjectId resolves to "A" and reuses detailPath.
                                    dub.detailPath.isNotBlank() -> dub.detailPath
                                    dubSubjectId == subjectId -> detailPath
                                    else -> ""
                                }
                                scope.launch {
                                    // The selection and menu closing above happen synchronously,
                                    // before this coroutine starts, so the label changes at once.
                                    // The load runs in the caller's scope and is cancelled when
                                    // that scope is cancelled.
                                    loadDubResources(
                                        repository = repository,
                                        subjectId = dubSubjectId,
                                        detailPath = dubDetailPath,
                                        context = context,
                                        dub = dub,
                                        isResourcesLoading = isResourcesLoading,
                                        detail = detail,
                                        selectedSeasonIndex = selectedSeasonIndex,
                                        selectedEpisodeNumber = selectedEpisodeNumber,
                                        resources = resources
                                    )
                                }
                            }
                        )
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
        }
    }
}

/*
 * graphicsLayer block that scales the Play button to 1.03 on both axes while isPlayBtnFocused is
 * true, else 1, reading the State when the layer runs.
 */
package com.telmelin.app.ui.details

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class DetailsPlayButtonScale(
    private val isPlayBtnFocused: State<Boolean>,
) : ((GraphicsLayerScope) -> Unit) {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.scaleX = if (isPlayBtnFocused.value) 1.03f else 1f
        graphicsLayer.scaleY = if (isPlayBtnFocused.value) 1.03f else 1f
    }
}

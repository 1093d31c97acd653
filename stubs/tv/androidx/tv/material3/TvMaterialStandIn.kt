/*
 * Stand-in for androidx.tv:tv-material, which the package registry does not serve. It holds only
 * what ui/tv/TvLivePlaylistChannelList.kt calls: Button, ButtonDefaults.shape/colors/scale and
 * Text, drawn with plain Compose. Like the library's Button it is always focusable, takes the D-pad
 * centre and Enter keys as a click, and scales between scale and focusedScale with focus.
 */
package androidx.tv.material3

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

class ButtonShape internal constructor(internal val shape: Shape)

class ButtonColors internal constructor(internal val containerColor: Color, internal val contentColor: Color)

class ButtonScale internal constructor(internal val scale: Float, internal val focusedScale: Float)

object ButtonDefaults {
    internal val ContentPadding = PaddingValues(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 10.dp)

    fun shape(shape: Shape = RoundedCornerShape(50)): ButtonShape = ButtonShape(shape)

    fun colors(
        containerColor: Color = Color(0xFF2B2930),
        contentColor: Color = Color(0xFFE6E1E5)
    ): ButtonColors = ButtonColors(containerColor, contentColor)

    fun scale(scale: Float = 1f, focusedScale: Float = 1.1f): ButtonScale = ButtonScale(scale, focusedScale)
}

/**
 * Private in this stub, so callers can neither read nor provide it, unlike the library's public
 * LocalContentColor.
 */
private val LocalContentColor = staticCompositionLocalOf { Color.White }

@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: ButtonShape = ButtonDefaults.shape(),
    colors: ButtonColors = ButtonDefaults.colors(),
    scale: ButtonScale = ButtonDefaults.scale(),
    content: @Composable RowScope.() -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    // Only the resting and focused scales are used, and container and content colors stay the same
    // with focus; the library's ButtonShape, ButtonColors and ButtonScale also hold focused and
    // pressed values.
    val currentScale = if (isFocused) scale.focusedScale else scale.scale
    Row(
        modifier = modifier
            .graphicsLayer { scaleX = currentScale; scaleY = currentScale }
            .clip(shape.shape)
            .background(colors.containerColor, shape.shape)
            .clickable(interactionSource = interactionSource, indication = null, role = Role.Button, onClick = onClick)
            .focusable(interactionSource = interactionSource)
            .padding(ButtonDefaults.ContentPadding),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CompositionLocalProvider(LocalContentColor provides colors.contentColor) {
            content()
        }
    }
}

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE
) {
    // The style here carries only color, size and weight, with no LocalTextStyle merged in as the
    // library's Text does.
    BasicText(
        text = text,
        modifier = modifier,
        style = TextStyle(
            color = if (color == Color.Unspecified) LocalContentColor.current else color,
            fontSize = fontSize,
            fontWeight = fontWeight
        ),
        overflow = overflow,
        maxLines = maxLines
    )
}

/*
 * Draws a horizontally scrolling row of category chips, each showing an icon string and a label
 * taken from two lists at the same index. The chosen index lives in a MutableState owned by the
 * caller, so a click writes it and every chip recomposes to compare itself against it. Each chip
 * keeps its own interaction source, whose press and focus flags drive its animated scale,
 * background, border and text colour. Focus outranks selection in every colour choice, so a
 * focused chip looks the same whether or not it is selected.
 */
package com.telmelin.app.ui.home

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telmelin.app.ui.theme.AccentEmerald
import com.telmelin.app.ui.theme.TextSecondary

/**
 * categoryIcons must hold at least as many entries as categories, since each chip reads the icon
 * at its own index.
 */
@Composable
internal fun LazyItemScope.CategoryRowItem(
	categories: List<String>,
	selectedCategoryIndex: MutableState<Int>,
	categoryIcons: List<String>,
) {
	LazyRow(
		contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
		horizontalArrangement = Arrangement.spacedBy(6.dp),
	) {
		// With a null key, each item's remembered state is tied to its position rather than to its
		// category.
		items(
			count = categories.size,
			key = null,
			contentType = CategoryRowContentType(categories),
			itemContent = { index ->
				val cat = categories.get(index)
				val isSelected = selectedCategoryIndex.value == index
				val interactionSource =
					remember() {
						// One source per chip is shared by clickable and focusable below, so both
						// press and focus events feed the flags read here.
						MutableInteractionSource()
					}
				val isPressed = interactionSource.collectIsPressedAsState()
				val isFocused = interactionSource.collectIsFocusedAsState()
				val tvScale =
					animateFloatAsState(
						targetValue =
							if (isPressed.value) {
								// Press wins over focus: a focused chip that is being pressed
								// shrinks to 0.94 instead of growing to 1.07.
								0.94f
							} else if (isFocused.value) {
								1.07f
							} else {
								1.0f
							},
						animationSpec = tween(durationMillis = 100),
						label = "catChipScale",
					)
				val bgColor =
					animateColorAsState(
						targetValue =
							if (isFocused.value) {
								Color(0xFF00F0FF).copy(alpha = 0.3f)
							} else if (isSelected) {
								AccentEmerald.copy(alpha = 0.22f)
							} else {
								Color.White.copy(alpha = 0.04f)
							},
						label = "catBg",
					)
				val borderColor =
					animateColorAsState(
						targetValue =
							if (isFocused.value) {
								Color(0xFF00F0FF)
							} else if (isSelected) {
								AccentEmerald
							} else {
								Color.White.copy(alpha = 0.1f)
							},
						label = "catBorder",
					)
				val textColor =
					animateColorAsState(
						targetValue =
							if (isFocused.value) {
								Color.White
							} else if (isSelected) {
								AccentEmerald
							} else {
								TextSecondary
							},
						label = "catText",
					)
				Surface(
					modifier =
						Modifier
							.graphicsLayer {
								// Scaling in the graphics layer changes only drawing, so a chip
								// growing to 1.07 overlaps its neighbours rather than shifting
								// them.
								scaleX = tvScale.value
								scaleY = tvScale.value
							}.clickable(
								interactionSource = interactionSource,
								indication = null,
								onClick = { selectedCategoryIndex.value = index },
							).focusable(interactionSource = interactionSource),
					shape = RoundedCornerShape(14.dp),
					color = bgColor.value,
					border =
						BorderStroke(
							width = if (isFocused.value) 2.5f.dp else 1.dp,
							color = borderColor.value,
						),
				) {
					Row(
						modifier = Modifier.padding(horizontal = 11.dp, vertical = 6.dp),
						horizontalArrangement = Arrangement.spacedBy(5.dp),
						verticalAlignment = Alignment.CenterVertically,
					) {
						// Icon and label both grow slightly while focused, in step with the chip's
						// scale.
						Text(
							text = categoryIcons.get(index),
							fontSize = if (isFocused.value) 13.sp else 11.5.sp,
						)
						Text(
							text = cat,
							color = textColor.value,
							fontSize = if (isFocused.value) 12.5.sp else 11.5.sp,
							fontWeight =
								if (!isSelected && !isFocused.value) {
									// Medium only for a chip that is neither selected nor focused;
									// either state makes the label Black.
									FontWeight.Medium
								} else {
									FontWeight.Black
								},
						)
					}
				}
			},
		)
	}
}

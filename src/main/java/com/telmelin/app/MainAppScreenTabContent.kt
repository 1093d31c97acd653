/*
 * Draws a row of five tab cells, one per top-level screen, and highlights the cell whose screen
 * equals the current tab state. The class keeps the caller's current-tab state and tab back stack.
 * It reads the first to pick the highlighted cell and passes both to switchTab when a cell is
 * tapped. Because currentTab is snapshot state, a change to it recomposes the row, and each cell's
 * animations move toward their new targets.
 */
package com.telmelin.app

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telmelin.app.ui.theme.AccentCyan
import com.telmelin.app.ui.theme.AccentEmerald
import com.telmelin.app.ui.theme.TextMuted

/**
 * Both state objects come from the caller; this class never writes them directly and only forwards
 * them to switchTab on a click.
 */
internal class MainAppScreenTabContent(
    private val currentTab: MutableState<Screen>,
    private val tabBackStack: SnapshotStateList<Screen>,
) {
    @Composable
    operator fun invoke() {
        // Each cell takes weight(1f), so the five cells split the padded row width equally.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 6.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This list's order is the left-to-right order of the cells. Selection uses equality
            // with currentTab.value, so a current tab not in this list leaves every cell
            // unhighlighted.
            listOf(Screen.Home, Screen.LiveEvents, Screen.LiveTv, Screen.Downloads, Screen.Account).forEach { screen ->
                val selected = currentTab.value == screen
                // The selected icon grows to 1.18 times its size. A damping ratio of 0.55 is below
                // 1, so the spring overshoots slightly before settling, and a deselected icon
                // springs back to 1.
                val iconScale by animateFloatAsState(
                    targetValue = if (selected) 1.18f else 1f,
                    animationSpec = spring(dampingRatio = 0.55f, stiffness = 400f),
                    label = "tabIconScale",
                )
                // The colour fades over 200 ms between the fixed cyan and TextMuted; the icon and
                // label share this value, so they always change together.
                val tabColor by animateColorAsState(
                    targetValue = if (selected) Color(0xFF00E5FF) else TextMuted,
                    animationSpec = tween(200),
                    label = "tabColor",
                )
                // The clip comes before the background and the click, so both the gradient and the
                // click feedback follow the 18 dp rounded corners.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(18.dp))
                        .background(
                            if (selected) {
                                // On the selected cell, a faint vertical fade runs from emerald at
                                // 22% alpha to cyan at 8% alpha.
                                androidx.compose.ui.graphics.Brush.verticalGradient(
                                    listOf(
                                        AccentEmerald.copy(alpha = 0.22f),
                                        AccentCyan.copy(alpha = 0.08f),
                                    ),
                                )
                            } else {
                                // Unselected cells get an all-transparent gradient, so nothing
                                // shows, but both branches still pass a Brush to background.
                                androidx.compose.ui.graphics.Brush.verticalGradient(
                                    listOf(Color.Transparent, Color.Transparent),
                                )
                            },
                        )
                        .clickable { switchTab(tabBackStack, currentTab, screen) },
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // graphicsLayer scales at draw time, so the 1.18 growth leaves the 20 dp
                        // layout size unchanged and does not push the label down.
                        Icon(
                            imageVector = screen.icon,
                            contentDescription = screen.title,
                            modifier = Modifier.size(20.dp).graphicsLayer { scaleX = iconScale; scaleY = iconScale },
                            tint = tabColor,
                        )
                        Spacer(modifier = Modifier.height(2.dp))
                        // The font weight switches between Black and Medium with selection;
                        // maxLines = 1 stops long titles from wrapping inside a narrow cell.
                        Text(
                            text = screen.title,
                            color = tabColor,
                            fontSize = 9.5.sp,
                            fontWeight = if (selected) FontWeight.Black else FontWeight.Medium,
                            maxLines = 1,
                        )
                        // Only the selected cell gets a 16 by 2 dp emerald-to-cyan underline,
                        // which adds 3.5 dp of height; the column is centred, so its icon and
                        // label sit slightly higher than in the other cells.
                        if (selected) {
                            Spacer(modifier = Modifier.height(1.5.dp))
                            Box(
                                modifier = Modifier
                                    .width(16.dp)
                                    .height(2.dp)
                                    .background(
                                        brush = androidx.compose.ui.graphics.Brush.horizontalGradient(
                                            listOf(AccentEmerald, AccentCyan),
                                        ),
                                        shape = RoundedCornerShape(1.dp),
                                    ),
                            )
                        }
                    }
                }
            }
        }
    }
}

/*
 * Maps a window width to a sidebar mode by checking the Breakpoints from widest down, and the
 * first match wins.
 */
package com.jetbrains.toolbox.ui.window.responsive

import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.ui.rhizome.models.SidebarMode

fun sidebarModeForWidth(
    width: Dp,
): SidebarMode = when {
    width >= Breakpoints.FullMax -> SidebarMode.Full
    width >= Breakpoints.Full -> SidebarMode.Full
    // For example, 500.dp fails both Full checks and gives Compact, while 495.dp gives Hidden.
    width >= Breakpoints.Compact -> SidebarMode.Compact
    else -> SidebarMode.Hidden
}

/*
 * Holds every setting needed to open one window, plus the composable that draws its content from a
 * WindowDescriptor.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPosition
import com.jetbrains.WindowDecorations
import org.jetbrains.crystal.WindowDescriptor

internal data class WindowInfo(
    val type: WindowType,
    val size: DpSize,
    val growPolicy: WindowGrowPolicy?,
    val minSize: DpSize,
    val position: WindowPosition,
    val visible: Boolean,
    val title: String,
    val undecorated: Boolean,
    val resizable: Boolean,
    val alwaysOnTop: Boolean,
    val closeOnFocusLost: Boolean,
    val customTitleBar: WindowDecorations.CustomTitleBar?,
    val content: @Composable (WindowDescriptor) -> Unit,
) {
    /**
     * A dock icon shows only for a decorated window of type WINDOW, so undecorated windows and
     * other types get none.
     */
    val showDockIcon = !undecorated && type == WindowType.WINDOW
}

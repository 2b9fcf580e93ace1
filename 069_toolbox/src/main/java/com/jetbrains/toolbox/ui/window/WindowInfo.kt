/*
 * Immutable description of one window, holding its geometry, visibility, decoration options and
 * the composable content that draws it with a WindowDescriptor.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowPosition
import com.jetbrains.WindowDecorations
import org.jetbrains.crystal.WindowDescriptor

data class WindowInfo(
    val type: WindowType,
    val size: DpSize,
    val growPolicy: WindowGrowPolicy?,
    val minSize: DpSize,
    val position: WindowPosition,
    val visible: Boolean,
    val minimized: Boolean,
    val title: String,
    val undecorated: Boolean,
    val resizable: Boolean,
    val alwaysOnTop: Boolean,
    val closeOnFocusLost: Boolean,
    val customTitleBar: WindowDecorations.CustomTitleBar?,
    val exceptionHandler: WindowExceptionHandler?,
    val content: @Composable (WindowDescriptor) -> Unit,
) {
    /**
     * True only for decorated windows of type WINDOW; it is computed in the body, so copy()
     * recomputes it and equals() ignores it.
     */
    val showDockIcon = !undecorated && type == WindowType.WINDOW
}

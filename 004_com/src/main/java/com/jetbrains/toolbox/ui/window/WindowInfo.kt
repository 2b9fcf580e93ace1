/*
 * Holds one window's settings: type, geometry, placement, decoration and focus flags, an optional
 * error handler, and the composable content that receives a WindowDescriptor.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import com.jetbrains.WindowDecorations
import org.jetbrains.crystal.WindowDescriptor

data class WindowInfo(
    val type: WindowType,
    val size: DpSize,
    val growPolicy: WindowGrowPolicy?,
    val minSize: DpSize,
    val position: WindowPosition,
    val placement: WindowPlacement,
    val visible: Boolean,
    val minimized: Boolean,
    val title: String,
    val undecorated: Boolean,
    val resizable: Boolean,
    val alwaysOnTop: Boolean,
    val closeOnFocusLost: Boolean,
    val customTitleBar: WindowDecorations.CustomTitleBar?,
    val exceptionHandler: WindowExceptionHandler?,
    val content: @Composable (WindowDescriptor) -> Unit
) {
    /**
     * This is set in the body, so equals, hashCode and toString skip it, but copy() recomputes it.
     * It is true only for a decorated WINDOW; an undecorated window or any other type gets false.
     */
    val showDockIcon: Boolean = !undecorated && type == WindowType.WINDOW
}

/*
 * Draws a window's header row, or nothing when the window is undecorated. The row holds content
 * from the window header content manager, with fixed-width spacers added on macOS before it and on
 * Windows after it. When custom header info is present, the row sits in a box that passes pointer
 * events to the native window so the header can be dragged. Otherwise it sits in a plain box whose
 * height and side padding depend on the OS.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.ui.APP_VERTICAL_PADDING

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.ui.LocalCustomHeaderInfo
import com.jetbrains.toolbox.ui.LocalWindowHeaderContentManager
import org.jetbrains.crystal.geometry.unit

@Composable
fun WindowHeader(win: WindowInfo) {
    val customHeader = LocalCustomHeaderInfo.current
    val winHeaderManager = LocalWindowHeaderContentManager.current
    // The composition locals above are read before this early return, so undecorated windows still
    // read them but draw no header.
    if (win.undecorated) return
    WindowHeaderDraggable(customHeader) {
        // Row height is the custom header's height in dp when present; otherwise it is
        // APP_VERTICAL_PADDING.
        Row(
            modifier = Modifier.fillMaxWidth().height(customHeader?.height?.dp ?: APP_VERTICAL_PADDING),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            if (OS.isMac()) {
                Spacer(Modifier.width(78.dp))
            }
            winHeaderManager.content()
            if (OS.isWindows()) Spacer(Modifier.width(169.dp))
        }
    }
}

@Composable
private fun WindowHeaderDraggable(customHeader: CustomHeaderInfo?, content: @Composable () -> Unit) {
    val winHeaderManager = LocalWindowHeaderContentManager.current
    if (customHeader != null) {
        // The drag area takes the same custom header height as the row, so the whole header passes
        // events to the native window.
        NativeWindowDraggableArea(customHeader, modifier = Modifier.height(customHeader.height.dp)) {
            content()
        }
    } else {
        // On Linux, a header with no content collapses to 0 units; with content it gets 5 units.
        // Other systems use APP_VERTICAL_PADDING.
        val paddingVertical = when {
            OS.isLinux() && !winHeaderManager.hasAnyContent -> 0.unit
            OS.isLinux() -> 5.unit
            else -> APP_VERTICAL_PADDING
        }
        val paddingHorizontal = when {
            // Only Linux gets side padding, 1.5 units on each side.
            OS.isLinux() -> 1.5.unit
            else -> 0.unit
        }
        Box(
            Modifier.height(paddingVertical).padding(horizontal = paddingHorizontal),
            contentAlignment = Alignment.Center
        ) {
            content()
        }
    }
}

@Composable
private fun NativeWindowDraggableArea(
    customHeader: CustomHeaderInfo,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit = {},
) {
    // Forward pointer events to the native window so the header acts as a drag area
    Box(
        modifier
            .onPointerEvent(PointerEventType.Enter) { customHeader.passEventToNative() }
            .onPointerEvent(PointerEventType.Move) { customHeader.passEventToNative() }
            .onPointerEvent(PointerEventType.Press) { customHeader.passEventToNative() }
            .onPointerEvent(PointerEventType.Release) { customHeader.passEventToNative() }
            .onPointerEvent(PointerEventType.Unknown) { customHeader.passEventToNative() },
        Alignment.TopStart,
    ) {
        // Content is aligned top-start inside the event-forwarding box.
        content()
    }
}

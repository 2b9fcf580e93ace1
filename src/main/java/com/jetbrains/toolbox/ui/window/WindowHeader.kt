/*
 * Builds the window's title-bar area from whatever content the header content manager supplies.
 * The content is laid out in a vertically centred row with fixed side spacers per operating
 * system. That row sits inside a drag region. When a native header bridge is provided, the region
 * takes the bridge's height and passes pointer events to it. Otherwise a plain Compose box is
 * used, sized by operating system.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.ui.APP_VERTICAL_PADDING

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.desktop.window.NativeWindowHeaderBridge
import com.jetbrains.toolbox.ui.LocalNativeWindowHeaderBridge
import com.jetbrains.toolbox.ui.LocalWindowHeaderContentManager

import org.jetbrains.crystal.geometry.unit

@Composable
fun WindowHeader(
    undecorated: Boolean,
) {
    // When undecorated is true, nothing is composed at all, so no header height is reserved.
    if (undecorated) return

    val headerContentManager = LocalWindowHeaderContentManager.current

    WindowHeaderDragRegion {
        WindowHeaderLayout {
            headerContentManager.content()
        }
    }
}

@Composable
private fun WindowHeaderDragRegion(
    content: @Composable () -> Unit,
) {
    val nativeHeaderBridge = LocalNativeWindowHeaderBridge.current

    // A null bridge from the composition local selects the pure Compose region.
    if (nativeHeaderBridge == null) {
        ComposeHeaderDragRegion(content)
    } else {
        NativeHeaderDragRegion(nativeHeaderBridge, content)
    }
}

@Composable
private fun WindowHeaderLayout(
    content: @Composable () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxSize(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed-width spacers reserve room before the content on macOS and Windows, and after it
        // on Windows only; Linux gets no spacers.
        if (Os.isMac) Spacer(Modifier.width(78.dp))

        if (Os.isWindows) Spacer(Modifier.width(16.dp))

        content()

        if (Os.isWindows) Spacer(Modifier.width(169.dp))
    }
}

@Composable
private fun ComposeHeaderDragRegion(
    content: @Composable () -> Unit,
) {
    val headerContentManager = LocalWindowHeaderContentManager.current
    Box(
        modifier = Modifier
            .height(
                when {
                    // Branch order matters: on Linux, an empty header collapses to zero height
                    // before the fixed 5-unit case applies.
                    Os.isLinux && !headerContentManager.hasAnyContent -> 0.unit
                    Os.isLinux -> 5.unit
                    else -> APP_VERTICAL_PADDING
                }
            )
            .padding(
                horizontal = if (Os.isLinux) 1.5.unit else 0.unit, vertical = 0.dp
            ),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

@Composable
private fun NativeHeaderDragRegion(
    nativeHeaderBridge: NativeWindowHeaderBridge,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = Modifier
            .height(nativeHeaderBridge.height.dp)
            .forwardPointerEventsToNative(nativeHeaderBridge)
    ) {
        content()
    }
}

package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.ui.APP_VERTICAL_PADDING

import androidx.compose.foundation.layout.Arrangement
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

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.ui.LocalNativeWindowHeaderBridge
import com.jetbrains.toolbox.ui.LocalWindowHeaderContentManager

import org.jetbrains.crystal.geometry.unit

/** Visual header strip in app window */
@Composable
fun WindowHeader(undecorated: Boolean) {
    // An undecorated window gets no header at all: neither drag region nor content is composed.
    if (undecorated) {
        return
    }

    val contentManager = LocalWindowHeaderContentManager.current
    WindowHeaderDragRegion {
        WindowHeaderLayout {
            WindowHeaderContent(contentManager)
        }
    }
}

@Composable
private fun WindowHeaderDragRegion(content: @Composable () -> Unit) {
    val bridge = LocalNativeWindowHeaderBridge.current

    // Without a native bridge the header is sized and drawn by Compose; with one, its height comes
    // from bridge.height instead.
    if (bridge == null) {
        ComposeHeaderDragRegion(content)
    } else {
        NativeHeaderDragRegion(bridge, content)
    }
}

@Composable
private fun WindowHeaderLayout(content: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {

        // check if we are on Mac
        if (OS.isMac()) {
            Spacer(Modifier.width(78.dp))
        }

        if (OS.isWindows()) {
            Spacer(Modifier.width(16.dp)) // add extra padding
        }

        content()

        // check if we are on Windows
        if (OS.isWindows()) {
            // Windows reserves 16.dp before and 169.dp after the content; Mac reserves only 78.dp
            // before it.
            Spacer(Modifier.width(169.dp))
        }
    }
}

@Composable
private fun ComposeHeaderDragRegion(content: @Composable () -> Unit) {
    val contentManager = LocalWindowHeaderContentManager.current

    // On Linux the header collapses to zero height while the content manager reports no content,
    // so an empty header takes no space; with content it is 5.unit tall, and other systems always use
    // APP_VERTICAL_PADDING.
    val headerHeight = if (OS.isLinux() && !contentManager.hasAnyContent) {
        0.unit
    } else if (OS.isLinux()) {
        5.unit
    } else {
        APP_VERTICAL_PADDING
    }

    val horizontalPadding = if (OS.isLinux()) 1.5.unit else 0.unit

    Box(
        modifier = Modifier
            .height(headerHeight)
            .padding(horizontal = horizontalPadding),
        contentAlignment = Alignment.Center
    ) {
        content()
    }
}


@Composable
private fun NativeHeaderDragRegion(bridge: NativeWindowHeaderBridge, content: @Composable () -> Unit) {
    // Pointer events in this area are forwarded to the native window header.
    Box(
        modifier = Modifier
            .height(bridge.height.dp)
            .forwardPointerEventsToNative(bridge),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}

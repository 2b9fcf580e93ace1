/*
 * Draws the window header unless the window is undecorated. Header content from the header content
 * manager sits in a row with OS-specific side spacers. That row is wrapped in a drag region chosen
 * by whether a native header bridge is provided. Without one, a Compose box sized per OS is used;
 * with one, the box takes the bridge's height and passes pointer events to the native side.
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
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.ui.LocalNativeWindowHeaderBridge
import com.jetbrains.toolbox.ui.LocalWindowHeaderContentManager
import org.jetbrains.crystal.geometry.unit

@Composable
fun WindowHeader(undecorated: Boolean) {
  // Undecorated windows get no header at all, so nothing below is composed.
  if (undecorated) return
  val windowHeaderContentManager = LocalWindowHeaderContentManager.current
  WindowHeaderDragRegion {
    WindowHeaderLayout { windowHeaderContent(windowHeaderContentManager) }
  }
}

@Composable
private fun WindowHeaderDragRegion(content: @Composable () -> Unit) {
  val nativeWindowHeaderBridge = LocalNativeWindowHeaderBridge.current
  // A null bridge means no native header integration is provided, so the Compose-only region is
  // used.
  if (nativeWindowHeaderBridge == null) ComposeHeaderDragRegion(content)
  else NativeHeaderDragRegion(nativeWindowHeaderBridge, content)
}

@Composable
private fun WindowHeaderLayout(content: @Composable () -> Unit) {
  Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
    // Fixed gaps: 78dp before content on macOS, and 16dp before plus 169dp after on Windows; Linux
    // gets neither.
    if (Os.isMac()) Spacer(Modifier.width(78.dp))
    if (Os.isWindows()) Spacer(Modifier.width(16.dp))
    content()
    if (Os.isWindows()) Spacer(Modifier.width(169.dp))
  }
}

@Composable
private fun ComposeHeaderDragRegion(content: @Composable () -> Unit) {
  val windowHeaderContentManager = LocalWindowHeaderContentManager.current
  // On Linux the header collapses to zero height when the manager has no content, otherwise it is
  // 5 units; every other OS uses APP_VERTICAL_PADDING.
  val height =
    if (Os.isLinux() && !windowHeaderContentManager.hasAnyContent) 0.unit
    else if (Os.isLinux()) 5.unit else APP_VERTICAL_PADDING
  val horizontalPadding = if (Os.isLinux()) 1.5.unit else 0.unit
  Box(Modifier.height(height).padding(horizontal = horizontalPadding), contentAlignment = Alignment.Center) {
    content()
  }
}

@Composable
private fun NativeHeaderDragRegion(
  bridge: NativeWindowHeaderBridge,
  content: @Composable () -> Unit
) {
  Box(
    Modifier.height(bridge.height.dp).forwardPointerEventsToNative(bridge),
    contentAlignment = Alignment.TopStart
  ) {
    content()
  }
}

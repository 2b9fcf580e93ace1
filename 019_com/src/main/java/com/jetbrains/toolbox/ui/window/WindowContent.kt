/*
 * Composes the contents of one window. It first starts the focus and listener workers for the
 * window and reads the UI scale from settings as state. It then wraps WindowBody in the shared
 * theme and composition locals, so the header bridge, key handler and modal dialog manager given
 * here reach everything WindowBody draws.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.window.WindowScope
import androidx.compose.ui.window.WindowState

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.ui.LocalNativeWindowHeaderBridge
import androidx.compose.runtime.collectAsState

import java.awt.Window

import kotlin.jvm.internal.Ref

import org.jetbrains.crystal.hotkeys.KeyEventHandlerImpl
import org.jetbrains.crystal.hotkeys.LocalKeyEventHandler

@Composable
internal fun ComposeWindowsService.WindowContent(
  windowId: WindowId,
  keyEventHandler: KeyEventHandlerImpl,
  modalDialogManager: ComposeModalDialogManager,
  startTime: Long,
  awtWindow: Ref.ObjectRef<Window>,
  windowScope: WindowScope,
  windowEntity: WindowEntity,
  windowState: WindowState,
) {
  val windowInfo: WindowInfo = windowEntity.info
  RhizomeFocusWorker(windowScope = windowScope, windowId = windowId)
  RhizomeListeners(windowScope = windowScope, windowId = windowId)

  // Read as Compose state, so this composable recomposes whenever the scale in settings changes.
  val uiScale by settingsManager.settings.mapState { it.ui.scale }.collectAsState()
  // Held as state so the window body can both read and update the applied scale
  val currentUiScale = remember { mutableStateOf(uiScale) }

  // A window without a custom title bar provides a null header bridge, and the service's extra
  // locals follow the three fixed ones.
  composeSetup.WithCommonLocalsAndTheme(
    LocalNativeWindowHeaderBridge provides windowInfo.customTitleBar?.toHeaderBridge(),
    LocalKeyEventHandler provides keyEventHandler,
    LocalModalDialogManager provides modalDialogManager,
    *extraCompositionLocals.toTypedArray(),
  ) {
    // Both scales are passed on. Because remember has no key, currentUiScale keeps its first value
    // unless WindowBody changes it, while uiScale follows settings.
    WindowBody(
      modalDialogManager = modalDialogManager,
      windowScope = windowScope,
      windowState = windowState,
      uiScale = uiScale,
      windowInfo = windowInfo,
      windowEntity = windowEntity,
      service = this@WindowContent,
      startTime = startTime,
      currentUiScale = currentUiScale,
      awtWindow = awtWindow
    )
  }
}

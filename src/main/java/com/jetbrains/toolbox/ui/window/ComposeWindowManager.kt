/*
 * Creates windows and dialogs as entities in a transactional store, or shows existing ones again,
 * and reports whether any window is on screen. showWindow checks its size and position arguments
 * and picks a title bar. Then, inside one change block, it either restores an existing entity or
 * sets up a state entity and creates a new window entity. showDialog passes through showWindow
 * with the dialog type and floating placement, and generates an id when none is given.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowScope
import com.jetbrains.JBR
import com.jetbrains.WindowDecorations
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.desktop.window.isCustomDecorationsSupported
import com.jetbrains.toolbox.rhizome.toolboxStorageKey
import com.jetbrains.toolbox.settings.SettingsManager
import fleet.kernel.Durable
import fleet.kernel.change
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import kotlinx.coroutines.flow.Flow
import org.tinylog.kotlin.Logger
import java.util.concurrent.atomic.AtomicInteger

class ComposeWindowManager(private val settingsManager: SettingsManager) {

  /**
   * Stays null when custom decorations are unsupported, and then no window gets a custom title
   * bar.
   */
  private val winDecorations: WindowDecorations? = if (isCustomDecorationsSupported()) JBR.getWindowDecorations() else null
  
  /**
   * Numbers unnamed dialogs as dialog-1, dialog-2 and so on, and the atomic increment keeps
   * concurrent calls from sharing an id.
   */
  private val dialogCounter = AtomicInteger()

  suspend fun showWindow(
    id: WindowId,
    size: DpSize,
    growPolicy: WindowGrowPolicy? = null,
    anchor: Alignment = Alignment.Center,
    minSize: DpSize = DpSize.Unspecified,
    position: WindowPosition = WindowPosition.PlatformDefault,
    placement: WindowPlacement = WindowPlacement.Floating,
    type: WindowType = WindowType.WINDOW,
    visible: Boolean = true,
    minimized: Boolean = false,
    title: String = "",
    undecorated: Boolean = false,
    resizable: Boolean = true,
    alwaysOnTop: Boolean = false,
    closeOnFocusLost: Boolean = false,
    headerHeight: Float = APP_FULL_WIDE_WINDOW_HEADER_DEFAULT_HEIGHT,
    exceptionHandler: WindowExceptionHandler? = null,
    persistentState: Boolean = false,
    requestFocus: Boolean = true,
    content: @Composable WindowScope.(WindowEntity) -> Unit
  ): WindowEntity {
    // NaN marks an unspecified Dp, so an Absolute position needs both coordinates, and size needs
    // both dimensions because it is scaled and stored.
    require(!(position is WindowPosition.Absolute && (position.x.value.isNaN() || position.y.value.isNaN()))) {
      "Absolute position must be specified (is $position)"
    }

    require(!(size.width.value.isNaN() || size.height.value.isNaN())) {
      "Size must be specified (is $size)"
    }
    
    Logger.info("Show window request. Window: $title, type: $type")

    // An existing window keeps its own title bar, and a new one is made only when decorations
    // exist and the window is decorated.
    val customTitleBar = WindowEntity.getOrNull(id)?.info?.customTitleBar ?: 
      (winDecorations?.takeIf { !undecorated }?.createCustomTitleBar()?.apply { this.height = headerHeight })
    val info = WindowInfo(type, growPolicy, anchor, minSize, title, undecorated, resizable, alwaysOnTop, closeOnFocusLost, customTitleBar, exceptionHandler)
    return change {
      (WindowEntity.getOrNull(id)?.also { entity ->
        Logger.info("Window already exists. Updating window state with showAndFocus()")
        // For an existing entity, only minimized and visible are reset, and the newly built info,
        // size, position and placement are not applied.
        entity.setMinimized(false)
        entity.setVisible(true)
      } ?: run {
        Logger.info("No window exists. Creating new window entity.")
        val prevCreationState = WindowStateEntity.getOrNull(id)
        val creationState = WindowStateEntity.getOrCreate(id).apply {
          setMinimized(minimized)
          resetTimeMarkers()
          // Stored geometry survives only when the state entity already existed and
          // persistentState is true. Otherwise size is multiplied by the UI scale, so 400x300 at
          // scale 1.5 becomes 600x450, and the position is recomputed around the anchor.
          if (prevCreationState == null || !persistentState) {
            val (loadedPosition, loadedSize) = WindowRect(position, size).updateSize(
              newSize = size * settingsManager.settings.value.ui.scale,
              anchor = anchor
            )
            setSize(loadedSize)
            setPlacement(placement)
            setPosition(loadedPosition)
          }
          // The storage key makes the state durable only for persistent windows, and it is cleared
          // otherwise.
          this[Durable.storageKeyAttr] = if (persistentState) toolboxStorageKey else null
        }
        WindowEntity.create(id, info, creationState, visible, content)
      }).also { entity ->
        if (requestFocus) entity.requestFocus()
      }
    }
  }

  suspend fun showDialog(
    id: WindowId?,
    size: DpSize,
    growPolicy: WindowGrowPolicy? = null,
    anchor: Alignment = Alignment.Center,
    minSize: DpSize = DpSize.Unspecified,
    position: WindowPosition = WindowPosition.PlatformDefault,
    visible: Boolean = true,
    title: String = "",
    undecorated: Boolean = false,
    resizable: Boolean = true,
    alwaysOnTop: Boolean = false,
    closeOnFocusLost: Boolean = false,
    exceptionHandler: WindowExceptionHandler? = null,
    persistentState: Boolean = false,
    content: @Composable WindowScope.(WindowEntity) -> Unit
  ): WindowEntity {

    // Any id given by the caller is used as is, including one that is already in use.
    val winId = id ?: WindowId("dialog-${dialogCounter.incrementAndGet()}")

    return showWindow(
      winId,
      size,
      growPolicy,
      anchor,
      minSize,
      position,
      WindowPlacement.Floating,
      WindowType.DIALOG,
      visible,
      title = title,
      undecorated = undecorated,
      resizable = resizable,
      alwaysOnTop = alwaysOnTop,
      closeOnFocusLost = closeOnFocusLost,
      exceptionHandler = exceptionHandler,
      persistentState = persistentState && id != null,
      content = content
    )
  }
  
  /**
   * A window counts as shown only when it is visible and also not minimized.
   */
  fun isAnyWindowShown() = WindowEntity.all().any { entity -> entity.isVisible && !entity.state.isMinimized }
  
  /**
   * The query recomputes whenever the entities it reads change, and the resulting values are
   * emitted as a flow.
   */
  fun isAnyWindowShownFlow(): Flow<Boolean> = query { isAnyWindowShown() }.asValuesFlow()
  
  /**
   * Only logs the change and does not alter any entity.
   */
  internal fun onWindowStateChange(info: WindowInfo, minimized: Boolean) {
    Logger.debug("Window ${info.title} ${if (minimized) "minimized" else "restored"}")
  }
}

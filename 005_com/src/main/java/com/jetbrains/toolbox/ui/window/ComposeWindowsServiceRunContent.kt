/*
 * Builds the composable body of one window: it draws the window content, shows its modal dialogs
 * as popups and starts side effects that follow the window's state. When the window has a grow
 * policy, the content sits in a box that may measure larger than the window, and each layout pass
 * hands its size to resizeWindow. Each effect lambda is remembered against its inputs and restarts
 * when its key changes.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import java.awt.Window
import kotlin.jvm.internal.Ref
import org.jetbrains.crystal.WindowDescriptor

class ComposeWindowsServiceRunContent(
  val win: WindowInfo,
  val descriptor: WindowDescriptor,
  val modalDialogManager: ComposeModalDialogManager,
  val settingsScale: State<Float>,
  val service: ComposeWindowsService,
  val startTime: Long,
  val awtWindow: Ref.ObjectRef<Window?>,
) {
  @Composable
  operator fun invoke() {
    val growPolicy = win.growPolicy

    // With no grow policy the content is drawn directly and nothing resizes the window.
    if (growPolicy == null) {
      win.content(descriptor)
    }
    else {
      val density = LocalDensity.current
      val modifier =
        when {
          // For example, a vertical-only policy gives unbounded wrapContentHeight, so the content
          // can measure taller than the window's current height.
          growPolicy.isVertical && growPolicy.isHorizontal -> Modifier.wrapContentSize(unbounded = true)
          growPolicy.isVertical -> Modifier.wrapContentHeight(unbounded = true)
          growPolicy.isHorizontal -> Modifier.wrapContentWidth(unbounded = true)
          else -> Modifier
        }

      Box(
        modifier
          .onGloballyPositioned { coordinates ->
            resizeWindow(density, descriptor, coordinates, growPolicy)
          },
        contentAlignment = Alignment.TopStart,
      ) {
        win.content(descriptor)
      }
    }

    // Render any modal dialogs
    for (dialog in modalDialogManager.dialogs) {
      // Keying by dialog keeps each popup's state with its dialog when others are added or
      // removed.
      key(dialog) {
        service.Popup(dialog) {
          // Closing goes through the manager, which drops the dialog from the list rendered above.
          modalDialogManager.closePopup(dialog)
        }
      }
    }

    // Re-run when the descriptor's window changes, tracking the AWT window
    LaunchedEffect(descriptor.window, awtWindowEffect(awtWindow, descriptor))

    // Settings scale
    LaunchedEffect(settingsScale.value, remember(win, settingsScale, descriptor) { settingsScaleEffect(win, descriptor, settingsScale) })

    // Min Size
    LaunchedEffect(win.minSize, remember(win, descriptor) { sizeEffect(win, descriptor) })

    // Visibility
    LaunchedEffect(descriptor.isVisible, remember(descriptor) { visibilityEffect(descriptor) })

    // Minimized style
    LaunchedEffect(descriptor.isMinimized, remember(service, win, descriptor) { minimizedEffect(service, win, descriptor) })

    // Undecorated
    LaunchedEffect(win.undecorated, remember(win, descriptor) { undecoratedEffect(win, descriptor) })

    // Focus (depends on Close on Focus Lost)
    if (win.closeOnFocusLost) {
      // The toList() copy makes this effect restart whenever the dialog list changes, not only on
      // focus changes. The effect exists only while closeOnFocusLost is true.
      LaunchedEffect(descriptor.isFocused, modalDialogManager.dialogs.toList(), remember(descriptor, modalDialogManager, win) { focusEffect(descriptor, modalDialogManager, win) })
    }

    // Start time
    LaunchedEffect(descriptor, remember(descriptor, win, startTime) { startTimeEffect(descriptor, win, startTime) })
  }
}

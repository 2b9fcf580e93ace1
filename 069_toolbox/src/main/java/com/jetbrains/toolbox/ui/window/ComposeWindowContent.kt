/*
 * Builds the Compose body of one desktop window as a composable function object. It provides a
 * window-header content manager to the header content, shows one popup for each open modal dialog,
 * and then launches effects keyed on window and descriptor state: scale, minimum size, visibility,
 * minimization, decorations, focus loss and start time. Each effect lambda is kept in the composer
 * cache and rebuilt only when its captured inputs change. A LaunchedEffect restarts only when one
 * of its keys changes.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.cache
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.internal.rememberComposableLambda
import com.jetbrains.toolbox.desktop.window.isCustomDecorationsSupported
import com.jetbrains.toolbox.desktop.window.setCustomDecorations
import com.jetbrains.toolbox.desktop.window.setRoundedCorners
import com.jetbrains.toolbox.ui.LocalWindowHeaderContentManager
import java.awt.Window
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.crystal.WindowDescriptor

private class ComposeWindowContent(
  private val modalDialogManager: ComposeModalDialogManager,
  private val descriptor: WindowDescriptor,
  private val win: WindowInfo,
  private val settingsScale: State<Float>,
  private val service: ComposeWindowsService,
  private val startTime: Long,
  private val awtWindow: Ref.ObjectRef<Window?>
) : (Composer, Int) -> Unit {

  override fun invoke(composer: Composer, changed: Int) {
    // The body runs unless the low two change bits equal 2, meaning nothing changed; in that case
    // the else branch skips the whole group.
    if(composer.shouldExecute(changed and 3 != 2, changed and 1)) {
      // The cache key is false, so the manager is created once and reused across recompositions of
      // this window.
      val winHeaderManager = composer.cache(false, ::WindowHeaderContentManager)
      CompositionLocalProvider(
          LocalWindowHeaderContentManager provides winHeaderManager,
          rememberComposableLambda(-664888301, true, HeaderContent(win, descriptor), composer, 54),
          composer,
          0x30,
      )
      // One popup is composed for each current dialog; its close callback is cached and rebuilt
      // only when the manager or that dialog changes.
      for(dialog in modalDialogManager.dialogs) {
        service.Popup(
            dialog,
            composer.cache(composer.changed(modalDialogManager) or composer.changed(dialog)) {
              { modalDialogManager.closePopup(dialog) }
            },
            composer,
            0
        )
      }

      // Keyed on the native window, so this effect restarts only when the descriptor's window
      // object changes.
      LaunchedEffect(descriptor.window, AwtWindowEffect(awtWindow, descriptor), composer, 0)

      LaunchedEffect(
          settingsScale.value,
          composer.cache(
              composer.changedInstance(win) or composer.changed(settingsScale) or composer.changed(descriptor)
          ) {
            SettingsScaleEffect(win, descriptor, settingsScale)
          },
          composer,
          0
      )

      LaunchedEffect(
          win.minSize,
          composer.cache(composer.changedInstance(win) or composer.changed(descriptor)) {
            MinSizeEffect(win, descriptor)
          },
          composer,
          0
      )

      LaunchedEffect(
          descriptor.isVisible,
          composer.cache(composer.changed(descriptor)) {
            VisibilityEffect(descriptor)
          },
          composer,
          0
      )

      LaunchedEffect(
          descriptor.isMinimized,
          composer.cache(
              composer.changedInstance(service) or composer.changedInstance(win) or composer.changed(descriptor)
          ) {
            MinimizedEffect(service, win, descriptor)
          },
          composer,
          0
      )
      // The flag is cached against win.undecorated, so changing that setting yields a fresh false
      // flag and lets decorations be applied again.
      val decorationsApplied: MutableState<Boolean> =
          composer.cache(composer.changed(win.undecorated)) { mutableStateOf(false) }
      // Decorations are applied once, the first time the window is not minimized.
      LaunchedEffect(
          win.undecorated,
          descriptor.isMinimized,
          composer.cache(
              composer.changed(descriptor) or composer.changed(decorationsApplied) or composer.changedInstance(win)
          ) {
            // The effect restarts whenever undecorated or isMinimized changes. Because the flag is
            // set before any platform call, later restarts do nothing until the flag is reset.
            val effect: suspend CoroutineScope.() -> Unit = {
              if(!descriptor.isMinimized && !decorationsApplied.value) {
                decorationsApplied.value = true
                // Undecorated windows get rounded corners only; decorated windows get a custom
                // title bar only when the platform supports it and customTitleBar is non-null.
                if(win.undecorated) {
                  setRoundedCorners(descriptor.window)
                }
                else if(isCustomDecorationsSupported()) {
                  win.customTitleBar?.let { setCustomDecorations(descriptor.window, it) }
                }
              }
            }
            effect
          },
          composer,
          0
      )

      // The focus-loss effect is composed only for windows that close on focus loss. Its key
      // includes a copied dialog list, so opening or closing a dialog restarts it.
      if(win.closeOnFocusLost) {
        LaunchedEffect(
            descriptor.isFocused,
            modalDialogManager.dialogs.toList(),
            composer.cache(
                composer.changed(descriptor) or composer.changed(modalDialogManager) or composer.changedInstance(win)
            ) {
              FocusLostEffect(descriptor, modalDialogManager, win)
            },
            composer,
            0
        )
      }

      // Keyed on the descriptor itself, so this effect runs once for each descriptor rather than
      // on each state change.
      LaunchedEffect(
          descriptor,
          composer.cache(
              composer.changed(descriptor) or composer.changedInstance(win) or composer.changed(startTime)
          ) {
            StartTimeEffect(descriptor, win, startTime)
          },
          composer,
          0
      )
    }
    else {
      composer.skipToGroupEnd()
    }
  }
}

package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEventType
import java.awt.event.WindowListener
import org.jetbrains.crystal.ApplicationWindow

// Removes the key handler and window listener that the search input registered on its window.
class SearchInputDisposableEffect(private val window: ApplicationWindow, private val windowListenerDelegate: MutableState<WindowListener?>) : DisposableEffectResult {
  override fun dispose() {
    window.defaultKeyAction.remove(KeyEventType.Unknown)
    // Skipped when the underlying window is null; a null listener value makes AWT's
    // removeWindowListener a no-op.
    window.window?.removeWindowListener(windowListenerDelegate.value)
  }
}

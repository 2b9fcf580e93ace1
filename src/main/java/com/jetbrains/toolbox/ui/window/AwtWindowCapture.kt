/*
 * Writes the AWT window of a Compose WindowScope into a shared Ref holder for other code to read.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.window.WindowScope
import java.awt.Window
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Capture the Awt Window instance
 */
class AwtWindowCapture(
  private val awtWindow: Ref.ObjectRef<Window>,
  private val container: WindowScope
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    // Each call overwrites the previous element.
    awtWindow.element = container.window
  }
}

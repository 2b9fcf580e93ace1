/*
 * Holds four composable lambdas for the tool list: a warning shown inside an animated-visibility
 * scope, a reorder hotkey tooltip, a new-item indicator and a translated "Opening…" label.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.LocalI18n
import java.awt.event.KeyEvent as AWTKey
import org.jetbrains.crystal.HotkeyTooltip
import org.jetbrains.crystal.dragAndDrop.DragUp as dragUp
import org.jetbrains.crystal.input.Hotkey

internal object `ComposableSingletons$ToolsListKt` {
  /**
   * The receiver is AnimatedVisibilityScope, so this lambda can only be passed where
   * AnimatedVisibility content is expected.
   */
  internal val `lambda-1`: @Composable AnimatedVisibilityScope.() -> Unit = { TbeWarning() }

  /**
   * The tooltip pairs the drag-up gesture with the Down arrow key as the reorder hotkey.
   */
  internal val `lambda-2`: @Composable () -> Unit = {
    HotkeyTooltip(LocalI18n.current.tr("Reorder"), dragUp, Hotkey(AWTKey.VK_DOWN))
  }

  internal val `lambda-3`: @Composable () -> Unit = { NewIndicator() }

  internal val `lambda-4`: @Composable () -> Unit = { Text(LocalI18n.current.tr("Opening…")) }
}

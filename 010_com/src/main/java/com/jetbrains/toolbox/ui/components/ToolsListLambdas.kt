package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.LocalI18n
import java.awt.event.KeyEvent
import org.jetbrains.crystal.HotkeyTooltip
import org.jetbrains.crystal.dragAndDrop.DragUp as dragUp
import org.jetbrains.crystal.input.Hotkey

/**
 * The tooltip pairs the translated "Reorder" label with the drag-up gesture and the down-arrow
 * key.
 */
internal val toolsListLambda1: @Composable () -> Unit = {
  val localizedStrings = LocalI18n.current
  HotkeyTooltip(localizedStrings.tr("Reorder"), dragUp, Hotkey(KeyEvent.VK_DOWN))
}

internal val toolsListLambda2: @Composable () -> Unit = {
  NewIndicator()
}

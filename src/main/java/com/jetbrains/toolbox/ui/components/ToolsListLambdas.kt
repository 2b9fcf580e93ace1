/*
 * Two composable lambdas for the tools list: a hotkey tooltip labelled with the localized
 * "Reorder", and a NewIndicator.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.input.InputKey
import org.jetbrains.crystal.hotkeys.HotkeyTooltip
import org.jetbrains.crystal.dragAndDrop.DragUp as dragUp

/**
 * The label is looked up through LocalI18n while the tooltip is composed, and is passed along with
 * dragUp and a Down-key Hotkey.
 */
internal val toolsListReorderTooltip: @Composable () -> Unit = {
  val localizedStrings = LocalI18n.current
  HotkeyTooltip(localizedStrings.tr("Reorder"), dragUp, Hotkey(InputKey.Down))
}

internal val toolsListNewIndicator: @Composable () -> Unit = {
  NewIndicator()
}

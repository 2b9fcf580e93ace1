/*
 * Supplies the tooltip for a tool's update item, choosing between a hotkey hint and a localized
 * button tooltip.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.ui.navigation.UpdateSelectedTool
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.UpdateItem
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.HotkeyTooltip
import org.jetbrains.crystal.Tooltip

/**
 * isFocusedDelegate is shared state read on each composition, so the chosen tooltip follows focus
 * changes.
 */
private class InstalledToolUpdateHint(
  private val updateItem: UpdateItem,
  private val i18n: I18n, private val isFocusedDelegate: MutableState<Boolean>
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // A focused, ready update shows its hotkey; otherwise the plain button tooltip
    if (isInstalledToolFocused(isFocusedDelegate) && updateItem.isReadyToApply) {
      // Labels the UpdateSelectedTool shortcut with the item's display name.
      HotkeyTooltip(updateItem.displayName, UpdateSelectedTool)
    } else {
      // Also shown when the tool is focused but its update is not yet ready.
      Tooltip(updateItem.buttonTooltip.localize(i18n))
    }
  }
}

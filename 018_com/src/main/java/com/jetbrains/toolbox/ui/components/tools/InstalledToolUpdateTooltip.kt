/*
 * Chooses which tooltip an installed tool's update item shows.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.navigation.UpdateSelectedTool
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

import name.kropp.kotlinx.gettext.I18n

import org.jetbrains.crystal.HotkeyTooltip
import org.jetbrains.crystal.Tooltip

private class InstalledToolUpdateTooltip(
    private val updateItem: InstalledToolViewState.UpdateItem,
    private val i18n: I18n,
    private val isFocused: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The hotkey tooltip, with the update's display name and the UpdateSelectedTool shortcut,
        // appears only while focused and when the update is ready to apply. In every other case
        // the localized buttonTooltip text is shown. Reading isFocused.value makes the choice
        // recompose when focus changes.
        if (isFocused.value && updateItem.isReadyToApply) {
            HotkeyTooltip(
                updateItem.displayName,
                arrayOf(UpdateSelectedTool)
            )
        } else {
            Tooltip(
                updateItem.buttonTooltip.localize(i18n)
            )
        }
    }
}

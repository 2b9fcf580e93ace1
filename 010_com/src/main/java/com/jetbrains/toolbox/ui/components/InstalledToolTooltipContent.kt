/*
 * Chooses which tooltip an installed tool's update button shows, reading the shared focus state on
 * each recomposition.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.ui.navigation.UpdateSelectedTool
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.HotkeyTooltip
import org.jetbrains.crystal.Tooltip

class InstalledToolTooltipContent(
    private val updateItem: InstalledToolViewState.UpdateItem,
    private val i18n: I18n,
    private val isFocused: MutableState<Boolean>
) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        // Only a focused button with an applicable update shows the update hotkey. An unfocused
        // button, or one whose update is not ready, gets the localized text tooltip instead.
        if (isFocused.value && updateItem.isReadyToApply()) {
            HotkeyTooltip(updateItem.displayName, UpdateSelectedTool)
        } else {
            Tooltip(text = updateItem.buttonTooltip.localize(i18n))
        }
    }
}

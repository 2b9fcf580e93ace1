/*
 * Wraps the status label in a hotkey box bound to the HideAvailableTools navigation hotkey, and
 * calls hideAvailableTools when that hotkey fires.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.settings.InternalSettings
import com.jetbrains.toolbox.ui.navigation.HideAvailableTools as hideAvailableToolsHotkey
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.hotkeys.BoxWithHotkey

@Composable
internal fun AvailableToolsToggle(
    i18n: I18n,
    hideAvailableTools: () -> Unit,
    finalAvailableToolsVisibility: State<Boolean>,
    toolsListViewModel: ToolsListViewModel,
    internalSettings: InternalSettings
) {
    BoxWithHotkey(
        hideAvailableToolsHotkey,
        if (finalAvailableToolsVisibility.value) i18n.tr("Hide available tools") else i18n.tr("Show available tools"),
        onHotKeyAction = hideAvailableTools
    ) {
        AvailableToolsStatusText(toolsListViewModel, internalSettings, i18n)
    }
}

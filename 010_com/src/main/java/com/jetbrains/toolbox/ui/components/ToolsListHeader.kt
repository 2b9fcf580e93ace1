/*
 * Builds the header for the available-tools column, with the filtered tool count, an inactive look
 * while visibility is false and an accent badge when unseen fresh tools exist. Its action is tied
 * to the HideAvailableTools hotkey. Because the visibility State is read during composition, the
 * caption and the inactive flag follow that state.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.ui.navigation.HideAvailableTools
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.BoxWithHotkey

internal class ToolsListHeader(
    private val filteredAvailableTools: List<AvailableToolViewState>,
    private val anyUnseenFreshTools: Boolean,
    private val finalAvailableToolsVisibility: State<Boolean>,
    private val i18n: I18n,
    private val onHideAvailableTools: () -> Unit
) {
    @Composable
    operator fun invoke() {
        ColumnHeader(
            count = filteredAvailableTools.size,
            inactive = !finalAvailableToolsVisibility.value,
            badgeAccentColor = anyUnseenFreshTools,
            actions = {
                BoxWithHotkey(
                    hotkey = HideAvailableTools,
                    caption = if (finalAvailableToolsVisibility.value) {
                        i18n.tr("Hide available tools")
                    } else {
                        i18n.tr("Show available tools")
                    },
                    action = onHideAvailableTools,
                    content = { ToolsListHotkeyContent(i18n) }
                )
            }
        )
    }
}

/*
 * Renders the installed tools as a column that can be reordered by dragging, placed inside a fixed
 * "Installed" header unless showHeader is false. The column reports each move as a pair of
 * positions, and toolsListViewModel.reorderTools applies it. The "Update all" link and its hotkey
 * both go through updateAll, which logs a usage event and then asks the view model to update. All
 * inputs are read-only constructor values, so a new instance is needed for new lists or a new
 * filter.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.ui.navigation.UpdateAll
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.dragAndDrop.ReorderableColumn
import org.jetbrains.crystal.hotkeys.BoxWithHotkey
import org.jetbrains.crystal.layout.CollapsibleColumn

/**
 * The installed-tools section: a header that never collapses, with "Update all" while no filter is typed and some idle tool
 * has an update ready, over the installed tools, reorderable when the list is unfiltered and holds more than one tool.
 */
internal class ToolsListInstalledContent(
    private val i18n: I18n,
    private val filter: String,
    private val installedTools: List<InstalledToolViewState>,
    private val statisticsManager: StatisticsManager,
    private val toolsListViewModel: ToolsListViewModel,
    private val allowReordering: Boolean,
    private val listIsFiltered: Boolean,
    private val shownInstalledTools: List<InstalledToolViewState>,
    private val scope: CoroutineScope,
    private val onToolLaunching: () -> Unit,
    private val onToolLaunched: () -> Unit,
    private val remoteEnvironmentId: DevEnvironmentId?,
    private val onToolInstalling: () -> Unit,
    private val currentlyOpening: Set<ChannelId>,
    private val uninstallToolChannelId: MutableState<ChannelId?>,
    private val continueUpdateChannelId: MutableState<ChannelId?>,
    private val showHeader: Boolean,
) {
    @Composable
    operator fun invoke() {
        // Reordering needs permission, an unfiltered list and at least two shown tools. For
        // example, a single shown tool gives false, since there is nothing to move.
        val isReorderingEnabled = allowReordering && !listIsFiltered && shownInstalledTools.size > 1
        // The column is kept in a lambda so the same content can be drawn either on its own or as
        // the header's body.
        val tools = @Composable {
            // The same isReorderingEnabled flag goes both to the column and to the rows below, so
            // the two never disagree about whether reordering is on.
            ReorderableColumn(onReorder = { from, to -> toolsListViewModel.reorderTools(from, to) }, enabled = isReorderingEnabled) {
                // The content factory gets every row input and is then applied to the column's
                // scope through (this).
                ToolsListInstalledColumnContent(
                    shownInstalledTools, toolsListViewModel, isReorderingEnabled, onToolLaunching, scope, statisticsManager,
                    onToolLaunched, remoteEnvironmentId, onToolInstalling, currentlyOpening, uninstallToolChannelId, continueUpdateChannelId
                )(this)
            }
        }
        // Without the header only the tools are shown.
        if (!showHeader) return tools()
        // zIndex(1f) draws this header above sibling elements that have a lower zIndex. enabled =
        // false and the empty click handler make sure the header cannot toggle.
        CollapsibleColumn(
            titleContent = { Text(i18n.trc("Installed tools list header title", "Installed")) },
            accessibleContent = i18n.tr("Installed tools list"),
            onHeaderClick = {},
            modifier = Modifier.zIndex(1f),
            enabled = false,
            customContent = {
                FastFadeInOut(filter.isEmpty() && installedTools.any { it.updateItem?.isReadyToApply == true && it.isIdle }) {
                    // The text is translated once and used both as the hotkey's label and as the
                    // link's text.
                    val buttonText = i18n.tr("Update all")
                    // The hotkey and the mouse click run the same update and differ only in the
                    // generator they log.
                    BoxWithHotkey(UpdateAll, buttonText, action = { updateAll(FusEnums.UIGenerator.HOTKEY) }) {
                        LinkButton(buttonText, onClick = { updateAll(FusEnums.UIGenerator.MOUSE) })
                    }
                }
            },
        ) {
            tools()
        }
    }

    /**
     * The usage event is logged before the update request is made.
     */
    private fun updateAll(generator: FusEnums.UIGenerator) {
        // Inside the builder, this.generator is needed because the parameter named generator
        // shadows the event's property.
        statisticsManager.logger.logVararg(Fus.Counters.UI.tools) {
            action = FusEnums.UIAction.UPDATE_ALL
            this.generator = generator
        }
        toolsListViewModel.updateAll()
    }
}

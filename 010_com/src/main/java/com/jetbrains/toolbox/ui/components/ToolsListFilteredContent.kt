/*
 * Shows the animated "Update all" link above the tools list, with its visibility derived from the
 * filter text and the installed tools state. The same operation can be reached in two ways. The
 * hotkey box runs ToolsListUpdateAllAction on the view model, while a mouse click logs a usage
 * event and calls updateAll directly.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.navigation.UpdateAll
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.BoxWithHotkey
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.animations.FastFadeInOut

class ToolsListFilteredContent(
    private val filter: String,
    private val installedTools: State<List<InstalledToolViewState>>,
    private val i18n: I18n,
    private val toolsListViewModel: ToolsListViewModel,
    private val statisticsManager: StatisticsManager,
) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        val isEmpty = filter.isEmpty()

        // Show "Update all" only without a filter and when some idle tool has an update ready
        val enabled = isEmpty && installedTools.value.any {
            // A tool without an update item yields null, and the == true check treats that as not
            // ready. For example, a list whose only ready update belongs to a non-idle tool keeps
            // the link hidden.
            it.updateItem?.isReadyToApply() == true && it.isIdle()
        }

        FastFadeInOut(enabled) {
            val buttonText = i18n.tr("Update all")
            BoxWithHotkey(
                UpdateAll,
                text = buttonText,
                action = ToolsListUpdateAllAction(toolsListViewModel)
            ) {
                // Logging happens in this click handler before updateAll() runs. The hotkey route
                // goes through the action object passed above instead.
                LinkButton(title = buttonText, onClick = {
                    statisticsManager.logger.logVararg(Fus.Counters.UI.tools) {
                        action = FusEnums.UIAction.UPDATE_ALL
                        generator = FusEnums.UIGenerator.MOUSE
                    }
                    toolsListViewModel.updateAll()
                })
            }
        }
    }
}

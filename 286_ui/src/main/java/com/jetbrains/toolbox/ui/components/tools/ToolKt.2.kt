/*
 * Renders parts of an available tool's entry: a description column, a hover-driven action row and
 * a fixed-size hoverable action icon. In the column, each of the two install callbacks first logs
 * a usage-statistics event and only then calls install, differing only in the logged action and
 * the unmanaged flag. The hover state is read in the action row so that only that row recomposes
 * on hover changes.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import org.jetbrains.crystal.HoverableIcon

/**
 * Used as both the normal and the hover size, so the icon keeps its size when hovered.
 */
private val AvailableToolActionSize = 2.5.unit

@Composable
private fun ColumnScope.AvailableToolColumnContent(
  availableTool: AvailableToolViewState,
  isRemote: Boolean,
  contextMenuExpandedState: MutableState<Boolean>,
  statistics: StatisticsManager,
  windowId: String?,
  install: (AvailableToolInstallation) -> Unit,
) {
  // Adds top spacing only when there is a description, so an empty one leaves no gap.
  val descriptionModifier = if (availableTool.description.isEmpty()) Modifier else Modifier.padding(top = 0.75.unit)
  AvailableToolDescription(
    availableTool,
    isRemote,
    contextMenuExpandedState,
    descriptionModifier,
    onInstallRequest = {
      statistics.logger.logVararg(Fus.Counters.UI.availableTools) {
        // The event is logged before install runs. This path passes false positionally, meaning a
        // managed install.
        action = FusEnums.UIAction.INSTALL
        generator = FusEnums.UIGenerator.MOUSE
        tool = availableTool.toolId
        source = FusEnums.UISource.TOOL_TAB
        build = availableTool.latestBuildNumber
        // The qualifier is needed because the logging receiver has its own windowId, which would
        // otherwise shadow the nullable parameter.
        this.windowId = windowId
      }
      install(AvailableToolInstallation(false))
    },
    onInstallUnmanagedRequest = {
      statistics.logger.logVararg(Fus.Counters.UI.availableTools) {
        // Same fields as the managed path, but install gets forceInstallUnmanaged = true.
        action = FusEnums.UIAction.INSTALL_AN_UNMANAGED_INSTANCE
        generator = FusEnums.UIGenerator.MOUSE
        tool = availableTool.toolId
        source = FusEnums.UISource.TOOL_TAB
        build = availableTool.latestBuildNumber
        this.windowId = windowId
      }
      install(AvailableToolInstallation(forceInstallUnmanaged = true))
    },
  )
}

@Composable
private fun RowScope.AvailableToolActionContent(isHovered: State<Boolean>) {
  // Reading the value during composition subscribes this row to hover changes.
  val availableToolIsHovered = isHovered.value
  ToolAction(availableToolIsHovered)
}

@Composable
private fun ToolActionIcon(imageKey: ImageKey, iconModifier: Modifier) {
  HoverableIcon(
    imageKey,
    iconModifier,
    iconSize = AvailableToolActionSize,
    hoverIconSize = AvailableToolActionSize,
  )
}

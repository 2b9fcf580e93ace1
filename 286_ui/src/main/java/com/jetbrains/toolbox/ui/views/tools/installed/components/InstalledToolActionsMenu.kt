/*
 * Shows a "more" icon menu of actions for the installed tool on one channel. It finds the tool
 * info for the channel, then the installed tool for that info. It adds the installed tool to the
 * current action context and builds menu items from the tool detail actions. It draws nothing when
 * either lookup fails or no actions result.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.platform.tools.actions.ToolDataKeys
import com.jetbrains.toolbox.platform.tools.actions.ToolMenu
import com.jetbrains.toolbox.platform.tools.entities.InstalledToolEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolInstallationId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.ui.LocalActionContext
import com.jetbrains.toolbox.ui.LocalAppCoroutineScope
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.actions.actionMenuItems
import com.jetbrains.toolbox.ui.components.MoreIcon
import com.jetbrains.toolbox.ui.components.layout.ItemMenu

/**
 * Installed tool action menu.
 */
@Composable
fun InstalledToolActionsMenu(channelId: ChannelId, modifier: Modifier = Modifier) {
  // A null from either lookup ends composition early, so nothing is drawn for this channel.
  val toolInfo = ToolInfoEntity.findByChannel(ToolInstallationId(channelId)) ?: return
  val installedTool = InstalledToolEntity.findByToolInfo(toolInfo) ?: return

  val i18n = LocalI18n.current
  // The installed tool is stored under its data key so that the actions built next can read it
  // from the context.
  val context = LocalActionContext.current.with(ToolDataKeys.installedTool, installedTool)
  val actions = ToolMenu.detailsItems().actionMenuItems(context, LocalAppCoroutineScope.current)

  // With no actions, neither the icon nor an empty menu appears.
  if (actions.isEmpty()) return

  // The open state starts closed and is remembered across recompositions, then passed to ItemMenu
  // as mutable state.
  val expanded = remember { mutableStateOf(false) }
  ItemMenu(
    title = i18n.tr("Tool actions"),
    items = actions,
    modifier = modifier.testTag("InstalledToolActions.Menu"),
    expanded = expanded
  ) { tooltip, iconTint ->
    MoreIcon(tooltip, i18n.tr("{{toolName}} actions", "toolName" to installedTool.toolInfo.name), iconTint)
  }
}

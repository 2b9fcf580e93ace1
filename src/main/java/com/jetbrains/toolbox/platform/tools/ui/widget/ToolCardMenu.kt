/*
 * Renders the action menu on an installed tool's card: it binds the shared ToolMenu actions to
 * this card's entity and passes the resulting items to ItemMenu. Opening and closing the popup
 * each log a statistics event. The caller owns the expanded flag through contextExpandedState.
 */
package com.jetbrains.toolbox.platform.tools.ui.widget

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.platform.tools.actions.ToolDataKeys
import com.jetbrains.toolbox.platform.tools.actions.ToolMenu
import com.jetbrains.toolbox.platform.tools.entities.InstalledToolEntity
import com.jetbrains.toolbox.ui.LocalActionContext
import com.jetbrains.toolbox.ui.LocalAppCoroutineScope
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.actions.actionMenuItems
import com.jetbrains.toolbox.ui.components.MoreIcon
import com.jetbrains.toolbox.ui.components.layout.ItemMenu

@Composable
internal fun ToolCardMenu(
    entity: InstalledToolEntity,
    contextExpandedState: MutableState<Boolean>,
) {
    val i18n = LocalI18n.current
    val fusLogger = LocalStatisticsManager.current

    // Adds this card's entity under installedTool so the shared ToolMenu actions act on this tool.
    val actionContext = LocalActionContext.current.with(ToolDataKeys.installedTool, entity)
    val actionCollection = ToolMenu.items()

    // Nothing here is remembered, so the items are rebuilt on every recomposition from the
    // collection, this card's context and the app-level coroutine scope.
    val items = actionMenuItems(actionCollection, actionContext, LocalAppCoroutineScope.current)

    ItemMenu(
        tooltip = i18n.tr("Tool actions"),
        items = items,
        onOpen = {
            fusLogger.logger.logVararg(Fus.Counters.UI.installedToolsPopup) {
                // Open and close log to the same counter; only the action value tells the two
                // events apart.
                action = FusEnums.UIAction.OPEN
                generator = FusEnums.UIGenerator.MOUSE
            }
        },
        onClose = {
            fusLogger.logger.logVararg(Fus.Counters.UI.installedToolsPopup) {
                action = FusEnums.UIAction.CLOSE
                generator = FusEnums.UIGenerator.MOUSE
            }
        },
        contextExpandedState = contextExpandedState,
        anchorContent = { tooltip, iconTint -> MoreIcon(tooltip, i18n.tr("{{toolName}} menu", "toolName" to entity.toolInfo.name), iconTint) },
    )
}

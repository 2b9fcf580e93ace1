/*
 * Chooses one card from the tool's current database state, testing a pending install request, then
 * a pending update request, then an installed tool. The first match renders and returns, so a tool
 * with both an install and an update request shows only the install card. Cancel and restart
 * actions are built with changeDatabase, and each writes a request entity rather than changing the
 * tool directly.
 */
package com.jetbrains.toolbox.platform.tools.ui.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.rhizomedb.exists
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity
import com.jetbrains.toolbox.platform.tools.entities.installedTool
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.ToolCancelRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.toolInstallRequest
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolRestartRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.toolUpdateRequest
import com.jetbrains.toolbox.rhizome.ui.changeDatabase

/**
 * Entry point for rendering a single tool row.
 *
 * Dispatches to the appropriate UI based on the tool's current state:
 * - Install request in progress → [ToolInstallRequestCard]
 * - Update request in progress → [ToolUpdateRequestCard]
 * - Installed → [ToolCard]
 *
 * If the entity no longer exists (deleted), renders nothing.
 */
@Composable
fun ToolRow(toolInfo: ToolInfoEntity, modifier: Modifier = Modifier) {
    // Checked first so the lookups below never run on a deleted entity.
    if (!toolInfo.exists()) return

    val installRequest = toolInfo.toolInstallRequest()
    if (installRequest != null) {
        // Cancels through the request's own toolInfo; the card drops this action when progress is
        // not cancellable.
        val onCancel = changeDatabase { ToolCancelRequestEntity.request(installRequest.toolInfo) }
        ToolInstallRequestCard(installRequest, modifier = modifier, onCancel = onCancel)
        return
    }

    val updateRequest = toolInfo.toolUpdateRequest()
    if (updateRequest != null) {
        val installedTool = toolInfo.installedTool()
        // Restart needs an installed tool, so without one the update card gets no restart action.
        val onRestart = if (installedTool != null) {
            // Passes any restart request already found for this installed tool to
            // issueRestartRequest.
            changeDatabase { issueRestartRequest(installedTool, ToolRestartRequestEntity.findByInstalledTool(installedTool)) }
        } else null
        val onCancel = changeDatabase { ToolCancelRequestEntity.request(updateRequest.toolInfo) }
        ToolUpdateRequestCard(
            updateRequest,
            installedTool = installedTool,
            modifier = modifier,
            onCancel = onCancel,
            onRestart = onRestart,
        )
        return
    }

    // A tool with no pending request and no installed tool renders nothing.
    val installedTool = toolInfo.installedTool()
    if (installedTool != null) {
        ToolCard(installedTool, modifier = modifier)
    }
}

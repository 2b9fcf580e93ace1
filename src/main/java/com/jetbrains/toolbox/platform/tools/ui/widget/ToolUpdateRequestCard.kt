/*
 * Renders one tool-update request as a card inside ToolCardScaffold. The request's update status
 * picks the badge, decides whether a Restart button appears, whether cancelling is offered and
 * whether a progress bar is drawn. A context menu is attached only when the matching installed
 * tool is known. The menu's open state is held locally.
 */
package com.jetbrains.toolbox.platform.tools.ui.widget

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.tools.entities.InstalledToolEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolUpdateRequestEntity
import com.jetbrains.toolbox.ui.LocalI18n

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.layout.Badge

@Composable
fun ToolUpdateRequestCard(
    entity: ToolUpdateRequestEntity,
    installedTool: InstalledToolEntity?,
    modifier: Modifier = Modifier,
    onCancel: (() -> Unit)? = null,
    onRestart: (() -> Unit)? = null,
) {
    val toolInfo = entity.toolInfo
    val progress = entity.progress
    val statusText = progress.title
    val isCancelable = progress.isCancellable
    val updateStatus = entity.updateStatus
    // Remembered across recompositions of this card and starts closed, so an open menu stays open
    // while progress updates redraw the card.
    val contextMenuExpandedState = remember { mutableStateOf(false) }
    val i18n = LocalI18n.current

    // Only PENDING_RESTART gets the Warning badge; every other status, IN_PROGRESS included, shows
    // the Progress badge.
    val badge = when (updateStatus) {
        ToolUpdateRequestEntity.UpdateStatus.PENDING_RESTART -> Badge.Warning
        else -> Badge.Progress
    }

    ToolCardScaffold(
        toolInfo = toolInfo,
        badge = badge,
        modifier = modifier,
        trailing = {
            if (updateStatus == ToolUpdateRequestEntity.UpdateStatus.PENDING_RESTART && onRestart != null) {
                Button(
                    text = i18n.tr("Restart"),
                    onClick = onRestart,
                    modifier = Modifier.testTag("ToolUpdateRequestCard.RestartButton"),
                )
            }
        },
        menu = installedTool?.let { tool ->
            {
                // This lambda exists only when installedTool is non-null; otherwise the menu
                // argument itself is null.
                ToolCardMenu(
                    entity = tool,
                    contextExpandedState = contextMenuExpandedState,
                )
            }
        },
        body = {
            val statusLabel = statusText.localize(i18n)
            ToolCardStatusRow(
                text = statusLabel,
                onCancel = if (isCancelable
                    && updateStatus == ToolUpdateRequestEntity.UpdateStatus.IN_PROGRESS
                ) onCancel else null,
                cancelTestTag = "ToolUpdateRequestCard.CancelButton",
            )

            if (updateStatus == ToolUpdateRequestEntity.UpdateStatus.IN_PROGRESS) {
                // Drawn only while IN_PROGRESS. Cancel is offered above only when the progress
                // reports it is cancellable and the status is IN_PROGRESS; otherwise the row
                // receives a null onCancel.
                ToolCardProgressBar(progress.value)
            }
        },
    )
}

/*
 * Shows two Compose confirmation dialogs for deleting leftover IDE directories: one for a single
 * tool and one for all tools. Both build on Dialog with Delete and Cancel buttons. Confirming logs
 * the paths, passes the UI generator converted from the click argument to onConfirm, then calls
 * onClose. Cancelling logs and only calls onClose, so the caller does the deletion in onConfirm
 * and hides the dialog in onClose.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.toFusUIGenerator
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewState
import org.tinylog.kotlin.Logger

/**
 * The message chooses singular or plural wording from this tool's path count (one path gives
 * "directory", three give "directories"), then inserts the tool's full name.
 */
@Composable
internal fun ConfirmDeleteDialog(
    toolWithInfo: LeftoverIDEDirectoriesViewState.ToolWithInfo,
    onConfirm: (FusEnums.UIGenerator) -> Unit,
    onClose: () -> Unit
) {
    val i18n = LocalI18n.current
    val tool = toolWithInfo.tool

    Dialog(
        primaryButtonText = i18n.tr("Delete"),
        secondaryButtonText = i18n.tr("Cancel"),
        onPrimaryButtonClick = {
            Logger.info("Deleting leftover IDE directories ${toolWithInfo.paths.joinToString(", ")}")
            onConfirm(it.toFusUIGenerator())
            onClose()
        },
        onSecondaryButtonClick = {
            Logger.debug("Canceled deletion of leftover IDE directories for ${tool.fullName}")
            onClose()
        },
        message = {
            Text(
                i18n.tr(
                    i18n.trn(
                        """Are you sure you want to delete {{tool}} leftover directory?""",
                        """Are you sure you want to delete {{tool}} leftover directories?""",
                        toolWithInfo.paths.size.toLong()
                    ),
                    "tool" to tool.fullName
                )
            )
        },
    )
}

/**
 * The confirm log flattens every path of every tool into one comma-separated list, while the
 * message stays the same whatever the tool or path count.
 */
@Composable
internal fun ConfirmDeleteAllDialog(
    tools: List<LeftoverIDEDirectoriesViewState.ToolWithInfo>,
    onConfirm: (FusEnums.UIGenerator) -> Unit,
    onClose: () -> Unit
) {
    val i18n = LocalI18n.current

    Dialog(
        primaryButtonText = i18n.tr("Delete"),
        secondaryButtonText = i18n.tr("Cancel"),
        onPrimaryButtonClick = {
            Logger.info("Deleting leftover IDE directories ${tools.asSequence().flatMap { it.paths }.joinToString(", ")}")
            onConfirm(it.toFusUIGenerator())
            onClose()
        },
        onSecondaryButtonClick = {
            Logger.debug("Canceled deletion of all leftover IDE directories")
            onClose()
        },
        message = { Text(i18n.tr("""Are you sure you want to delete all leftover directories?""")) },
    )
}

/*
 * Shows confirmation dialogs before deleting leftover IDE directories, either for one tool or for
 * all listed tools. Both build on the shared Dialog component. Confirming logs the affected paths,
 * converts the Dialog's generator with toFusUIGenerator and passes it to onConfirm, then calls
 * onClose. Cancelling logs at debug level and calls only onClose. Neither dialog deletes anything
 * itself; the deletion is left to the caller's onConfirm.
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

@Composable
internal fun ConfirmDeleteDialog(
    toolWithInfo: LeftoverIDEDirectoriesViewState.ToolWithInfo,
    onConfirm: (FusEnums.UIGenerator) -> Unit,
    onClose: () -> Unit,
) {
    val i18n = LocalI18n.current
    // The tool's full name appears both in the cancel log line and in the dialog message.
    val leftoverTool = toolWithInfo.tool

    // The paths are logged before onConfirm runs, so the log keeps the list even if the callback
    // fails. The message picks its singular or plural template from the path count: one path reads
    // "directory" and three read "directories". The tool's full name then fills the {{tool}}
    // placeholder.
    Dialog(
        confirmText = i18n.tr("Delete"),
        confirmAction = { generator ->
            Logger.info("Deleting leftover IDE directories ${toolWithInfo.paths.joinToString(", ")}")

            onConfirm(generator.toFusUIGenerator())
            onClose()
        },
        cancelText = i18n.tr("Cancel"),
        cancelAction = {
            Logger.debug("Canceled deletion of leftover IDE directories for ${leftoverTool.fullName}")
            onClose()
        },
        text = {
            Text(
                i18n.tr(
                    i18n.trn(
                        "Are you sure you want to delete {{tool}} leftover directory?",
                        "Are you sure you want to delete {{tool}} leftover directories?",
                        toolWithInfo.paths.size.toLong(),
                    ),
                    "tool" to leftoverTool.fullName
                )
            )
        },
    )
}

/**
 * Unlike the single-tool dialog, this message names no tool and has no plural form, so an empty
 * tools list shows the same text.
 */
@Composable
internal fun ConfirmDeleteAllDialog(
    tools: List<LeftoverIDEDirectoriesViewState.ToolWithInfo>,
    onConfirm: (FusEnums.UIGenerator) -> Unit,
    onClose: () -> Unit,
) {
    val i18n = LocalI18n.current

    // The log line flattens every tool's paths into one comma-separated list. With no tools, it
    // ends right after the prefix.
    Dialog(
        confirmText = i18n.tr("Delete"),
        confirmAction = { generator ->
            Logger.info(
                "Deleting leftover IDE directories ${
                    tools.asSequence().flatMap { it.paths }.joinToString(", ")
                }"
            )

            onConfirm(generator.toFusUIGenerator())
            onClose()
        },
        cancelText = i18n.tr("Cancel"),
        cancelAction = {
            Logger.debug("Canceled deletion of all leftover IDE directories")
            onClose()
        },
        text = {
            Text(i18n.tr("Are you sure you want to delete all leftover directories?"))
        },
    )
}

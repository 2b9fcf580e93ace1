/*
 * Lists cached frontends of remote tools and lets the user delete one of them or all of them, with
 * a confirmation dialog before each deletion. It gets the view model from the app view manager and
 * collects its state. It then shows either an empty-state placeholder or a section of tool entries
 * whose footer holds the delete-all button. Two pieces of local state drive the dialogs: the tool
 * waiting to be deleted (null when none) and a flag for deleting all. Confirming passes a
 * usage-event generator, converted from the dialog event, to the view model and clears that state
 * to close the dialog; the list is redrawn from the collected state, not changed locally.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalToolboxAppViewManager
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.humanizedRelativeTime
import com.jetbrains.toolbox.ui.toFusUIGenerator
import com.jetbrains.toolbox.viewmodel.tools.FrontendToolCleanupViewState

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Dialog
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.tinylog.kotlin.Logger

object `ComposableSingletons$FrontendToolsCleanupViewKt` {
    /**
     * The view model is fetched inside remember, so recompositions keep the same instance instead
     * of asking the view manager again.
     */
    internal val `lambda$1385595260`: @Composable ViewScope.() -> Unit = {
        val i18n = LocalI18n.current
        val viewManager = LocalToolboxAppViewManager.current
        val frontendToolsCleanupViewModel = remember { viewManager.frontendToolsCleanup() }
        val toolsModelState by frontendToolsCleanupViewModel.state.collectAsState()
        val frontendTools = toolsModelState.tools

        val (confirmDeletionFrontendTool, setConfirmDeletionFrontendTool) = remember {
            // Null means no single-tool dialog is open; setting a tool here opens the confirmation
            // dialog for that tool.
            mutableStateOf<FrontendToolCleanupViewState.FrontendTool?>(null)
        }
        var confirmDeletionAllFrontendTool by remember {
            mutableStateOf(false)
        }
        var footerAnimationResult by remember {
            // Starts true when tools exist, so the placeholder cannot appear before the footer
            // reports its animation result; with an empty list at first composition it starts
            // false and the placeholder shows at once.
            mutableStateOf(frontendTools.isNotEmpty())
        }

        // The empty state is shown only after the footer has finished animating away
        val noFrontendTools = remember(frontendTools.isEmpty(), footerAnimationResult) {
            // Keyed on both inputs so it is recomputed when either changes. For example, right
            // after the last tool is deleted the list is empty but the flag is still true, so the
            // section stays until the footer callback sets the flag to false.
            mutableStateOf(frontendTools.isEmpty() && !footerAnimationResult)
        }

        if (noFrontendTools.value) {
            NoContent(
                i18n.tr("No cached frontends of remote tools found"),
                modifier = Modifier.fillMaxSize()
            )

        } else {
            if (confirmDeletionFrontendTool != null) {
                // Binds the non-null tool to a name that the remembered lambdas below use as their
                // key and capture.
                val frontendToolToDelete = confirmDeletionFrontendTool
                val (deleteString, cancelString) = i18n.tr("Delete") to i18n.tr("Cancel")
                // Keyed on the tool so that confirming deletes the tool named in the current
                // dialog, not one captured when an earlier dialog was open.
                val onConfirm = remember(frontendToolToDelete, frontendToolsCleanupViewModel) {
                    { generator: EventGenerator ->
                        Logger.info("Deleting frontend of " + frontendToolToDelete.nameWithVersion)
                        frontendToolsCleanupViewModel.deleteFrontendTool(
                            frontendToolToDelete,
                            generator.toFusUIGenerator()
                        )
                        // Clearing the pending tool removes the dialog on the next recomposition.
                        setConfirmDeletionFrontendTool(null)
                    }
                }
                // Keyed on the tool only so the log message names the tool in the current dialog.
                val onCancel = remember(frontendToolToDelete) {
                    { event: EventGenerator ->
                        Logger.debug("Canceled deletion of frontend of " + frontendToolToDelete.nameWithVersion)
                        setConfirmDeletionFrontendTool(null)
                    }
                }
                Dialog(
                    deleteString,
                    onConfirm,
                    cancelText = cancelString,
                    onCancel = onCancel
                ) {
                    Text(
                        i18n.tr(
                            "Are you sure you want to delete frontend of {{nameAndVersion}}?",
                            "nameAndVersion" to frontendToolToDelete.nameWithVersion
                        )
                    )
                }
            }

            // The delete-all dialog is independent of the single-tool dialog, so both blocks can
            // emit a dialog in the same pass if both states are set.
            if (confirmDeletionAllFrontendTool) {
                val (deleteString, cancelString) = i18n.tr("Delete") to i18n.tr("Cancel")
                // Keyed on the list so the logged names match the tools now shown; the names are
                // used only for logging, since deleteAllFrontendTools receives no list.
                val onConfirm = remember(frontendTools, frontendToolsCleanupViewModel) {
                    { generator: EventGenerator ->
                        val frontendToolsNames =
                            frontendTools.asSequence().map { tool -> tool.nameWithVersion }
                                .joinToString(separator = ", ", prefix = "", postfix = "")
                        Logger.info("Deleting following frontends of remote tools $frontendToolsNames")
                        frontendToolsCleanupViewModel.deleteAllFrontendTools(generator.toFusUIGenerator())
                        // Resetting the flag closes the dialog once the delete-all request has
                        // been issued.
                        confirmDeletionAllFrontendTool = false
                    }
                }
                // Needs no keys: it only writes the remembered flag, whose state holder is the
                // same on every recomposition.
                val onCancel = remember {
                    { event: EventGenerator ->
                        Logger.debug("Canceled deletion of all frontends")
                        confirmDeletionAllFrontendTool = false
                    }
                }
                Dialog(
                    deleteString,
                    onConfirm,
                    cancelText = cancelString,
                    onCancel = onCancel
                ) {
                    Text(i18n.tr("Are you sure you want to delete all frontends for remote tools?"))
                }
            }

            // A null footer for an empty list drops the delete-all button; the animation callback
            // stores the footer result that gates the placeholder above.
            section.fill(
                renderFooter = if (frontendTools.isEmpty()) {
                    null

                } else {
                    {
                        // Remembered without keys because it only sets the flag that opens the
                        // delete-all dialog.
                        val onDeleteAll = remember {
                            {
                                Logger.debug("Asking to confirm the deletion of all cached frontends")
                                confirmDeletionAllFrontendTool = true
                            }
                        }
                        Button(
                            i18n.tr("Delete all cached frontends of remote tools…"),
                            secondary = true,
                            onClick = onDeleteAll
                        )
                    }
                }, onFooterShownAnimationFinished = remember {
                    { value: Boolean ->
                        footerAnimationResult = value
                    }
                }
            ) {
                SpacedColumn(
                    2.unit,
                    Modifier.fillMaxWidth()
                ) {
                    // One entry per tool, in the order of the collected list: a title row with its
                    // own delete button, then a secondary row with the size and last use.
                    for (frontendTool in frontendTools) {
                        SpacedColumn(1.unit) {
                            SpacedRow(
                                1.unit,
                                Modifier.fillMaxWidth()
                            ) {
                                // Weight 1 lets the title take the remaining width, which pushes
                                // the delete button to the end of the row; both are aligned on
                                // their text baseline.
                                Row(
                                    Modifier
                                        .weight(1F)
                                        .alignByBaseline()
                                ) {
                                    Column {
                                        Text(
                                            i18n.tr(
                                                "Frontend of {{toolName}}",
                                                "toolName" to frontendTool.nameWithVersion
                                            ),
                                            style = MaterialTheme.typography.body1.copy(fontWeight = FontWeight.Bold)
                                        )
                                    }
                                }
                                alignedByBaseline {
                                    // Keyed on the tool so each row's button opens the dialog for
                                    // its own tool even when the list changes.
                                    val onDelete = remember(frontendTool) {
                                        {
                                            Logger.debug("Asking to confirm the deletion of cached frontend of " + frontendTool.nameWithVersion)
                                            // Only opens the confirmation dialog; the deletion
                                            // itself happens in the dialog's onConfirm above.
                                            setConfirmDeletionFrontendTool(frontendTool)
                                        }
                                    }
                                    Button(
                                        i18n.tr("Delete…"),
                                        secondary = true,
                                        onClick = onDelete
                                    )
                                }
                            }
                            // Makes body2 the default text style for the size line beneath the
                            // bold title.
                            CompositionLocalProvider(
                                LocalTextStyle provides MaterialTheme.typography.body2
                            ) {
                                SpacedRow(1.unit) {
                                    val totalSize = frontendTool.totalSize.toString(1)
                                    val lastUsedAt = frontendTool.lastUsedAt
                                    // With no last-use time only the size is shown; otherwise the
                                    // size and a humanized relative time are combined into one
                                    // translated string.
                                    if (lastUsedAt == null) {
                                        SecondaryText(totalSize)

                                    } else {
                                        val lastUsageDate = i18n.tr(
                                            "{{totalSize}}  Last used: {{date}}",
                                            "totalSize" to totalSize,
                                            "date" to lastUsedAt.humanizedRelativeTime()
                                        )
                                        SecondaryText(lastUsageDate)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

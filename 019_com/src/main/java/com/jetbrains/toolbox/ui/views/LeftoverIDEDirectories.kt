/*
 * Shows the leftover IDE directories screen, where the user can delete a tool's directories or all
 * of them, each behind a confirmation dialog. It collects the view model's state and shows a
 * loading view until a state exists. Remembered local state tracks which tool is awaiting
 * confirmation, whether delete-all is pending, and whether the footer is visible. Each dialog's
 * confirm action calls the model's clean method and then clears that state, which closes the
 * dialog. The "no directories" placeholder appears only after the footer has reported itself
 * hidden.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.toFusUIGenerator
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.ui.components.layout.views.IslandView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewState
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.layout.DEFAULT_BLINKER_SIZE
import org.jetbrains.crystal.layout.ScrollableColumn
import org.tinylog.kotlin.Logger

@Composable
fun LeftoverIDEDirectories(model: LeftoverIDEDirectoriesViewModel) {
    val i18n = LocalI18n.current
    val stateResource by model.state.collectAsState()
    // While the model's state is null, the loading view is shown and the function returns early,
    // so nothing below is composed until a state arrives.
    val state = stateResource ?: run {
        LoadingContentsView("Leftover Directories".trl())
        return
    }
    val leftoverTools = state.tools
    val fileManagerName = state.fileManagerName

    // the tool we will attempt to delete leftover directories for
    val confirmDeletedLeftoverTools = remember { mutableStateOf<LeftoverIDEDirectoriesViewState.ToolWithInfo?>(null) }

    // true when we have asked to delete leftover directories for all tools
    val confirmDeletingAll = remember { mutableStateOf(false) }

    // whether the footer is shown, updated from the footer visibility callback
    val footerAnimationResult = remember { mutableStateOf(leftoverTools.isNotEmpty()) }

    // This is re-keyed on list emptiness and footer visibility. Example: after the last tool is
    // cleaned, the list is empty but the footer is still visible, so this is false and the list
    // stays. Once the visibility callback reports false, this becomes true and the placeholder
    // replaces the content.
    val noDirectories = remember(leftoverTools.isEmpty(), footerAnimationResult.value) {
        mutableStateOf(leftoverTools.isEmpty() && !footerAnimationResult.value)
    }

    IslandView(
        title = ViewTitle("Leftover Directories".trl()),
        content = {
            if (noDirectories.value) {
                NoContent(stringResource = i18n.tr("No directories found"))
                // This returns only from the content lambda, so neither the dialogs nor the list
                // are composed while the placeholder is shown.
                return@IslandView
            }

            val confirmDeletedLeftoverTool = confirmDeletedLeftoverTools.value
            if (confirmDeletedLeftoverTool != null) {
                val toolToDeleteLeftoverFor = confirmDeletedLeftoverTool.tool
                // The per-tool dialog is shown while a tool is selected. The selection is set from
                // the list rows, which receive the same state holder through scrollableContent.
                Dialog(
                    title = i18n.tr("Delete"),
                    onPrimaryClick = remember(confirmDeletedLeftoverTool, model, toolToDeleteLeftoverFor) {
                        { fusEventGenerator: EventGenerator ->
                            Logger.info("Deleting leftover IDE directories " + confirmDeletedLeftoverTool.paths.joinToString(
                                ", "
                            ))
                            // The model receives only the tool. The paths joined above are used
                            // only for the log line.
                            model.cleanLeftoverDirectories(toolToDeleteLeftoverFor, fusEventGenerator.toFusUIGenerator())
                            // Clearing the selection after the clean call removes this dialog on
                            // the next recomposition.
                            confirmDeletedLeftoverTools.value = null
                        }
                    },
                    secondaryActionTitle = i18n.tr("Cancel"),
                    onSecondaryClick = remember(toolToDeleteLeftoverFor) {
                        { _: EventGenerator ->
                            Logger.debug("Canceled deletion of leftover IDE directories for " + toolToDeleteLeftoverFor.fullName)
                            // Cancel clears the selection without calling the model, so nothing is
                            // deleted.
                            confirmDeletedLeftoverTools.value = null
                        }
                    },
                    block = { confirmDeleteDialogContent(i18n, confirmDeletedLeftoverTool, toolToDeleteLeftoverFor) }
                )
            }

            if (confirmDeletingAll.value) {
                // This dialog depends only on the delete-all flag, independent of the per-tool
                // selection. Its confirm lambda is re-remembered when the tool list or model
                // changes, so the log line lists the current paths.
                Dialog(
                    title = i18n.tr("Delete"),
                    onPrimaryClick = remember(leftoverTools, model) {
                        { fusEventGenerator: EventGenerator ->
                            Logger.info(
                                "Deleting leftover IDE directories " + leftoverTools.asSequence()
                                    .flatMap { it.paths }
                                    .joinToString(", ")
                            )
                            // Unlike the per-tool path, no tool is passed here. Choosing which
                            // directories to clean is left to the model.
                            model.cleanAllLeftoverDirectories(fusEventGenerator.toFusUIGenerator())
                            confirmDeletingAll.value = false
                        }
                    },
                    secondaryActionTitle = i18n.tr("Cancel"),
                    onSecondaryClick = remember {
                        { _: EventGenerator ->
                            Logger.debug("Canceled deletion of all leftover IDE directories")
                            // Resetting the flag closes the delete-all dialog without calling the
                            // model.
                            confirmDeletingAll.value = false
                        }
                    },
                    block = { confirmDeleteAllDialogContent(i18n) }
                )
            }

            ScrollableColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    horizontal = APP_HORIZONTAL_PADDING,
                    vertical = DEFAULT_BLINKER_SIZE
                )
            ) {
                // The selection holder is passed in so a row can open the per-tool confirmation
                // dialog by assigning its tool to it.
                scrollableContent(
                    leftoverTools,
                    i18n,
                    confirmDeletedLeftoverTools,
                    fileManagerName,
                    model
                )
            }
        },
        footer = {
            Button(
                i18n.tr("Delete all directories…"),
                primary = true,
                onClick = remember {
                    {
                        Logger.debug("Asking to confirm the deletion of all leftover IDE directories")
                        // Setting the flag opens the delete-all confirmation dialog inside the
                        // content. It does not delete anything by itself.
                        confirmDeletingAll.value = true
                    }
                }
            )
        },
        footerVisible = leftoverTools.isNotEmpty(),
        onFooterContentVisibilityChanged = remember {
            { visible: Boolean ->
                footerAnimationResult.value = visible
            }
        }
    )
}

/*
 * Shows leftover IDE directories grouped by tool and lets the user delete one tool's directories
 * or all of them, with a confirmation dialog for each choice. The view model's state flow is
 * collected as Compose state and supplies the tool list and the file manager name. Remembered
 * local state records which confirmation is open. Confirming calls the model's clean method and
 * then clears that state. The empty message waits for the footer transition, so it appears only
 * after the delete-all button's footer has settled hidden.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.toFusUIGenerator
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.components.layout.views.IslandView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewState

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.layout.DEFAULT_BLINKER_SIZE
import org.jetbrains.crystal.layout.ScrollableColumn
import org.tinylog.kotlin.Logger

@Composable
fun LeftoverIDEDirectories(model: LeftoverIDEDirectoriesViewModel) {
    val i18n = LocalI18n.current
    // The initial value is null, so until the flow emits, tools is empty and fileManagerName is
    // null.
    val state by model.state.collectAsState(null)

    val tools = state?.tools ?: emptyList()
    val fileManagerName = state?.fileManagerName

    /**
     * The tool whose deletion the user is asked to confirm, if any
     */
    var confirmDeleteState by remember { mutableStateOf<LeftoverIDEDirectoriesViewState.ToolWithInfo?>(null) }

    /**
     * Whether the user is asked to confirm the deletion of all tools
     */
    var confirmDeleteAllState by remember { mutableStateOf(false) }

    // Starts as whether tools exist, then holds whatever Boolean IslandView last passes to
    // onFooterTransitionEnd.
    var footerAnimationResultState by remember { mutableStateOf(tools.isNotEmpty()) }

    /**
     * Whether the "No directories found" message is visible
     */
    val noDirectoriesVisibleState by remember(tools.isEmpty(), footerAnimationResultState) {
        mutableStateOf(tools.isEmpty() && !footerAnimationResultState)
    }

    IslandView(
        title = ViewTitle(trl("Leftover Directories")),
        buttonText = { Button(i18n.tr("Delete all directories\u2026"), primary = true) {
            Logger.debug("Asking to confirm the deletion of all leftover IDE directories")
            confirmDeleteAllState = true
        } },
        buttonVisibleState = tools.isNotEmpty(),
        onFooterTransitionEnd = {
            footerAnimationResultState = it
        }
    ) {

        if (noDirectoriesVisibleState) {
            NoDirectoriesMessage()
            // Returning here skips both dialogs and the list, so a pending confirmation is not
            // drawn while the empty message shows.
            return@IslandView
        }

        // The dialog exists only while a tool is selected. Both the action and the cancel handlers
        // set the selection back to null, which closes it.
        confirmDeleteState?.let {
            val tool = it.tool
            // Deletion goes through the model with the tool only. The paths are used just for the
            // log line and the dialog body.
            Dialog(title = i18n.tr("Delete"),
                   onActionButtonClick = { eventGenerator ->
                       Logger.info("Deleting leftover IDE directories ${it.paths.joinToString(", ")}")
                       model.cleanLeftoverDirectories(tool, eventGenerator.toFusUIGenerator())
                       confirmDeleteState = null
                   },
                   cancelButtonText = i18n.tr("Cancel"),
                   onCancelButtonClick = {
                       Logger.debug("Canceled deletion of leftover IDE directories for ${tool.fullName}")
                       confirmDeleteState = null
                   }) {
                Column {
                    Text(tool.fullName)
                    it.paths.forEach { path -> Text(path.toString()) }
                }
            }
        }
        // The log message lists every path of the tools captured at composition. The model's
        // cleanAllLeftoverDirectories takes no tool list.
        if (confirmDeleteAllState) {
            Dialog(title = i18n.tr("Delete"),
                   onActionButtonClick = { eventGenerator ->
                       Logger.info("Deleting leftover IDE directories ${tools.asSequence().flatMap { it.paths }.joinToString(", ")}")
                       model.cleanAllLeftoverDirectories(eventGenerator.toFusUIGenerator())
                       confirmDeleteAllState = false
                   },
                   cancelButtonText = i18n.tr("Cancel"),
                   onCancelButtonClick = {
                       Logger.debug("Canceled deletion of all leftover IDE directories")
                       confirmDeleteAllState = false
                   }) {
               Text(i18n.tr("Delete all leftover directories?"))
            }
        }
        // Each tool row shows its name, its paths and a Delete button. The button only records the
        // tool for confirmation, and the actual deletion happens in the dialog above.
        ScrollableColumn(modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = APP_HORIZONTAL_PADDING, vertical = DEFAULT_BLINKER_SIZE)) {
            tools.forEach { toolWithInfo ->
                Text(toolWithInfo.tool.fullName)
                toolWithInfo.paths.forEach { path -> Text(path.toString()) }
                Button(i18n.tr("Delete")) {
                    confirmDeleteState = toolWithInfo
                }
            }
        }
    }
}

@Composable
private fun NoDirectoriesMessage(modifier: Modifier = Modifier) {
    val i18n = LocalI18n.current

    // The box fills the available space and centers the text within it.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(i18n.tr("No directories found"))
    }
}

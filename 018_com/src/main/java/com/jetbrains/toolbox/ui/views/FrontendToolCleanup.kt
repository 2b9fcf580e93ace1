/*
 * Shows the cached frontends of remote tools from the view model's state and lets the user delete
 * one or all of them, each after a confirmation dialog. Local state drives the dialogs: a selected
 * tool opens the single-delete dialog and a boolean flag opens the delete-all dialog. Both dialogs
 * clear their state on either button, which closes them. An empty-state message replaces the list
 * once the island layout reports its finished state.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.toFusUIGenerator
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.ui.components.layout.views.IslandView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.viewmodel.tools.FrontendToolCleanupViewModel
import com.jetbrains.toolbox.viewmodel.tools.FrontendToolCleanupViewState

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Dialog
import org.jetbrains.crystal.layout.DEFAULT_BLINKER_SIZE
import org.jetbrains.crystal.layout.ScrollableColumn
import org.tinylog.kotlin.Logger

@Composable
fun FrontendToolCleanup(model: FrontendToolCleanupViewModel) {
    val i18n = LocalI18n.current
    // collectAsState recomposes this view on each new state the model emits, so the list updates
    // after a deletion without local bookkeeping.
    val viewState = model.state.collectAsState().value
    val tools = viewState.tools
    // A null value means no single-delete dialog is shown; a row click sets it.
    var toolToDelete: FrontendToolCleanupViewState.FrontendTool? by remember { mutableStateOf(null) }
    var confirmDeleteAll by remember { mutableStateOf(false) }
    // Starts as true when tools exist at first composition, and is later overwritten by the value
    // IslandView passes to onLayoutFinished.
    var someFrontendToolsDeleted by remember { mutableStateOf(tools.isNotEmpty()) }
    // Shown only when the list is empty and the footer animation has finished collapsing
    var noFrontendTools by remember(tools.isEmpty(), someFrontendToolsDeleted) { mutableStateOf(tools.isEmpty() && !someFrontendToolsDeleted) }
    // The delete-all footer is enabled only while at least one tool is listed.
    IslandView(title = ViewTitle(trl("Frontends of Remote Tools")), isFooterEnabled = tools.isNotEmpty(), onLayoutFinished = { someFrontendToolsDeleted = it }, footerContent = {
        Button(i18n.tr("Delete all cached frontends of remote tools…"), primary = true) {
            Logger.debug("Asking to confirm the deletion of all cached frontends")
            confirmDeleteAll = true
        }
    }) {
        if (noFrontendTools) {
            NoContent(i18n.tr("No cached frontends of remote tools found"))
        } else {
            // The dialog captures the selected tool as toDelete, so both handlers act on the same
            // tool even after the state is reset to null.
            toolToDelete?.let { toDelete ->
                Dialog(
                    primaryButtonText = i18n.tr("Delete"),
                    onPrimary = {
                        Logger.info("Deleting frontend of ${toDelete.nameWithVersion}")
                        model.deleteFrontendTool(toDelete, it.toFusUIGenerator())
                        toolToDelete = null
                    },
                    secondaryButtonText = i18n.tr("Cancel"),
                    onSecondary = {
                        Logger.debug("Canceled deletion of frontend of ${toDelete.nameWithVersion}")
                        toolToDelete = null
                    },
                    body = deleteFrontendToolContent(i18n, toDelete)
                )
            }

            // On confirm, the log line names the tools from the last composed state, and the model
            // deletes all of them.
            if (confirmDeleteAll) {
                Dialog(
                    primaryButtonText = i18n.tr("Delete"),
                    onPrimary = {
                        Logger.info("Deleting following frontends of remote tools ${tools.asSequence().joinToString(", ") { it.nameWithVersion }}")
                        model.deleteAllFrontendTools(it.toFusUIGenerator())
                        confirmDeleteAll = false
                    },
                    secondaryButtonText = i18n.tr("Cancel"),
                    onSecondary = {
                        Logger.debug("Canceled deletion of all frontends")
                        confirmDeleteAll = false
                    },
                    body = cancelAllFrontendsContent(i18n)
                )
            }
            ScrollableColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(APP_HORIZONTAL_PADDING, DEFAULT_BLINKER_SIZE),
            ) {
                // Each row's callback stores its tool in toolToDelete, which opens the
                // confirmation dialog on the next recomposition.
                tools.forEach { tool ->
                    FrontendToolElement(tool, i18n, {
                        toolToDelete = it
                    })
                }
            }
        }
    }

}

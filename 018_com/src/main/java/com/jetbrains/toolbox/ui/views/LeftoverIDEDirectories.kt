/*
 * Renders the leftover-directories screen. It collects the view model's state into a tool list and
 * a file manager name, shows a delete-all footer while tools exist, and lists the tools in a
 * scrollable column. Per-tool and delete-all requests set local confirmation state that opens a
 * dialog. Confirming calls the view model's cleaning method and clears that state, while
 * cancelling only clears it.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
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
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.components.NoContent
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
    val state by model.state.collectAsState()
    // Before the state flow holds a value, the state is null and is treated as an empty list. This
    // also hides the footer.
    val tools = state?.tools ?: emptyList()
    val fileManagerName = state?.fileManagerName

    // Holds the tool awaiting per-tool confirmation, and the dialog shows while it is non-null. It
    // is set by the callback handed to toolList.
    var confirmDeleteState by remember { mutableStateOf<LeftoverIDEDirectoriesViewState.ToolWithInfo?>(null) }
    var confirmDeleteAllState by remember { mutableStateOf(false) }
    // Uses no remember key, so the initial value (true when tools exist at first composition) is
    // taken once. After that only onFooterAnimationFinished changes it.
    var footerAnimationResultState by remember { mutableStateOf(!(tools.isEmpty())) }
    // the empty view waits until the footer animation has reported the footer as hidden
    val noDirectoriesVisibleState by remember(tools.isEmpty(), footerAnimationResultState) {
        // Recomputed whenever either key changes. Example: the last tool is deleted while the
        // footer is still animating out, so the emptiness check is true but the footer result is
        // still true. The list keeps rendering until the callback reports false.
        mutableStateOf(tools.isEmpty() && !(footerAnimationResultState))
    }

    IslandView(
        viewTitle = ViewTitle(trl("Leftover Directories")),
        showFooter = tools.isNotEmpty(),
        footer = {
            Button(i18n.tr("Delete all directories\u2026"), primary = true) {
                Logger.debug("Asking to confirm the deletion of all leftover IDE directories")
                confirmDeleteAllState = true
            }
        },
        onFooterAnimationFinished = {
            footerAnimationResultState = it
        }
    ) {
        if (noDirectoriesVisibleState) {
            NoContent(i18n.tr("No directories found"))
            // Skips the dialogs and the list below. Any pending confirmation state is kept but not
            // shown.
            return@IslandView
        }

        confirmDeleteState?.let { toolWithInfo ->
            val leftoverTool = toolWithInfo.tool
            Dialog(
                i18n.tr("Delete"),
                {
                    Logger.info("Deleting leftover IDE directories " + toolWithInfo.paths.joinToString(", "))
                    // Passes the dialog's confirm argument to the view model after converting it
                    // with toFusUIGenerator. The confirmation is cleared afterwards so the dialog
                    // closes.
                    model.cleanLeftoverDirectories(leftoverTool, it.toFusUIGenerator())
                    confirmDeleteState = null
                },
                cancelText = i18n.tr("Cancel"),
                onCancel = {
                    Logger.debug("Canceled deletion of leftover IDE directories for " + leftoverTool.fullName)
                    confirmDeleteState = null
                }
            ) {
                Text(leftoverTool.fullName)
                toolWithInfo.paths.forEach { Text(it.toString()) }
            }
        }

        if (confirmDeleteAllState) {
            Dialog(
                i18n.tr("Delete"),
                { generator ->
                    val directories = tools.asSequence().flatMap { it.paths }.joinToString(", ")
                    Logger.info("Deleting leftover IDE directories $directories")
                    model.cleanAllLeftoverDirectories(generator.toFusUIGenerator())
                    confirmDeleteAllState = false
                },
                cancelText = i18n.tr("Cancel"),
                onCancel = {
                    Logger.debug("Canceled deletion of all leftover IDE directories")
                    confirmDeleteAllState = false
                }
            ) {
                Text(i18n.tr("Delete all directories\u2026"))
            }
        }

        ScrollableColumn(
            Modifier.fillMaxSize(),
            PaddingValues(APP_HORIZONTAL_PADDING, DEFAULT_BLINKER_SIZE)
        ) {
            // The setter lambda lets each tool row open the per-tool dialog. fileManagerName may
            // be null when no state has arrived.
            toolList(tools, i18n, { confirmDeleteState = it }, fileManagerName, model)
        }
    }
}

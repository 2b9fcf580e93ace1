/*
 * Renders a screen that lists the cached frontends of remote tools, each with its own delete
 * button, plus an action button that deletes all of them. The tool list comes from the view
 * model's state flow. Two remembered UI states hold what is waiting for confirmation: the one
 * frontend picked for deletion, and a flag for deleting all. Setting either opens a confirmation
 * dialog. Its positive button calls the matching view model method with the converted generator
 * and then clears the state, while cancel only clears it.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.toFusUIGenerator
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.ui.components.layout.views.IslandView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.viewmodel.tools.FrontendToolCleanupViewModel
import com.jetbrains.toolbox.viewmodel.tools.FrontendToolCleanupViewState
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Dialog
import org.jetbrains.crystal.layout.DEFAULT_BLINKER_SIZE
import org.jetbrains.crystal.layout.ScrollableColumn
import org.tinylog.kotlin.Logger

/**
 * Shows the cached frontends of remote tools and allows deleting them one by one or all at once.
 *
 * @param model the frontend tool view model
 */
@Composable
fun FrontendToolCleanup(
    model: FrontendToolCleanupViewModel
) {
    val i18n = LocalI18n.current
    // collectAsState recomposes this function whenever the view model publishes a new state, so
    // frontendTools is always the latest list.
    val viewState: FrontendToolCleanupViewState by model.state.collectAsState()
    val frontendTools = viewState.tools
    // Null means no single-delete dialog is shown. A row's button in frontendToolsList sets it,
    // and either dialog button clears it.
    val toBeDeletedFrontend: MutableState<FrontendToolCleanupViewState.FrontendTool?> = remember { mutableStateOf(null) }
    val deleteAllFrontends = remember { mutableStateOf(false) }
    // Starts true only if tools exist at first composition. After that it follows whatever
    // IslandView passes to showContentAfterAnimation.
    val showContentAfterAnimationState =
        remember { mutableStateOf(frontendTools.isNotEmpty()) }
    // Keyed on list emptiness and the animation flag, so the state is rebuilt whenever either
    // changes. For example, if the list empties while the flag is still true, the placeholder
    // stays hidden until IslandView reports false.
    val showNoFrontendsInstalledViewState =
        remember(frontendTools.isEmpty(), showContentAfterAnimationState.value) {
            mutableStateOf(frontendTools.isEmpty() && !showContentAfterAnimationState.value)
        }
    IslandView(
        title = ViewTitle(
            trl("Frontends of Remote Tools")
        ),
        showActionButton = frontendTools.isNotEmpty(),
        actionButton = {
            Button(
                i18n.tr("Delete all cached frontends of remote tools\u2026"),
                outlined = true,
                onClick = {
                    Logger.debug("Asking to confirm the deletion of all cached frontends")
                    deleteAllFrontends.value = true
                }
            )
        },
        showContentAfterAnimation = { showContentAfterAnimationState.value = it }
    ) {
        // Returning from the content lambda here means neither dialog nor the list is composed
        // while the placeholder shows.
        if (showNoFrontendsInstalledViewState.value) {
            NoContent(
                text = i18n.tr("No cached frontends of remote tools found")
            )
            return@IslandView
        }
        // The dialog exists only while a frontend is pending. Clearing the state after the model
        // call removes it on the next recomposition.
        toBeDeletedFrontend.value?.let { frontend ->
            Dialog(
                positiveButtonText = i18n.tr("Delete"),
                onPositiveButtonClick = { generator ->
                    Logger.info("Deleting frontend of ${frontend.nameWithVersion}")
                    model.deleteFrontendTool(frontend, generator.toFusUIGenerator())
                    toBeDeletedFrontend.value = null
                },
                dismissButtonText = i18n.tr("Cancel"),
                onDismissButtonClick = { generator ->
                    Logger.debug("Canceled deletion of frontend of ${frontend.nameWithVersion}")
                    toBeDeletedFrontend.value = null
                }
            ) {
                deleteFrontendContent(
                    i18n = i18n,
                    tool = frontend
                )
            }
        }
        // Raised by the action button, which IslandView shows only while the list is not empty.
        if (deleteAllFrontends.value) {
            Dialog(
                positiveButtonText = i18n.tr("Delete"),
                onPositiveButtonClick = { generator ->
                    val frontendNames = frontendTools.asSequence().map { it.nameWithVersion }.joinToString(", ")
                    Logger.info("Deleting following frontends of remote tools $frontendNames")
                    model.deleteAllFrontendTools(generator.toFusUIGenerator())
                    deleteAllFrontends.value = false
                },
                dismissButtonText = i18n.tr("Cancel"),
                onDismissButtonClick = { generator ->
                    Logger.debug("Canceled deletion of all frontends")
                    deleteAllFrontends.value = false
                }
            ) {
                deleteAllContent(i18n)
            }
        }
        // The list is composed whenever the placeholder is hidden, even if it is momentarily empty
        // during the animation.
        ScrollableColumn(
            modifier = Modifier
                .fillMaxSize(),
            contentPadding = PaddingValues(APP_HORIZONTAL_PADDING, DEFAULT_BLINKER_SIZE)
        ) {
            frontendToolsList(
                tools = frontendTools,
                i18n = i18n,
                toBeDeletedFrontend = toBeDeletedFrontend
            )
        }
    }

}

@Composable
private fun deleteFrontendContent(i18n: I18n, tool: FrontendToolCleanupViewState.FrontendTool) {
    // The %s is filled in after translation, so the translated template keeps the placeholder and
    // the tool's name and version are inserted into it.
    Text(i18n.tr("Delete cached frontend of %s?").format(tool.nameWithVersion))
}

@Composable
private fun deleteAllContent(i18n: I18n) {
    Text(i18n.tr("Delete all cached frontends of remote tools?"))
}

@Composable
private fun frontendToolsList(
    tools: List<FrontendToolCleanupViewState.FrontendTool>,
    i18n: I18n,
    toBeDeletedFrontend: MutableState<FrontendToolCleanupViewState.FrontendTool?>
) {
    // Each entry offers a button that asks for confirmation before deleting
    tools.forEach { tool ->
        Text(tool.nameWithVersion)
        // Only records the tool. The actual deletion waits for the confirmation dialog in
        // FrontendToolCleanup.
        Button(i18n.tr("Delete"), onClick = { toBeDeletedFrontend.value = tool })
    }
}

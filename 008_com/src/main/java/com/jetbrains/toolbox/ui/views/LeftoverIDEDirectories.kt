/*
 * Shows the leftover IDE directories that the disk usage view model reports, grouped by tool, and
 * lets the user delete one tool's directories or all of them after a confirmation dialog. The
 * screen recomposes from the view model's state flow, and deletions go back through the view
 * model, so the list shrinks when that state is republished. Tool keys are sorted ascending by
 * their newest lastModifiedAt, and a tool with an empty list yields null and sorts first.
 * Remembered state drives the two dialogs and the empty message, and the per-tool state is shared
 * with the list composable.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.extensions.nullIfEmpty
import com.jetbrains.toolbox.diskUsage.LeftoverTool
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.toFusUIGenerator
import com.jetbrains.toolbox.ui.components.layout.ScrollableColumn
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.viewmodel.DiskUsageViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Dialog
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.DEFAULT_BLINKER_SIZE
import org.tinylog.kotlin.Logger

@Composable
fun LeftoverIDEDirectories(
    diskUsageViewModel: DiskUsageViewModel
) {
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current
    val osIntegrationManager = LocalOsIntegration.current
    val localScope = rememberCoroutineScope()
    // Collecting the view model's flow as state makes this function recompose whenever disk usage
    // changes, including after a deletion.
    val state = diskUsageViewModel.state.collectAsState()
    val leftoverIDEDirectoryInfos = state.value.diskUsage.leftoverIDEDirectories

    // Tools ordered by the most recent modification time among their directories
    val sortedKeys = leftoverIDEDirectoryInfos.entries
        .sortedBy { entry -> entry.value.maxOfOrNull { it.lastModifiedAt } }
        .map { it.key }

    // Holds the tool awaiting per-tool confirmation; the list sets it, and null means no dialog.
    val confirmDeleteState = remember { mutableStateOf<LeftoverTool?>(null) }
    val confirmDeleteAllState = remember { mutableStateOf(false) }
    // Mirrors the footer's visibility as reported by onFooterAnimationFinished, starting true only
    // when directories exist.
    val directoriesClearedFooterState = remember { mutableStateOf(!leftoverIDEDirectoryInfos.isEmpty()) }
    // Recomputed whenever emptiness or the footer flag changes, so the empty message appears only
    // once the map is empty and the footer has reported itself hidden. For example, after deleting
    // everything the map is empty while the flag is still true, so the list area stays until the
    // animation callback passes false.
    val noDirectoriesVisibleState = remember(leftoverIDEDirectoryInfos.isEmpty(), directoriesClearedFooterState.value) {
        mutableStateOf(leftoverIDEDirectoryInfos.isEmpty() && !directoriesClearedFooterState.value)
    }

    // Scrolling is handled by the inner ScrollableColumn, so this view is not scrollable itself
    // and gets no padding.
    View(
        title = ViewTitle(trl("Leftover Directories")),
        isScrollingEnabled = !leftoverIDEDirectoryInfos.isEmpty(),
        footer = {
            Button(i18n.tr("Delete all directories…"), primary = true) {
                confirmDeleteAllState.value = true
            }
        },
        onFooterAnimationFinished = { isVisible ->
            directoriesClearedFooterState.value = isVisible
        },
        contentPadding = PaddingValues(0.unit),
        scrollable = false
    ) {
        if (noDirectoriesVisibleState.value) {
            NoDirectoriesMessage()
        } else {
            // If the pending tool has no entry left, or its entry is empty, no dialog is shown.
            // SideEffect clears the state after this composition, so a stale selection cannot
            // linger.
            confirmDeleteState.value?.let { tool ->
                leftoverIDEDirectoryInfos[tool]?.nullIfEmpty?.let { directoryUsages ->
                    val message = i18n.trn(
                        "Are you sure you want to delete {{tool}} leftover directory?",
                        "Are you sure you want to delete {{tool}} leftover directories?",
                        directoryUsages.size.toLong()
                    )
                    // Confirming logs a usage event and the paths, then asks the view model to
                    // clean this tool's directories and closes the dialog by resetting the pending
                    // tool.
                    Dialog(
                        primaryText = i18n.tr(message, "tool" to tool.fullName),
                        primaryActionText = i18n.tr("Delete"),
                        onPrimaryClick = { generator ->
                            statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
                                action = FusEnums.UIAction.DELETE
                                this.generator = generator.toFusUIGenerator()
                                this.tool = tool.toolId
                                // The tool's version string is wrapped as a BuildNumber for the
                                // statistics event.
                                this.version = BuildNumber(tool.version)
                            }
                            Logger.info(
                                "Deleting leftover IDE directories ${directoryUsages.joinToString(", ") { it.path.toString() }}"
                            )
                            diskUsageViewModel.cleanLeftoverDirectories(tool)
                            confirmDeleteState.value = null
                        },
                        title = i18n.tr("Confirm Deletion"),
                        secondaryActionText = i18n.tr("Cancel"),
                        cancelAction = {
                            Logger.debug("Canceled deletion of leftover IDE directories for ${tool.fullName}")
                            confirmDeleteState.value = null
                        }
                    )
                } ?: SideEffect { confirmDeleteState.value = null }
            }

            // Can be shown together with the per-tool dialog, since the two states are
            // independent.
            if (confirmDeleteAllState.value) {
                Dialog(
                    primaryText = i18n.tr("Are you sure you want to delete all leftover directories?"),
                    primaryActionText = i18n.tr("Delete"),
                    onPrimaryClick = { generator ->
                        statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
                            // Unlike the per-tool event, this one carries all = true instead of a
                            // tool and version.
                            action = FusEnums.UIAction.DELETE
                            this.generator = generator.toFusUIGenerator()
                            all = true
                        }
                        Logger.info(
                            "Deleting leftover IDE directories ${leftoverIDEDirectoryInfos.values.flatten().joinToString(", ") { it.path.toString() }}"
                        )
                        diskUsageViewModel.cleanAllLeftoverDirectories()
                        confirmDeleteAllState.value = false
                    },
                    title = i18n.tr("Confirm Deletion"),
                    secondaryActionText = i18n.tr("Cancel"),
                    cancelAction = { confirmDeleteAllState.value = false }
                )
            }

            ScrollableColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = APP_HORIZONTAL_PADDING, vertical = DEFAULT_BLINKER_SIZE)
            ) {
                // The shared confirmDeleteState lets rows open the per-tool dialog above, and the
                // coroutine scope lets them launch work tied to this screen.
                LeftoverIDEDirectoriesList(
                    sortedKeys = sortedKeys,
                    leftoverIDEDirectoryInfos = leftoverIDEDirectoryInfos,
                    i18n = i18n,
                    confirmDeleteState = confirmDeleteState,
                    osIntegrationManager = osIntegrationManager,
                    statisticsManager = statisticsManager,
                    localScope = localScope
                )
            }
        }
    }
}

/**
 * Centers a single localized line in all available space when no leftover directories remain.
 */
@Composable
private fun NoDirectoriesMessage(modifier: Modifier = Modifier) {
    val i18n = LocalI18n.current

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = i18n.tr("No directories found"),
            style = MaterialTheme.typography.subtitle1
        )
    }
}

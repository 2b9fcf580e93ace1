/*
 * Shows a remote environment's file-system projects as a non-collapsible list, or an empty-state
 * view when there are none. Each project becomes a list item keyed by its id. Opening an item
 * launches the project, logs usage counters and, if the launcher reports that the path no longer
 * exists, stores state that shows a dialog. Deleted projects get a muted title, their own context
 * menu and a different tooltip. Whenever the shared highlight controller's state changes, a
 * pending unclaimed request for a project in this list scrolls the list to that item.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.platform.plugins.fusId
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalStrings
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.components.layout.DefaultGatewayMiddleItemContentPadding
import com.jetbrains.toolbox.ui.components.layout.ItemSize
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.list.ListItem
import com.jetbrains.toolbox.ui.components.list.ListWithCollapsibleSections
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import org.jetbrains.crystal.components.CrystalText
import org.jetbrains.crystal.decorations.HighlightState
import org.jetbrains.crystal.decorations.LocalHighlightController
import org.jetbrains.crystal.decorations.highlightable
import org.jetbrains.crystal.layout.DefaultScrollablePadding
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.CrystalTheme

/**
 * Reads the view model's state and the highlight controller's state as Compose state, so the list
 * recomposes whenever either flow emits.
 */
@Composable
fun RemoteProjectsList(
    projectsViewModel: ProjectListViewModel,
    scrollableColumnPadding: PaddingValues = DefaultScrollablePadding,
    itemContentPadding: PaddingValues = DefaultGatewayMiddleItemContentPadding
) {
    val statisticsManager = LocalStatisticsManager.current
    val highlightController = LocalHighlightController.current
    val highlightControllerState by highlightController.state.collectAsState()
    val projectViewState by projectsViewModel.state.collectAsState()
    val scope = rememberCoroutineScope()
    val lazyListState = rememberLazyListState()

    val projects = projectViewState.fileSystemProjects

    // Returning here skips every remember below, so the dialog state is dropped while the list is
    // empty and starts again as null when projects reappear.
    if (projects.isEmpty()) {
        NoProjects(false)
        return
    }

    val remoteEnvId = LocalRemoteEnvironmentId.current

    // Null means no dialog is shown. It is set by the open action on PathDoesNotExist and cleared
    // by the dialog's dismiss callback.
    var nonExistentProjectDialogState by remember { mutableStateOf<NonExistentProjectDialogState?>(null) }

    val projectsList = projects.map { project ->
        val hideInteractionSource = remember { MutableInteractionSource() }
        // The tooltip on the options is shown only while the deleted-project menu is not hovered.
        val showTooltipForDeleted = !hideInteractionSource.collectIsHoveredAsState().value

        // The project id is the item key. The highlight effect at the end looks up the scroll
        // target by this same key.
        ListItem(key = project.projectId) { modifier ->
            val description by remember { mutableStateOf(project.location.breakable()) }
            Project(
                project,
                onOpen = remember(projectsViewModel, project, scope, statisticsManager, remoteEnvId) {
                    {
                        // Only a PathDoesNotExist result is handled here. Every other result
                        // leaves the dialog state untouched.
                        openProjectWithErrorHandling(projectsViewModel, project, scope) { result ->
                            if (result is SafeProjectLauncher.Result.PathDoesNotExist) {
                                nonExistentProjectDialogState = NonExistentProjectDialogState(
                                    result.projectId,
                                    result.path
                                )
                            }
                        }
                        // The launch counter is logged on every click as soon as the launch has
                        // been requested, without waiting for its result.
                        statisticsManager.logger.logVararg(Fus.Counters.UI.projects) {
                            action = FusEnums.UIAction.LAUNCH
                            generator = FusEnums.UIGenerator.MOUSE
                        }
                        // The remote click counter is logged only when a remote environment id is
                        // provided. It records the provider's id, the environment and the project.
                        remoteEnvId?.also {
                            statisticsManager.logger.logVararg(Fus.Counters.RemoteDev.remoteProjectClick) {
                                pluginId = it.providerId.fusId
                                environmentId = it.environmentId
                                this.project = project.projectId
                                source = FusEnums.UISource.REMOTE_ENVIRONMENT_VIEW
                            }
                        }
                    }
                },
                onHide = remember(projectsViewModel, project) {
                    {
                        // Passes true for this project's id. The dialog below calls the same
                        // method by reference.
                        projectsViewModel.markHidden(project.projectId, true)
                    }
                },
                itemContentPadding,
                modifier
                    .highlightable(HighlightedProject(project.projectId)),
                {
                    ItemTitle(
                        project.name,
                        color = if (project.deleted) {
                            // Deleted projects get the secondary text color. Color.Unspecified
                            // leaves the title in its default color.
                            CrystalPalette.General.secondaryText.current
                        } else {
                            Color.Unspecified
                        }
                    )
                },
                projectContextButton = { _, contextMenuExpandedState ->
                    if (project.deleted) {
                        // Deleted projects get a menu that receives the hover source instead of
                        // the context menu's expanded state.
                        ProjectMenuDeleted(
                            projectsViewModel,
                            project,
                            hideInteractionSource
                        )
                    } else {
                        ProjectMenu(
                            projectsViewModel,
                            project,
                            contextMenuExpandedState
                        )
                    }
                },
                toolTipText = {
                    CrystalText(
                        text = if (project.deleted) {
                            // For deleted projects the tooltip shows the message from view-model
                            // state. Other projects get the pending-project hint, filled in with
                            // the last sync time and the clear symbol, with the project location
                            // made breakable.
                            projectViewState.deletedProjectsMessage
                        } else {
                            LocalStrings.current.hintPendingProjectBody
                                .formatted(projectViewState.lastSyncTime, clearProjectSymbol().toString())
                                .widthBreakable(
                                    15 to 25,
                                    ", ",
                                    description,
                                )
                        },
                        maxLines = 4,
                        style = CrystalTheme.typography.paragraphSmall.copy(lineHeight = 16.sp),
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                showTooltipOnOptions = showTooltipForDeleted,
                size = ItemSize.M
            )
        }
    }

    // The list is passed with collapsible set to false, so its sections cannot be folded.
    ListWithCollapsibleSections(
        projectsList,
        lazyListState,
        scrollableColumnPadding,
        collapsible = false
    )

    // The dialog is driven by the state set in onOpen. Its hide action is the view model's
    // markHidden, and its dismiss action resets the state to null.
    NonExistentProjectDialog(
        nonExistentProjectDialogState,
        remember(projectsViewModel) { projectsViewModel::markHidden },
        remember { { nonExistentProjectDialogState = null } }
    )

    // Scroll to a project that was requested to be highlighted and is not yet claimed
    LaunchedEffect(highlightControllerState) {
        (highlightControllerState as? HighlightState.Pending)?.also { highlightRequest ->
            if (!highlightRequest.claimed) {
                (highlightRequest.event.id as? HighlightedProject)?.projectId?.also { projectToLocate ->
                    val indexOfProjectToLocate = projectsList.indexOfFirst { item -> item.key == projectToLocate }
                    // indexOfFirst returns -1 when no item has that key, for example a highlight
                    // request for a project that is not in this list, so no scroll happens.
                    if (indexOfProjectToLocate > -1) {
                        // This suspends inside the effect. If the highlight state changes before
                        // the animation ends, the effect restarts and the running scroll is
                        // cancelled.
                        lazyListState.animateScrollToItem(indexOfProjectToLocate)
                    }
                }
            }
        }
    }
}

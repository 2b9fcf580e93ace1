/*
 * Shows the view model's file-system projects as a scrollable list, or an empty-state view when
 * there are none. Each project becomes a keyed list item. Clicking an item opens the project
 * through the view model and logs usage counters, and its hide action marks the project hidden.
 * When a project to locate is given, its position is looked up once and the list animates to it.
 */
package com.jetbrains.toolbox.ui.components.projects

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

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.platform.plugins.fusId
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.components.layout.ItemSize
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.DefaultGatewayMiddleItemContentPadding
import com.jetbrains.toolbox.ui.components.list.ListItem
import com.jetbrains.toolbox.ui.components.list.ListWithCollapsibleSections
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel

import org.jetbrains.crystal.animations.highlightable
import org.jetbrains.crystal.layout.DefaultScrollablePadding as defaultScrollablePadding

/**
 * Project state is read from the view model as Compose state, so each new state recomposes the
 * list. locateProject is matched against item keys only on the first composition.
 */
@Composable
fun RemoteProjectsList(
    projectsViewModel: ProjectListViewModel,
    locateProject: HighlightedProject? = null,
    scrollableColumnPadding: PaddingValues = defaultScrollablePadding,
    itemContentPadding: PaddingValues = DefaultGatewayMiddleItemContentPadding,
) {
    val statisticsManager = LocalStatisticsManager.current
    val projectViewState by projectsViewModel.state.collectAsState()
    val coroutineScope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    if (projectViewState.fileSystemProjects.isEmpty()) {
        NoProjects(false)
    } else {

        val remoteEnvId = LocalRemoteEnvironmentId.current
        // Each item is keyed by the project id string, which lets the locate lookup below rebuild
        // a ProjectId from the key.
        val listItems = projectViewState.fileSystemProjects.map { project ->

            ListItem(key = project.projectId.value) { modifier ->
                val description by remember { mutableStateOf(project.location.breakable()) }
                // These remember keys rebuild the click lambda only when one of these inputs
                // changes, so Project keeps the same onClick across other recompositions.
                val onClick: () -> Unit =
                    remember(projectsViewModel, project, coroutineScope, statisticsManager, remoteEnvId) {
                        {
                            // Opening starts before any counter is logged, and the empty trailing
                            // lambda adds no extra handling.
                            openProjectWithErrorHandling(projectsViewModel, project, coroutineScope) {}
                            statisticsManager.logger.logVararg(Fus.Counters.UI.projects) {
                                action = FusEnums.UIAction.LAUNCH
                                generator = FusEnums.UIGenerator.MOUSE
                            }
                            // The remote-click counter is logged only when a remote environment id
                            // is present in the composition. Otherwise only the UI launch counter
                            // is recorded.
                            remoteEnvId?.let {
                                statisticsManager.logger.logVararg(Fus.Counters.RemoteDev.remoteProjectClick) {
                                    pluginId = it.providerId.fusId
                                    environmentId = it.environmentId
                                    this.project = project.projectId.value
                                    source = FusEnums.UISource.REMOTE_ENVIRONMENT_VIEW
                                }
                            }
                        }
                    }
                val onHide = remember(projectsViewModel, project) {
                    {
                        // This only asks the view model to hide the project. The list reflects it
                        // once the view model emits new state.
                        projectsViewModel.markHidden(project.projectId, true)
                    }
                }
                Project(
                    project = project,
                    onClick = onClick,
                    onHide = onHide,
                    itemContentPaddings = itemContentPadding,
                    modifier = modifier.highlightable(HighlightedProject(project.projectId)),
                    titleContent = {
                        ItemTitle(title = project.name)
                    },
                    actionContent = { _, contextMenuExpandedState ->
                        ProjectMenu(
                            projectsViewModel,
                            project,
                            contextMenuExpandedState
                        )
                    },
                    descriptionContent = { ProjectDescription(project, description, projectViewState.currentlyOpening.contains(project.projectId)) },
                    size = ItemSize.M
                )
            }
        }
        ListWithCollapsibleSections(listItems, listState, scrollableColumnPadding)
        // Index of the project to scroll to once; reset to -1 after scrolling
        var indexOfProjectToLocate by remember {
            // indexOfFirst gives -1 when no key matches, which is the same as having no project to
            // locate, so nothing scrolls. For keys [a, b, c] with b to locate, the index is 1.
            mutableStateOf(
                if (locateProject != null) listItems.indexOfFirst { HighlightedProject(ProjectId(it.key)) == locateProject } else -1
            )
        }
        // The effect restarts whenever the index changes. Resetting it to -1 restarts the effect
        // once more, and that run does nothing.
        LaunchedEffect(indexOfProjectToLocate) {
            if (indexOfProjectToLocate > -1) {
                listState.animateScrollToItem(indexOfProjectToLocate)
                indexOfProjectToLocate = -1
            }
        }
    }
}

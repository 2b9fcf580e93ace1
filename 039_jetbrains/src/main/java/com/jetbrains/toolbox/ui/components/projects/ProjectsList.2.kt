/*
 * Builds the project list screen as a flat list of ListItem entries and then renders it. The
 * entries come in up to three runs: a favorites header with its projects, a collapsible
 * local-projects section, and a collapsible devcontainers section. All three runs are read from
 * one collected view-model state. Each section header gets a scroll lambda that points at that
 * header's index, so headers must be appended in the same order they are rendered. A remembered
 * dialog-state holder is shared between the item builders and the NonExistentProjectDialog
 * composed after the list.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.project.devcontainers.DevcontainerProject
import com.jetbrains.toolbox.project.devcontainers.DevcontainersManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.layout.DefaultGatewayMiddleItemContentPadding
import com.jetbrains.toolbox.ui.components.list.collapsibleSection
import com.jetbrains.toolbox.ui.components.list.ListItem
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import org.jetbrains.crystal.SectionIsland
import org.jetbrains.crystal.layout.DefaultScrollablePadding

/**
 * showNoProjectsBody defaults to whether filter is empty, so an active search passes false to
 * NoProjects unless the caller overrides it.
 */
@Composable
fun ProjectsList(
    projectsViewModel: ProjectListViewModel,
    filter: String = "",
    showNoProjectsBody: Boolean = filter.isEmpty(),
    scrollableColumnPadding: PaddingValues = DefaultScrollablePadding,
    useStickyHeaders: Boolean = false,
    headersBackgroundColor: Color = Color.Transparent,
    itemContentPadding: PaddingValues = DefaultGatewayMiddleItemContentPadding,
    onProjectLaunched: () -> Unit = {},
    onSwitchToToolsListRequest: () -> Unit = {},
) {
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current

    val projectViewState = projectsViewModel.state.collectAsState()
    val scope = rememberCoroutineScope()
    val lazyListState = rememberLazyListState()
    // A null value here leaves each collapsible section's expansion as it is, while any non-empty
    // filter forces every section open so that matches are visible.
    val sectionsExpanded = if (filter.isEmpty()) null else true
    // This holder starts as null, meaning no dialog is shown. It is handed to each project item
    // builder and is reset to null by the dialog's dismiss callback.
    val nonExistentProjectDialogState = remember {
        mutableStateOf<NonExistentProjectDialogState?>(null)
    }

    // Favorites are sorted again by lowercase name after filtering, so their final order is
    // case-insensitive alphabetical. Local projects keep the order that filterAndSortByPriority
    // returns.
    val favoriteProjects = projectsListLambda2(projectViewState).favoriteProjects
        .filterAndSortByPriority(filter)
        .sortedBy { it.name.lowercase() }
    val notFavoriteProjects = projectsListLambda2(projectViewState).fileSystemProjects
        .filterAndSortByPriority(filter)

    // Only the two project lists decide this check. When it returns early, neither the
    // devcontainer section nor the dialog is composed.
    if (favoriteProjects.isEmpty() && notFavoriteProjects.isEmpty()) {
        NoProjects(showNoProjectsBody, onSwitchToToolsListRequest)
        return
    }

    val projectsList = mutableListOf<ListItem>()

    if (favoriteProjects.isNotEmpty()) {



        // The favorites header always takes index 0 whenever it is present.
        projectsList.add(
            ListItem("favorites", false, true) { modifier ->
                projectsListLambda9(i18n, headersBackgroundColor, modifier)
            }
        )

        projectsList.addAll(favoriteProjects.map {
            projectsListToListItem(
                project = it,
                projectsViewModel = projectsViewModel,
                scope = scope,
                onProjectLaunched = onProjectLaunched,
                statisticsManager = statisticsManager,
                itemContentPadding = itemContentPadding,
                projectViewState = projectViewState,
                nonExistentProjectDialogState = nonExistentProjectDialogState
            )
        })

    }
    // With three favorites, the header plus three items give an index of 4. With no favorites, the
    // index is 0.
    val localHeaderIdx = projectsList.size
    // The index is a remember key, so the scroll lambda is rebuilt whenever the number of
    // favorites changes.
    val scrollLazyListStateToLocalHeaderLambda = remember(lazyListState, localHeaderIdx) { suspend {
        lazyListState.animateScrollToItem(localHeaderIdx)
    } }
    val localProjectsTitle = "Projects/Local"
    val localHeaderLambda = remember(i18n, headersBackgroundColor) {
        { expanded: Boolean, onClick: () -> Unit ->
            projectsListLambda12_0(i18n, headersBackgroundColor, expanded, onClick)
        }
    }
    // The dialog holder is not a key because it is the same remembered object for the life of this
    // composable.
    val localItemLambda = remember(
        projectsViewModel,
        projectViewState,
        scope,
        onProjectLaunched,
        statisticsManager,
        itemContentPadding
    ) {
        { project: FileSystemProjectViewState ->
            projectsListLambda13_0(
                projectsViewModel,
                scope,
                onProjectLaunched,
                statisticsManager,
                itemContentPadding,
                projectViewState,
                nonExistentProjectDialogState,
                project
            )
        }
    }
    projectsList.addAll(
        collapsibleSection(
            notFavoriteProjects,
            localProjectsTitle,
            250,
            sectionsExpanded,
            scrollLazyListStateToLocalHeaderLambda,
            localHeaderLambda,
            localItemLambda
        )
    )

    val devcontainerState = projectsListLambda2(projectViewState).devcontainersState
    // Initial, Failure and IntegrationUnavailable hide the section. Inside it, only Collected has
    // a branch, so any other state throws NoWhenBranchMatchedException.
    if (devcontainerState != DevcontainersManager.State.Initial &&
        devcontainerState !is DevcontainersManager.State.Failure &&
        devcontainerState !is DevcontainersManager.State.IntegrationUnavailable
    ) {
        val devcontainersTitle = "Projects/Devcontainers"
        val devcontainers = when(devcontainerState) {
            is DevcontainersManager.State.Collected -> devcontainerState.devcontainers
            else -> throw NoWhenBranchMatchedException()
        }

        // This index is read after the local section has been appended, so it counts whatever
        // entries collapsibleSection produced for that section.
        val devcontainersHeaderIdx = projectsList.size
        val scrollLazyListStateToDevcontainersHeaderLambda = remember(
            lazyListState,
            devcontainersHeaderIdx
        ) { suspend {
            lazyListState.animateScrollToItem(devcontainersHeaderIdx)
        } }
        val devcontainersHeaderLambda = remember(i18n, headersBackgroundColor) {
            { expanded: Boolean, onClick: () -> Unit ->
                projectsListLambda15_0(i18n, headersBackgroundColor, expanded, onClick)
            }
        }
        // Unlike local items, devcontainer items receive neither the view model nor the dialog
        // holder.
        val devcontainersItemLambda = remember(scope, itemContentPadding, i18n) {
            { project: DevcontainerProject -> projectsListLambda16_0(scope, itemContentPadding, i18n, project) }
        }
        projectsList.addAll(
            collapsibleSection(
                devcontainers,
                devcontainersTitle,
                250,
                sectionsExpanded,
                scrollLazyListStateToDevcontainersHeaderLambda,
                devcontainersHeaderLambda,
                devcontainersItemLambda
            )
        )

    }

    SectionIsland(padding = PaddingValues()) {

        projectsListLambda17(projectsList, lazyListState, useStickyHeaders)

    }

    // The dialog is composed on every pass. Its hide action goes to projectsViewModel::markHidden,
    // and dismissing it clears the holder.
    val state = projectsListLambda4(nonExistentProjectDialogState)
    NonExistentProjectDialog(
        state,
        projectsViewModel::markHidden
    ) {
        nonExistentProjectDialogState.value = null
    }
}

/*
 * Renders the projects tab as one flat lazy list that is rebuilt from the view model's state on
 * every recomposition: an optional devcontainer section, then favorites, then recent projects with
 * paging. ProjectsList collects ProjectListViewState, turns each project into a ListItem keyed by
 * its id or a fixed section name, and hands the list to ListWithCollapsibleSections. If a clicked
 * file system project no longer exists, its path goes into local dialog state, which drives
 * NonExistentProjectRemoveDialog below the list. NoProjects replaces the whole body when that body
 * is requested and there are no projects or devcontainers.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.project.devcontainers.DevcontainerProject
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.list.ListItem
import com.jetbrains.toolbox.ui.components.list.ListWithCollapsibleSections
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewState
import kotlinx.coroutines.launch
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ColumnHeader
import org.jetbrains.crystal.layout.DefaultScrollbarPadding

/**
 * Section order on screen follows the order of the adds below: devcontainers, favorites, recent,
 * then the load-more row. Headers use headersBackgroundColor, and useStickyHeaders is passed on to
 * the list component.
 */
@Composable
fun ProjectsList(
    projectsViewModel: ProjectListViewModel,
    filter: String,
    showNoProjectsBody: Boolean,
    scrollableColumnPadding: PaddingValues,
    useStickyHeaders: Boolean,
    headersBackgroundColor: Color,
    itemContentPadding: PaddingValues,
    onProjectLaunched: () -> Unit,
    onSwitchToToolsListRequest: () -> Unit,
) {

    // Coroutines launched from click handlers belong to this composition and are cancelled when it
    // leaves.
    val scope = rememberCoroutineScope()
    val statisticsManager = LocalStatisticsManager.current
    val lazyListState = rememberLazyListState()

    // Until the flow emits, an empty ProjectListViewState is used, so the first frame can take the
    // empty-list paths below.
    val projectViewState by projectsViewModel.state.collectAsState(ProjectListViewState(emptyMap()))

    // Kept across recompositions; it starts hidden with no path.
    var nonExistentProjectDialogState by remember {
        mutableStateOf(
            NonExistentProjectDialogState(isProjectRemoveDialogVisible = false, null)
        )
    }

    // Builds the list entry of a file system project; a missing project opens the remove dialog
    fun FileSystemProjectViewState.toListItem(): ListItem = ListItem(projectId) {
        // onProjectLaunched runs right after the coroutine is launched, without waiting for it, so
        // it fires even when the project turns out to be missing.
        ProjectItem(
            itemViewSate = this,
            isGlanceEnabled = projectViewState.isGlanceEnabled,
            onClick = {
                scope.launch {
                    // The callback gets the missing project; its path is stored so the remove
                    // dialog can show it and later remove it.
                    projectsViewModel.openProjectIfExists(this@toListItem) {
                        nonExistentProjectDialogState = NonExistentProjectDialogState(
                            isProjectRemoveDialogVisible = true,
                            projectPathToRemove = it.path
                        )
                    }
                }
                onProjectLaunched()
            },
            statisticsManager = statisticsManager,
            projectIconToolbarScope = SurfaceVariants.Toolbar,
            itemContentPadding = itemContentPadding,
            titleComposable = { title ->
                ItemTitle(
                    displayName = title,
                    modifier = Modifier,
                    secondaryText = badge,
                )
            },
        )
    }

    val i18n = LocalI18n.current
    // Copies the delegated state into a local so that every check below reads the same snapshot.
    val viewState = projectViewState

    // The early return also skips the remove dialog. For example, with showNoProjectsBody true, no
    // projects and no devcontainers, only NoProjects is shown; with showNoProjectsBody false, an
    // empty list is shown instead.
    if (showNoProjectsBody && viewState.isProjectsListEmpty && viewState.devcontainerProjects.isEmpty()) {
        NoProjects(statisticsManager, onSwitchToToolsListRequest)
        return
    }

    // Rebuilt on each recomposition; the order of adds sets the display order.
    val lazyListItems = mutableListOf<ListItem>()

    // Builds the section header under the fixed key "Devcontainers". It takes the current expanded
    // flag and the toggle action, and isHeader marks it as a header for the list component.
    val devcontainersHeader: (Boolean, () -> Unit) -> ListItem = { expanded, onClick ->
        ListItem("Devcontainers", isHeader = true) {
            ColumnHeader(
                modifier = it.background(headersBackgroundColor),
                title = i18n.tr("List of devcontainers"),
                expandable = true,
                onClick = onClick,
                isExpanded = expanded,
                actionButtonsComposable = {
                    i18n {
                        Tooltip(
                            Modifier.gravity(ComponentGravity.BeforeFirst),
                            it { "Refresh list" }
                        ) {
                            Icon(
                                UIIcons.Refresh,
                                it { "Refresh list" }
                            )
                        }
                    }
                },
            )
        }
    }

    // Each devcontainer entry is keyed by the project id.
    val devcontainerToListItem: (DevcontainerProject) -> ListItem = { project ->
        ListItem(project.id) { modifier ->

            val openProjectIfExists: () -> Unit = remember(scope, project) {
                {
                    scope.launch {
                        openProjectFromList(project)
                    }
                }
            }

            DevcontainerProjectItem(
                project = project,
                interactionModifier = modifier,
                onClick = openProjectIfExists,
                itemContentPadding = itemContentPadding,
                titleComposable = { title ->
                    ItemTitle(
                        displayName = title,
                        secondaryText = i18n.tr("Devcontainer project"),
                    )
                },
            )

        }
    }

    // The section appears only when devcontainers are available and at least one exists. The
    // header stays when the section is collapsed, but the entries are added only when it is
    // expanded: three devcontainers give one row collapsed and four rows expanded.
    if (viewState.isDevcontainersAvailable) {
        val devcontainers = viewState.devcontainerProjects.map(devcontainerToListItem)

        if (devcontainers.isNotEmpty()) {
            lazyListItems.add(
                devcontainersHeader(viewState.isDevcontainerListExpanded) {
                    // Toggles by negating the snapshot value that was read when the list was
                    // built.
                    projectsViewModel.setDevcontainerListExpandedState(!viewState.isDevcontainerListExpanded)
                },
            )
            if (viewState.isDevcontainerListExpanded) {
                lazyListItems.addAll(devcontainers)
            }
        }

    }

    if (!viewState.isProjectsListEmpty) {
        // Projects are split on isFavorite, so each one lands in exactly one of favorites or
        // recent.
        val favoriteProjects = viewState.projects.filter { it.isFavorite }.map { it.toListItem() }

        // Without favorites, a placeholder message takes the "Favorites" key instead of a header.
        // Only one of the two variants is added at a time, so the key stays unique.
        if (favoriteProjects.isEmpty()) {
            lazyListItems.add(
                ListItem("Favorites") {
                    Box(modifier = it.background(LocalColor.current.primaryBackgroundColor)) {
                        ListItemMessage(text = i18n.tr("Favorite projects will appear here..."))
                    }
                },
            )
        } else {
            lazyListItems.add(
                ListItem("Favorites") {
                    ColumnHeader(
                        modifier = it.background(headersBackgroundColor),
                        title = i18n.tr("Favorites"),
                        actionButtonsComposable = {
                            i18n {
                                Tooltip(
                                    Modifier.gravity(ComponentGravity.BeforeFirst),
                                    it { "Refresh list" }
                                ) {
                                    Icon(
                                        UIIcons.Refresh,
                                        it { "Refresh list" }
                                    )
                                }
                            }
                        },
                    )
                },
            )
            lazyListItems.addAll(favoriteProjects)
        }

        // The recent list reuses the same projects with the other isFavorite value.
        val recentProjects = viewState.projects.filter { !it.isFavorite }.map { it.toListItem() }

        if (recentProjects.isEmpty()) {
            // The recent placeholder appears only when favorites are also empty. With two
            // favorites and no recent projects, the list holds the favorites header and two
            // entries, with nothing for recent.
            if (favoriteProjects.isEmpty()) {
                lazyListItems.add(
                    ListItem("RecentProjects") {
                        Box(modifier = it.background(LocalColor.current.primaryBackgroundColor)) {
                            ListItemMessage(text = i18n.tr("Recent projects will appear here..."))
                        }
                    },
                )
            }
        } else {

            lazyListItems.add(
                ListItem("RecentProjects") {
                    ColumnHeader(
                        modifier = it.background(headersBackgroundColor),
                        title = i18n.tr("Recent"),
                        singleActionLabel = i18n.tr("Clear"),
                        singleActionOnClick = {
                            scope.launch {
                                // Clear runs in the composition scope, so it is cancelled if the
                                // list leaves composition.
                                projectsViewModel.clearAll()
                            }
                        },
                        titleStyle = UIThemeLocator.current.regularLightText,
                    )
                },
            )

            lazyListItems.addAll(recentProjects)
            // The load-more row sits after the recent entries and only while the view model
            // reports more items. It shows a loader while loading; otherwise it shows a button
            // that asks for the next page.
            if (viewState.isThereMoreRecentItems) {
                lazyListItems.add(
                    ListItem("LoadMore") {
                        if (viewState.isLoading) {
                            LoaderWithLabel(
                                modifier = Modifier.fillMaxWidth().padding(
                                    UIControlCornerRoundness,
                                    UIControlCornerRoundness
                                )
                            )
                        } else {
                            ListButton(
                                text = i18n.tr("See more"),
                                iconKey = UIIcons.ArrowDown,
                                onClick = {
                                    projectsViewModel.nextPage()
                                },
                                alignment = Arrangement.Start
                            )
                        }
                    },
                )
            }
        }
    }

    // scrollableColumnPadding wraps the whole list, while itemsPadding spaces the individual rows.
    Box(modifier = Modifier.padding(scrollableColumnPadding)) {
        ListWithCollapsibleSections(
            items = lazyListItems,
            lazyListState = lazyListState,
            itemsPadding = PaddingValues(
                horizontal = 1.unit,
                vertical = 1.5.unit
            ),
            customScrollbarPadding = DefaultScrollbarPadding,
            showStickyHeader = useStickyHeaders,
        )
    }
    // The dialog is always composed, and its visibility comes from the local state. Closing it
    // copies the reported flag and keeps the path. Remove acts only when a path is stored, and an
    // empty string is shown when there is none.
    NonExistentProjectRemoveDialog(
        isVisible = nonExistentProjectDialogState.isProjectRemoveDialogVisible,
        onWindowClose = {
            nonExistentProjectDialogState = nonExistentProjectDialogState.copy(
                isProjectRemoveDialogVisible = it
            )
        },
        onProjectRemove = {
            nonExistentProjectDialogState.projectPathToRemove?.let { path ->
                projectsViewModel.removeProject(path)
            }
        },
        projectPath = nonExistentProjectDialogState.projectPathToRemove ?: ""
    )
}

/**
 * Shows a centred message whose tagged link switches to the tools list. The click is logged as a
 * mouse-driven switch counter before the switch callback runs.
 */
@Composable
private fun NoProjects(
    statisticsManager: StatisticsManager,
    onSwitchToToolsListRequest: () -> Unit,
) {
    val i18n = LocalI18n.current
    Column(
        modifier = Modifier
            .background(LocalColor.current.surface)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        RegularLightText {
            TaggedText(
                i18n.tr("[link]Install or open an IDE[/link] to create your first project"),
                onLinkClicked = {
                    statisticsManager.logger.log(
                        Fus.Counters.UI.selfTabs,
                        FusEnums.UIAction.SWITCH,
                        FusEnums.UIGenerator.MOUSE
                    )
                    onSwitchToToolsListRequest()
                },
            )
        }
    }
}

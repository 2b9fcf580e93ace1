/*
 * Builds the projects screen from three view-model lists (favorites, local projects and
 * devcontainers), narrows each by the shared search filter and shows them under sticky headers,
 * with the local and devcontainer groups as expandable sections. Each filesystem project becomes a
 * list item that draws one row through Project. Clicking a row starts a launch through
 * openProjectWithErrorHandling and logs a usage counter. A launch result of PathDoesNotExist is
 * stored in this composable's dialog state.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.intellij.psi.codeStyle.MinusculeMatcher
import com.intellij.psi.codeStyle.NameUtil
import com.intellij.util.text.matching.MatchingMode
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.components.layout.Item
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.list.ListItem
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import org.jetbrains.crystal.layout.ColumnHeader
import org.jetbrains.crystal.theme.CrystalPalette

// Keeps the projects whose name or location matches the filter, best matches first;
// a location match counts for less than a name match.
private fun <T : ProjectViewState> List<T>.filterAndSortByPriority(filter: String): List<T> {
    // An empty filter returns the list unchanged and in its original order, with no matcher built.
    if (filter.isEmpty()) return this

    // The leading "*" lets the filter match from any position in the name or location, not only at
    // the start.
    val matcher: MinusculeMatcher = NameUtil.buildMatcher("*$filter", MatchingMode.IGNORE_CASE)

    return filter { project -> listOf(project.name, project.location).any { matcher.matches(it) } }
        .sortedByDescending {
            // For example, a name degree of 100 against a location degree of 200 gives 200 * 0.75
            // = 150 and a key of 150. The Double is truncated by toInt, and the stable sort keeps
            // equal keys in their input order.
            val nameMatch = matcher.matchingDegree(it.name)
            val pathMatch = matcher.matchingDegree(it.location) * 0.75
            maxOf(nameMatch, pathMatch.toInt())
        }
}

@Composable
fun <T : ProjectViewState> Project(
    projectsViewModel: ProjectListViewModel,
    project: T,
    isOpening: Boolean,
    onClick: () -> Unit,
    itemContentPadding: PaddingValues,
    modifier: Modifier = Modifier,
    isContainer: Boolean = false,
    title: @Composable (name: String) -> Unit = { name ->
        val color = if (project.deleted) CrystalPalette.General.secondaryText.current else Color.Unspecified
        ItemTitle(name, titleColor = color)
    }
) {
    // Keyed on project, so Item receives the same lambda across recompositions until the project
    // itself changes.
    val onContextMenuClick = remember(project) {
        { point: DpOffset -> project.onContextMenu(point) }
    }

    // The arguments are positional, so their order must follow Item's parameter list.
    Item(
        project.projectName,
        onClick,
        onContextMenuClick,
        itemContentPadding,
        { modifier },
        isContainer,
        { ItemIcon(project.logoModel, 0.dp, project.deleted) },
        { ItemDivider() },
        {
            title(project.projectName)
            // Container rows show only the title. Other rows add the path line beneath it.
            if (!isContainer) {
                ItemProjectPath(project)
            }
        },
        {
            // Warnings are skipped for deleted projects. They appear only when the view model
            // reports the recent list and the project has an action list view model.
            if (!(project as ProjectViewState).deleted) {
                val isRecentList by projectsViewModel.shouldDisplayRecentProjectsList.collectAsState()
                if (isRecentList) (project as ProjectViewState).projectActionListViewModel?.let {
                    ItemWarnings(
                        it
                    )
                }
            }
        },{
            // While this project's launch is in progress, a spinner is drawn over the row.
            if (isOpening) {
                OnTopOfTheItemAnimation(
                    modifier = Modifier,
                    content = {
                        ProgressIndicator(modifier = Modifier.padding(end = 24.dp))
                    }
                )
            }
        }
    )
}
@Composable
fun ProjectsList(
    projectsViewModel: ProjectListViewModel,
    i18n: I18n,
    itemContentPadding: PaddingValues,
    headersBackgroundColor: Color,
    onProjectLaunched: () -> Unit,
    modifier: Modifier = Modifier
) {
    val scrollState = rememberScalingLazyListState()
    val scope = rememberCoroutineScope()
    // The statistics manager is fetched from the container once and reused for the life of this
    // composable.
    val statisticsManager = remember {
        Application.container.getInstance(StatisticsManager::class.java)
    }
    // Null means no dialog. A launch result of PathDoesNotExist fills it with the project id and
    // path.
    var nonExistentProjectDialogState by remember {
        mutableStateOf<NonExistentProjectDialogState?>(null)
    }
    // Besides the filter text, this state holds the set of project ids being opened, which each
    // row checks.
    val projectViewState by projectsViewModel.searchFilter.collectAsState()
    val favoriteProjects by projectsViewModel.favoriteProjects.collectAsState()
    val localProjects by projectsViewModel.localProjects.collectAsState()
    val containerProjects by projectsViewModel.containerProjects.collectAsState()

    // The item key is the project id as text, so a row keeps its identity when filtering reorders
    // the list.
    fun FileSystemProjectViewState.toListItem(): ListItem = ListItem(projectId.toString()) { modifier ->
        Project(
            projectsViewModel,
            this,
            projectViewState.currentlyOpening.contains(projectId),
            remember(projectsViewModel, this, scope, onProjectLaunched, statisticsManager) {
                {
                    // onProjectLaunched runs for every launch result, including a missing path,
                    // after any dialog state is set.
                    openProjectWithErrorHandling(projectsViewModel, this, scope) { result ->
                        if (result is SafeProjectLauncher.Result.PathDoesNotExist) {
                            nonExistentProjectDialogState = NonExistentProjectDialogState(result.projectId, result.path)
                        }
                        onProjectLaunched()
                    }
                    // The counter is logged as a mouse-driven LAUNCH as soon as the launch starts,
                    // whatever its later result.
                    statisticsManager.logger.logVararg(Fus.Counters.UI.projects) {
                        action = FusEnums.UIAction.LAUNCH
                        generator = FusEnums.UIGenerator.MOUSE
                    }
                }
            },
            itemContentPadding,
            modifier,
            title = { name ->
                ItemTitle(
                    name,
                    titleColor = if (deleted) CrystalPalette.General.secondaryText.current else Color.Unspecified
                )
            }
        )
    }

    ListScaffold(
        modifier,
        scrollState,
        scrollIndicatorMargin = PaddingValues(end = 6.dp, top = 8.dp, bottom = 8.dp)
    ) {
        // The same filter text narrows all three groups.
        val filter = projectViewState.searchFilter

        val favorites = favoriteProjects.filterAndSortByPriority(filter)
        // The favorites header is added only when at least one favorite matches, so no empty group
        // shows. Local and devcontainer lists go to expandableSection even when empty.
        if (favorites.isNotEmpty()) {
            items(listOf(ListItem("Favorites", sticky = true) { modifier ->
                ColumnHeader(i18n.tr("Favorites"), modifier.background(headersBackgroundColor)) {
                    Text(i18n.tr("Favorites"))
                }
            }))
            items(favorites.map { it.toListItem() })
        }

        // expandableSection passes the header the current expanded flag and a click handler for
        // toggling it. Rows come from the filtered local list.
        expandableSection(
            key = "Local",
            items = localProjects.filterAndSortByPriority(filter),
            header = { expanded, onClick ->
                ListItem("Local", sticky = true) { modifier ->
                    ColumnHeader(
                        i18n.tr("List of local projects"),
                        modifier.background(headersBackgroundColor),
                        expandable = true,
                        expanded = expanded,
                        onClick = onClick
                    ) {
                        Text(i18n.tr("Local"))
                    }
                }
            },
            item = { it.toListItem() }
        )

        // Built the same way as the local section, under its own key and header, from the filtered
        // container list.
        expandableSection(
            key = "Devcontainers",
            items = containerProjects.filterAndSortByPriority(filter),
            header = { expanded, onClick ->
                ListItem("Devcontainers", sticky = true) { modifier ->
                    ColumnHeader(
                        i18n.tr("Devcontainers"),
                        modifier.background(headersBackgroundColor),
                        expandable = true,
                        expanded = expanded,
                        onClick = onClick
                    ) {
                        Text(i18n.tr("Devcontainers"))
                    }
                }
            },
            item = { it.toListItem() }
        )
    }
}

/*
 * Renders the projects screen as one keyboard-navigable lazy list built from the view model's
 * state. The list holds a favorites group, a collapsible local group and one collapsible group per
 * Space instance, each narrowed by the text filter. Items are appended in display order, so a
 * header's position in the list is also the index that scrolls back to it. Opening a project sets
 * that row's opening flag, logs statistics and asks the view model to open it after a delay. Each
 * group's expanded flag is read from and written to storage, keyed by "Local" or by the Space
 * domain, and a given domain can be scrolled into view once.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.core.animateIntAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.accounts.space
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.tools.ProjectPath
import com.jetbrains.toolbox.tools.ToolStatus
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalStorageManager
import com.jetbrains.toolbox.ui.components.layout.VerticalScrollable
import com.jetbrains.toolbox.ui.components.layout.getTitleIconContent
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.crystal.SECONDARY_TEXT_COLOR
import org.jetbrains.crystal.animations.RESETTABLE_STATE_TIMEOUT
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.layout.ColumnHeader
import org.jetbrains.crystal.layout.DEFAULT_BLINKER_SIZE
import org.jetbrains.crystal.layout.DefaultScrollbarPaddings as defaultScrollbarPaddings

/**
 * Serves both as the delay before the view model opens a project and as the duration handed to the
 * holder of opening flags, so the opening indicator and the actual open share one timeout.
 */
private val openingStateDuration = RESETTABLE_STATE_TIMEOUT

/**
 * Inline text content that draws the Space tool icon filling its placeholder, built once at top
 * level through getTitleIconContent.
 */
internal val titleSpaceIconContent: Map<String, InlineTextContent> = getTitleIconContent {
    ToolIcon(ToolboxIcons.Space, Modifier.fillMaxSize())
}

/**
 * An empty filter means stored expand flags apply and Space instances without projects stay
 * listed. locateSpaceProjectsForDomain is matched against each Space instance's domain, and
 * onProjectLaunched runs synchronously at the start of every open, before the delayed open.
 */
@Composable
fun ProjectsList(
    projectsViewModel: ProjectListViewModel,
    toolStatusPerProject: Map<ProjectPath, ToolStatus>,
    filter: String = "",
    locateSpaceProjectsForDomain: String? = null,
    onSpaceProjectsLocated: () -> Unit = {},
    onProjectLaunched: () -> Unit = {}
) {
    // Any change in the view model's state recomposes this function and rebuilds the whole item
    // list from scratch.
    val projectViewState by projectsViewModel.state.collectAsState()
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current
    val storageManager = LocalStorageManager.current

    val uriHandler = LocalUriHandler.current
    // Storage is collected so expand flags follow stored values; header clicks copy this
    // composition-time snapshot when persisting.
    val storage by storageManager.storage.collectAsState()
    val scope = rememberCoroutineScope()
    // One list state is shared by the scrollbar, the lazy column, the header clicks and the locate
    // effect, so all of their scrolls act on the same list.
    val lazyListState = rememberLazyListState()

    // Shared by mouse and Enter activation, which differ only in the UI generator logged. isRecent
    // is always false, and isStarred is true whenever the project id is among the favorites, even
    // when the project was opened from the local group.
    fun openProjectWithErrorHandling(
        project: FileSystemProjectViewState,
        UIGenerator: FusEnums.UIGenerator
    ) {
        onProjectLaunched()
        statisticsManager.logProjectOpened(
            UIParent = FUSProjectUtils.FUSProjectState.NONE,
            isRecent = false,
            isStarred = projectViewState.favoriteProjects.any { it.projectId == project.projectId },
            projectState = project.project,
            UIGenerator = UIGenerator
        )
        // The open runs in the composition's coroutine scope after the delay; if this composable
        // leaves composition first, the scope is cancelled and openProject is never called.
        scope.launch {
            delay(openingStateDuration)
            projectsViewModel.openProject(project)
        }
    }

    // Favorites and local projects are filtered separately, so one project may appear in both
    // groups.
    val favoriteProjects = projectViewState.favoriteProjects.filterAndSortByPriority(filter)
    val notFavoriteProjects = projectViewState.fileSystemProjects.filterAndSortByPriority(filter)
    // Without a filter every Space instance is kept, even one without projects
    val spaceProjects = projectViewState.spaceProjects.mapValues { it.value.filterAndSortByPriority(filter) }
        .filterNot { (_, list) -> filter.isNotEmpty() && list.isEmpty() }

    // With no filter, Space instances are kept even when empty, so a signed-in instance with zero
    // projects still prevents the empty placeholder.
    if (favoriteProjects.isEmpty() && notFavoriteProjects.isEmpty() && spaceProjects.isEmpty()) {
        NoProjects(filter)
        return
    }

    // Created once per composition with the same scope and duration as the delayed open;
    // rememberResettableListState is then given the current view state on every recomposition.
    val resettableStatesHolder = remember { ResettableStatesHolder(scope, openingStateDuration) }
    resettableStatesHolder.rememberResettableListState(projectViewState)

    // Rebuilt on every composition; the order of add calls fixes item indices, which the headers
    // and the locate effect use as scroll targets.
    val projectsList = mutableListOf<ListItem>()

    if (favoriteProjects.isNotEmpty()) {
        projectsList.add(ListItem("favorites", header = true) {
            ColumnHeader(
                i18n.tr("Favorites"),
                modifier = Modifier.background(MaterialTheme.colors.surface)
            )
        })

        // Without a filter, the favorites are sorted again by lowercased name, so they end up in
        // case-insensitive alphabetical order; with a filter, the priority order is kept.
        for (project in if (filter.isEmpty()) favoriteProjects.sortedBy { it.name.lowercase() } else favoriteProjects) {
            // Each project's opening flag comes from the holder as a delegated state, so setting
            // it to true recomposes the row with isOpening on.
            var openingState by resettableStatesHolder.getOrPut(project, scope)
            val onEnter = {
                openingState = true
                openProjectWithErrorHandling(project, FusEnums.UIGenerator.HOTKEY)
            }
            val onClick = {
                openingState = true
                openProjectWithErrorHandling(project, FusEnums.UIGenerator.MOUSE)
            }
            // Projects with no entry in the tool status map show UNKNOWN.
            val status = toolStatusPerProject[ProjectPath(project.projectId)] ?: ToolStatus.UNKNOWN

            projectsList.add(ListItem(
                project.projectId,
                header = false,
                onEnter = onEnter,
                content = { isHighlighted ->
                    Project(
                        vm = projectsViewModel,
                        project = project,
                        toolStatus = status,
                        isHighlighted = isHighlighted,
                        isOpening = openingState,
                        onClick = onClick,
                        contextMenuContent = {
                            ProjectContextMenu(
                                project = project,
                                i18n = i18n,
                            )
                        }
                    )
                }
            ))
        }
    }

    // Group of all non-favorite file system projects, which can be collapsed with an animation.
    if (notFavoriteProjects.isNotEmpty()) {
        // Re-created when the filter changes: with no filter it starts from the stored "Local"
        // flag (true if absent), and with any filter it starts expanded. Example: stored false,
        // filter "ab" gives expanded, and clearing the filter gives collapsed again.
        var listExpandedState by remember(filter) {
            mutableStateOf(
                if (filter.isEmpty()) storage.displayProjectLists.get("Local") ?: true else true
            )
        }

        // The number of rendered rows is animated rather than switched, so collapsing 10 projects
        // counts down from 10 to 0 over 250 ms and rows disappear one by one.
        val size by animateIntAsState(
            if (!listExpandedState) 0 else notFavoriteProjects.size,
            defaultTween(250)
        )

        // The header's index equals the number of items already added, e.g. the favorites header
        // plus 3 favorites gives index 4.
        val headerIndex = projectsList.lastIndex + 1
        projectsList.add(headerIndex, ListItem("Local", header = true) {
            ColumnHeader(
                i18n.tr("Local"),
                hint = i18n.tr("List of local projects"),
                modifier = Modifier.background(MaterialTheme.colors.surface),
                expandable = true,
                expanded = listExpandedState,
                onClick = {
                    listExpandedState = !listExpandedState

                    scope.launch {
                        // Persists the new flag merged into the existing map, then scrolls back to
                        // the header so a collapsed group does not leave the view scrolled past
                        // its end.
                        storageManager.updateStorage(
                            storage.copy(displayProjectLists = storage.displayProjectLists + ("Local" to listExpandedState))
                        )
                        lazyListState.animateScrollToItem(headerIndex)
                    }
                }
            )
        })

        // The animated count can briefly exceed the current list size, e.g. when a narrower filter
        // drops the list from 10 to 4 while the animation is still near 10; the bounds check skips
        // the surplus indices.
        repeat(size) {
            if (it < notFavoriteProjects.size) {
                val project = notFavoriteProjects[it]
                var openingState by resettableStatesHolder.getOrPut(project, scope)
                val status = toolStatusPerProject[ProjectPath(project.projectId)] ?: ToolStatus.UNKNOWN
                projectsList.add(ListItem(project.projectId,
                    onEnter = {
                        openingState = true
                        openProjectWithErrorHandling(project, FusEnums.UIGenerator.HOTKEY)
                    },
                    content = { isHighlighted ->
                        Project(
                            vm = projectsViewModel,
                            project = project,
                            toolStatus = status,
                            isHighlighted = isHighlighted,
                            isOpening = openingState,
                            onClick = {
                                openingState = true
                                openProjectWithErrorHandling(project, FusEnums.UIGenerator.MOUSE)
                            },
                            contextMenuContent = {
                                ProjectContextMenu(
                                    project = project,
                                    i18n = i18n,
                                )
                            }
                        )
                    })
                )
            }
        }
    }

    // space projects
    val indexOfSpaceProjectsGroupToLocateState = remember { mutableStateOf(-1) }
    // Each Space instance adds a header keyed by its domain, then either a "no projects" row or
    // its project rows; -1 in the locate state means no header index has been recorded.
    spaceProjects
        .forEach { (spaceInstanceViewState, projects) ->
            val domain = spaceInstanceViewState.domain
            // Same initial-state rule as the local group, but the stored flag is looked up by this
            // instance's domain.
            var listExpandedState = remember(filter) {
                mutableStateOf(
                    if (filter.isEmpty()) storage.displayProjectLists.get(domain) ?: true else true
                )
            }
            // Animates the number of visible rows toward the project count or zero, as for the
            // local group.
            val listSizeState = animateIntAsState(
                if (listExpandedState.value) projects.size else 0,
                defaultTween(250)
            )
            val organizationName = spaceInstanceViewState.organizationName
            // Index of this instance's header, used both for scrolling back after a toggle and as
            // the target of the locate effect.
            val headerIndex = projectsList.lastIndex + 1
            projectsList.add(headerIndex, ListItem(domain, header = true) {
                ColumnHeader(
                    i18n.tr("List of projects from {{organizationName}}", "organizationName" to organizationName),
                    modifier = Modifier.background(MaterialTheme.colors.surface),
                    expandable = true,
                    expanded = listExpandedState.value,
                    onClick = {
                        listExpandedState.value = !listExpandedState.value

                        scope.launch {
                            storageManager.updateStorage(
                                storage.copy(displayProjectLists = storage.displayProjectLists + (domain to listExpandedState.value))
                            )
                            lazyListState.animateScrollToItem(headerIndex)
                        }
                    },
                    endContent = {
                        Text(organizationName)
                    }
                )
            })
            // Recording the index changes state that keys the LaunchedEffect below, which starts
            // the scroll to this group.
            if (domain == locateSpaceProjectsForDomain) {
                indexOfSpaceProjectsGroupToLocateState.value = headerIndex
            }

            // The Space accounts flow is read here, in composable scope, and only collected inside
            // the "no projects" row.
            val accounts = LocalAccountManager.current.space.accounts

            // The placeholder row appears only while the group is expanded; its key adds a suffix
            // so it cannot clash with the header keyed by the bare domain.
            if (listExpandedState.value && projects.isEmpty()) {
                projectsList.add(ListItem("$domain-no-projects") {
                    CompositionLocalProvider(
                        LocalTextStyle provides MaterialTheme.typography.body1.copy(color = SECONDARY_TEXT_COLOR.current)
                    ) {
                        // The message can be clicked only while at least one Space account exists,
                        // and a click opens the instance's domain over https.
                        val spaceAccounts by accounts.collectAsState()
                        Text(
                            i18n.tr("No projects found"),
                            modifier = Modifier.clickable(enabled = spaceAccounts.isNotEmpty()) {
                                uriHandler.openUri("https://${spaceInstanceViewState.domain}")
                            }
                        )
                    }
                })
            }
            // Same bounds check as the local group; Space rows have no onEnter handler and no
            // opening flag.
            repeat(listSizeState.value) {
                if (it < projects.size) {
                    val project = projects[it]

                    projectsList.add(ListItem(project.projectId, content = { isHighlighted ->
                        SpaceProject(
                            vm = projectsViewModel,
                            project = project,
                            isHighlighted = isHighlighted,
                            openInBrowser = {}
                        )
                    }))
                }
            }
        }

    // The same bottom padding is given to the scroll container and to the lazy column inside it.
    val columnPadding = PaddingValues(bottom = DEFAULT_BLINKER_SIZE)
    VerticalScrollable(
        scrollbarAdapter = rememberScrollbarAdapter(lazyListState),
        modifier = Modifier.fillMaxSize(),
        contentPadding = columnPadding,
        scrollbarPaddings = PaddingValues(start = defaultScrollbarPaddings.calculateStartPadding(LocalLayoutDirection.current),
            top = defaultScrollbarPaddings.calculateTopPadding(),
            end = defaultScrollbarPaddings.calculateEndPadding(LocalLayoutDirection.current),
            bottom = defaultScrollbarPaddings.calculateBottomPadding())
    ) {

        // Receives the assembled items, the shared list state and the filter, so keyboard
        // navigation walks the same order as the rendered list.
        LazyColumnWithKeyboardNavigation(
            list = projectsList,
            lazyListState = lazyListState,
            filter = filter,
            contentPadding = columnPadding
        )
    }

    // Restarts whenever the requested domain or the recorded header index changes. It waits 250
    // ms, scrolls to the header, waits again, clears the index to -1 and notifies the caller. If
    // no Space domain matched, the index stays -1 and the callback is never called.
    LaunchedEffect(locateSpaceProjectsForDomain, indexOfSpaceProjectsGroupToLocateState.value) {
        if (locateSpaceProjectsForDomain != null && indexOfSpaceProjectsGroupToLocateState.value > -1) {
            val animationDelay = 250L
            delay(animationDelay)
            lazyListState.animateScrollToItem(indexOfSpaceProjectsGroupToLocateState.value)
            delay(animationDelay)
            indexOfSpaceProjectsGroupToLocateState.value = -1
            onSpaceProjectsLocated()
        }
    }
}

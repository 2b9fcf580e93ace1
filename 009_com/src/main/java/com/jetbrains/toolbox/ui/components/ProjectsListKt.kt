/*
 * Builds the project list screen in Compose from the filtered, priority-sorted projects of a
 * ProjectsModel. It splits them into a favorites section, a collapsible Local section and one
 * collapsible section per Space domain, and flattens them into one list of ListItem rows for a
 * keyboard-navigable lazy column. The row list is rebuilt on every recomposition, so each header's
 * index is the row count at the moment that header is appended. Each section's expanded flag is
 * remembered state seeded from stored preferences and written back through the storage manager
 * when its header is clicked. A launched effect scrolls to a requested Space domain's header once
 * that index is recorded, then reports back through a callback.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.core.animateIntAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import com.jetbrains.toolbox.accounts.space
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.datamodel.project.ProjectsModel
import com.jetbrains.toolbox.datamodel.project.RemoteProject
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalApplicationManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.LocalServiceManager
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalStorageManager
import com.jetbrains.toolbox.ui.LocalToolLauncher
import com.jetbrains.toolbox.ui.LocalToolManager
import com.jetbrains.toolbox.ui.components.layout.getTitleIconContent
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.crystal.SECONDARY_TEXT_COLOR
import org.jetbrains.crystal.animations.RESETTABLE_STATE_TIMEOUT
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.layout.ColumnHeader
import org.jetbrains.crystal.layout.DEFAULT_BLINKER_SIZE
import org.jetbrains.crystal.layout.DefaultScrollbarPaddings
import org.jetbrains.crystal.layout.VerticalScrollable

/**
 * Duration handed to the resettable states holder for the per-project opening flags.
 */
private val openingStateDuration = RESETTABLE_STATE_TIMEOUT

/**
 * Inline text content built by getTitleIconContent, with SpaceIcon as the rendered content.
 */
internal val titleSpaceIconContent: Map<String, InlineTextContent> = getTitleIconContent {
    SpaceIcon()
}

/**
 * The filter narrows and sorts the projects, and a non-empty filter forces every section open.
 * locateSpaceProjectsForDomain asks for a scroll to that domain's header, and
 * onSpaceProjectsLocated fires once that scroll is done.
 */
@Composable
fun ProjectsList(
    projectsModel: ProjectsModel,
    filter: String = "",
    lazyListState: LazyListState = rememberLazyListState(),
    locateSpaceProjectsForDomain: String? = null,
    onSpaceProjectsLocated: () -> Unit = {},
    onProjectLaunched: () -> Unit = {}
) {
    val i18n = LocalI18n.current
    val applicationManager = LocalApplicationManager.current
    val statisticsManager = LocalStatisticsManager.current
    val storageManager = LocalStorageManager.current
    val osIntegration = LocalOsIntegration.current
    // Snapshot of stored preferences, read for default section states and copied when a section's
    // state is saved.
    val storage by storageManager.storage.collectAsState()
    val scope = rememberCoroutineScope()
    val serviceInstances = LocalServiceManager.current.serviceInstances.collectAsState()
    val toolLauncher = LocalToolLauncher.current
    val settings by LocalSettingsManager.current.settings.collectAsState()
    val useNewInstallLocation = settings.internal.useNewInstallLocation
    val toolManager = LocalToolManager.current

    // With no matching projects only NoProjects is shown; the early return also skips the scroll
    // effect at the end.
    val projects = projectsModel.filterAndSortByPriority(filter)
    if (projects.isEmpty()) return NoProjects(filter)

    val localProjects = projects.filterIsInstance<LocalProject>()
    val spaceProjects = projects.filterIsInstance<RemoteProject>()

    // Remembered across recompositions, so the opening flags of projects survive rebuilding the
    // row list.
    val resettableStatesHolder = remember { ResettableStatesHolder<Project>(scope, openingStateDuration) }

    resettableStatesHolder.rememberResettableListState(projectsModel)

    val spaceInstances = serviceInstances.value.filterIsInstance<SpaceServiceInstance>()
    val projectsByInstanceDomain = spaceProjects.groupBy { it.domain }
    // Maps each Space instance domain to whether any remote project carries that domain; for
    // example, instances on domains A and B with projects only on A give A to true and B to false.
    val availableProjectsByInstanceDomain = spaceInstances.associate { it.domain to !projectsByInstanceDomain[it.domain].isNullOrEmpty() }
    // Favorites and the rest are shown in separate sections; the partition keeps the model's
    // priority order within each half.
    val (favoritedLocalProjects, notFavoritedLocalProjects) = localProjects.partition { it.favorite }

    val projectsListItems: MutableList<ListItem> = mutableListOf()

    // Domains of the known Space instances, passed to every local row's SpaceInstanceLabel.
    val spaceInstanceDomains = spaceInstances.map { it.domain }
    if (favoritedLocalProjects.isNotEmpty()) {
        // Sticky header rows stay pinned while their section scrolls; the favorites header is not
        // collapsible.
        projectsListItems += ListItem("favorites", stickyPrimary = true) {
            ColumnHeader(i18n.tr("Favorites"), Modifier.background(MaterialTheme.colors.surface))
        }
        // Favorites ignore the priority order and are sorted by name case-insensitively, so Beta,
        // alpha becomes alpha, Beta.
        favoritedLocalProjects.sortedBy { it.name.lowercase() }.forEach { project ->
            val projectOpen = resettableStatesHolder.getOrPut(project, scope)
            // onEnter gives keyboard selection the same launch action as clicking the row.
            projectsListItems += ListItem(
                "${project.key()}",
                onEnter = {
                    launchProjectOnClick(project, projectOpen, statisticsManager, useNewInstallLocation, applicationManager, scope, toolManager, toolLauncher, onProjectLaunched)
                }
            ) {
                Project(
                    project,
                    it,
                    isOpening = projectOpen.value,
                    useNewInstallLocation = useNewInstallLocation,
                    onClick = {
                        launchProjectOnClick(project, projectOpen, statisticsManager, useNewInstallLocation, applicationManager, scope, toolManager, toolLauncher, onProjectLaunched)
                    },
                ) {
                    SpaceInstanceLabel(project, spaceInstanceDomains, i18n)
                }
            }
        }
    }

    if (notFavoritedLocalProjects.isNotEmpty()) {
        val filterIsNotEmpty = filter.isNotEmpty()
        // Keyed on the filter, so a new filter resets the flag: it is true while filtering,
        // otherwise the saved Local preference, or true if none is stored.
        val displayInstanceProjects = remember(filter) { mutableStateOf(if (filterIsNotEmpty) true else storage.displayProjectLists["Local"] ?: true) }
        val listSize = displayInstanceProjects.value
        // Animates the number of visible rows instead of hiding them all at once; collapsing eight
        // projects counts the target down from 8 to 0 over 250 ms, and take() shows that many
        // rows.
        val availableListSize = animateIntAsState(
            if (listSize.not()) 0 else notFavoritedLocalProjects.size,
            animationSpec = defaultTween(250)
        )
        // lastIndex plus one equals the current size, so the header is appended, and this index is
        // where it lands.
        val indexOfLocalGroup = projectsListItems.lastIndex.plus(1)
        projectsListItems.add(
            index = indexOfLocalGroup,
            element = ListItem("Local", stickyPrimary = true) {
                ColumnHeader(
                    i18n.tr("Local"),
                    Modifier.background(MaterialTheme.colors.surface),
                    isExpandable = true,
                    isExpanded = displayInstanceProjects.value,
                    onClick = {
                        displayInstanceProjects.value = !displayInstanceProjects.value
                        scope.launch {
                            // Stores the new flag under the Local key. If the section was
                            // collapsed while the view was scrolled past its header, it scrolls
                            // back to the header so the view does not sit below the shrinking
                            // list.
                            storageManager.saveStorage(storage.copy(displayProjectLists = storage.displayProjectLists + ("Local" to displayInstanceProjects.value)))
                            if (!displayInstanceProjects.value && lazyListState.firstVisibleItemIndex > indexOfLocalGroup) {
                                lazyListState.scrollToItem(indexOfLocalGroup)
                            }
                        }
                    },
                )
            }
        )

        // Non-favorite local projects keep the model's priority order; only the animated count of
        // them is emitted.
        notFavoritedLocalProjects.take(availableListSize.value).forEach { project ->
            val projectOpen = resettableStatesHolder.getOrPut(project, scope)
            projectsListItems += ListItem(
                "${project.key()}",
                onEnter = {
                    launchProjectOnClick(project, projectOpen, statisticsManager, useNewInstallLocation, applicationManager, scope, toolManager, toolLauncher, onProjectLaunched)
                }
            ) {
                Project(
                    project,
                    it,
                    isOpening = projectOpen.value,
                    useNewInstallLocation = useNewInstallLocation,
                    onClick = {
                        projectOpen.value = true
                        launchProjectOnClick(project, projectOpen, statisticsManager, useNewInstallLocation, applicationManager, scope, toolManager, toolLauncher, onProjectLaunched)
                    },
                ) {
                    SpaceInstanceLabel(project, spaceInstanceDomains, i18n)
                }
            }
        }
    }

    // Index of the header to scroll to for locateSpaceProjectsForDomain; -1 means no scroll is
    // pending.
    val indexOfSpaceProjectsGroupToLocate = remember { mutableStateOf(-1) }

    // Instances are grouped by domain, so several instances on one domain share one section, named
    // after the first of them.
    spaceInstances.groupBy { it.domain }.forEach { (domain, domainInstances) ->
        val filteredProjects = projectsByInstanceDomain[domain]?.let { sortSpaceProjects(it, filter) } ?: emptyList()
        val instanceName = domainInstances.firstOrNull()?.name ?: ""
        val filterIsNotEmpty = filter.isNotEmpty()
        // Same rule as the Local section, but the saved preference is keyed by domain.
        val displayInstanceProjects = remember(filter) { mutableStateOf(if (filterIsNotEmpty) true else storage.displayProjectLists[domain] ?: true) }
        val listSize = displayInstanceProjects.value
        val filteredProjectsSize = filteredProjects.size
        val availableListSize = animateIntAsState(
            if (listSize) filteredProjectsSize else 0,
            animationSpec = defaultTween(250)
        )
        // This section's header index, captured for the collapse scroll-back and the locate
        // request.
        val indexOfSpaceProjectsGroup = projectsListItems.lastIndex.plus(1)
        projectsListItems.add(
            index = indexOfSpaceProjectsGroup,
            element = ListItem(domain, stickyPrimary = true) {
                ColumnHeader(
                    Modifier.background(MaterialTheme.colors.surface),
                    isExpandable = true,
                    isExpanded = displayInstanceProjects.value,
                    onClick = {
                        displayInstanceProjects.value = !displayInstanceProjects.value
                        scope.launch {
                            // Persists the flag under the domain key, then scrolls back to the
                            // header if the collapse happened while scrolled past it.
                            storageManager.saveStorage(storage.copy(displayProjectLists = storage.displayProjectLists + (domain to displayInstanceProjects.value)))
                            if (!displayInstanceProjects.value && lazyListState.firstVisibleItemIndex > indexOfSpaceProjectsGroup) {
                                lazyListState.scrollToItem(indexOfSpaceProjectsGroup)
                            }
                        }
                    },
                ) {
                    Text(instanceName)
                }
            }
        )
        // Writing this state changes the effect's key, which starts the locate scroll once the
        // index is known.
        if (domain == locateSpaceProjectsForDomain) {
            indexOfSpaceProjectsGroupToLocate.value = indexOfSpaceProjectsGroup
        }

        val accounts = LocalAccountManager.current.space.accounts
        // An expanded instance without any projects gets a placeholder row instead
        if (listSize && availableProjectsByInstanceDomain[domain] == false) {
            // Its key is suffixed so it cannot clash with the header row, which is keyed by the
            // bare domain.
            projectsListItems += ListItem("$domain-no-projects") {
                CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body1.copy(color = SECONDARY_TEXT_COLOR.current)) {
                    NoSpaceProjects(spaceInstances, domain, accounts, i18n, osIntegration)
                }
            }
        }

        filteredProjects.take(availableListSize.value).forEach { project ->
            val isAlreadyCloned = localProjects.any {
                it.vcsInfo.any { info -> info.remoteUrl == project.remoteUrl }
            }
            val spaceProjectKey = project.key()
            projectsListItems += ListItem(spaceProjectKey) {
                SpaceProject(project, isAlreadyCloned)
            }

        }
    }

    val layoutDirection = LocalLayoutDirection.current
    val columnPadding = PaddingValues(bottom = DEFAULT_BLINKER_SIZE)

    // The scrollbar padding resolves the start and end defaults against the current layout
    // direction before passing them on.
    VerticalScrollable(
        scrollbarAdapter = rememberScrollbarAdapter(lazyListState),
        modifier = Modifier.fillMaxSize(),
        contentPadding = columnPadding,
        scrollbarPadding = PaddingValues(
            DefaultScrollbarPaddings.calculateStartPadding(layoutDirection),
            DefaultScrollbarPaddings.calculateTopPadding(),
            DefaultScrollbarPaddings.calculateEndPadding(layoutDirection),
            DefaultScrollbarPaddings.calculateBottomPadding()
        ),
    ) {
        // hasFilter tells the column whether a filter is active; the bottom padding keeps the last
        // row clear by DEFAULT_BLINKER_SIZE.
        LazyColumnWithKeyboardNavigation(
            projectsListItems,
            state = lazyListState,
            hasFilter = filter.isNotEmpty(),
            contentPadding = columnPadding
        )
    }

    // Scrolls to the requested Space group once, then clears the request and reports it as located
    LaunchedEffect(locateSpaceProjectsForDomain, indexOfSpaceProjectsGroupToLocate.value) {
        // Runs only when a domain was requested and its header was found. The 250 ms pauses match
        // the sections' 250 ms tween, and resetting the index to -1 stops the scroll from
        // repeating.
        if (locateSpaceProjectsForDomain != null && indexOfSpaceProjectsGroupToLocate.value > -1) {
            delay(250)
            lazyListState.animateScrollToItem(indexOfSpaceProjectsGroupToLocate.value)
            delay(250)
            indexOfSpaceProjectsGroupToLocate.value = -1
            onSpaceProjectsLocated()
        }
    }
}

/*
 * Builds the projects list screen: it filters the view model's favorite, local and per-instance
 * project lists by the search text, then turns them into one flat list of ListItem rows with
 * headers. The list is handed to ListWithCollapsibleSections, and list indices are recorded along
 * the way so that sections can be scrolled into view. Clicking a local project starts it through
 * openProjectWithErrorHandling, which switches that row's "Opening…" state on and off. When
 * nothing matches, NoProjects is shown instead of the list.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import com.intellij.psi.codeStyle.NameUtil
import com.jetbrains.toolbox.accounts.space
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.components.layout.ColumnHeader
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.components.layout.DefaultGatewayMiddleItemContentPadding
import com.jetbrains.toolbox.ui.components.list.ListItem
import com.jetbrains.toolbox.ui.components.list.collapsibleSection
import com.jetbrains.toolbox.ui.components.list.ListWithCollapsibleSections
import com.jetbrains.toolbox.ui.navigation.ProjectAddToFavorites
import com.jetbrains.toolbox.ui.navigation.ProjectHide
import com.jetbrains.toolbox.ui.components.MenuItemWithHotkey
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectAction
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.SpaceInstanceViewState
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.crystal.HotkeyTooltip
import org.jetbrains.crystal.HotkeyEffect
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.Tooltip
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.animations.RESETTABLE_STATE_TIMEOUT
import org.jetbrains.crystal.DefaultTabHeight as defaultTabHeight
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.Favorite as favorite
import org.jetbrains.crystal.icons.icon.FavoriteOutlined as favoriteOutlined
import org.jetbrains.crystal.layout.DefaultScrollablePadding as defaultScrollablePadding
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Handed to ResettableStatesHolder as its duration, for the per-project opening flags kept in
 * ProjectsList.
 */
private val openingStateDuration: Duration = 45.seconds

/**
 * Runs the launch in the given scope, so the caller's click handler returns at once.
 */
fun openProjectWithErrorHandling(
    model: ProjectListViewModel,
    fileSystemProjectViewState: FileSystemProjectViewState,
    onOpeningStateChanged: (Boolean) -> Unit,
    scope: CoroutineScope,
    onProjectLaunched: () -> Unit,
) {
    // The opening flag is set before the launch call, so the row shows "Opening…" while the call
    // runs. After the call returns, the flag stays on for RESETTABLE_STATE_TIMEOUT before it is
    // cleared.
    scope.launch {
        onOpeningStateChanged(true)
        model.launchProjectWithDefaultMethod(fileSystemProjectViewState.projectId)
        // The caller is notified as soon as the launch call returns, before the delay, not when
        // the label fades.
        onProjectLaunched()
        delay(RESETTABLE_STATE_TIMEOUT)
        onOpeningStateChanged(false)
    }
}

/**
 * The list order is fixed: the favorites header and rows come first, then the Local section, then
 * one collapsible section per instance in spaceProjects. The scroll helpers store list indices, so
 * they depend on this order.
 */
@Composable
fun ProjectsList(
    projectsViewModel: ProjectListViewModel,
    filter: String = "",
    showNoProjectsBody: Boolean = filter.isEmpty(),
    scrollableColumnPadding: PaddingValues = defaultScrollablePadding,
    useStickyHeaders: Boolean = false,
    headersBackgroundColor: Color = Color.Transparent,
    itemContentPadding: PaddingValues = DefaultGatewayMiddleItemContentPadding,
    locateSpaceProjectsForDomain: String? = null,
    onSpaceProjectsLocated: () -> Unit = {},
    onProjectLaunched: () -> Unit = {},
    onSwitchToToolsListRequest: () -> Unit = {},
) {
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    val projectViewState: ProjectListViewState by projectsViewModel.state.collectAsState()
    val scope = rememberCoroutineScope()
    val lazyListState = rememberLazyListState()
    // A non-empty filter passes true, which forces every section open so that matches are not
    // hidden. With no filter, null passes no override.
    val sectionsExpanded: Boolean? = if (filter.isNotEmpty()) true else null
    // Created once per composition. rememberResettableListState is called again on every
    // recomposition with the latest state, and toListItem reads per-project states from the same
    // holder.
    val resettableStatesHolder = remember { ResettableStatesHolder<ProjectViewState>(scope, openingStateDuration) }
    resettableStatesHolder.rememberResettableListState(projectViewState)

    // The second sort replaces the relevance order from filterAndSortByPriority. Favorites are
    // always alphabetical, ignoring case, so "alpha" comes before "Beta" whatever their match
    // scores.
    val favoriteProjects = projectViewState.favoriteProjects
        .filterAndSortByPriority(filter)
        .sortedBy { it.name.lowercase() }

    // Keeps relevance order while filtering, and the view model's order when the filter is empty.
    val notFavoriteProjects = projectViewState.fileSystemProjects
        .filterAndSortByPriority(filter)

    // With a filter, an instance whose projects all fail to match is dropped. With an empty
    // filter, empty groups stay, so their section can still show the NoSpaceProjects footer.
    val spaceProjects = projectViewState.spaceProjects
        .mapValues { it.value.filterAndSortByPriority(filter) }
        .filterValues { filter.isEmpty() || it.isNotEmpty() }

    val areThereAnyProjects =
        favoriteProjects.isNotEmpty() || notFavoriteProjects.isNotEmpty() || spaceProjects.isNotEmpty()

    // Only the empty-state view is composed. The early return also skips the list and the
    // LaunchedEffect below.
    if (!areThereAnyProjects) {
        NoProjects(showBody = showNoProjectsBody, onSwitchToToolsListRequest = onSwitchToToolsListRequest)
        return
    }

    // The row's opening flag comes from resettableStatesHolder, so the "Opening…" label belongs to
    // that project. A click launches the project and then logs a LAUNCH counter.
    fun toListItem(project: FileSystemProjectViewState): ListItem = ListItem(
        key = project.projectId,
        content = { modifier: Modifier ->
            var openingState by resettableStatesHolder.getOrPut(project, scope)
            Project(
                model = projectsViewModel,
                project = project,
                opening = openingState,
                onClick = {
                    openProjectWithErrorHandling(projectsViewModel, project, { openingState = it }, scope, onProjectLaunched)
                    statisticsManager.logger.logVararg(Fus.Counters.UI.projects) {
                        action = FusEnums.UIAction.LAUNCH
                        generator = FusEnums.UIGenerator.MOUSE
                    }
                },
                itemContentPaddings = itemContentPadding,
                modifier = modifier,
                titleContent = { ProjectTitleText(name = it) },
            )
        }
    )


    // Filled in order. Each section's start index is read from projectsList.size just before the
    // section is appended.
    val projectsList = mutableListOf<ListItem>()
    if (favoriteProjects.isNotEmpty()) {

        // The favorites header is added only when at least one favorite survives the filter.
        projectsList.add(ListItem(
            key = "favorites",
            false,
            sticky = true,
            content = {
                ColumnHeader(
                    modifier = it.background(headersBackgroundColor),
                    text = i18n.tr("Favorites"),
                )
            },
        ))

        projectsList.addAll(favoriteProjects.map(::toListItem))
    }

    // This is the index where the Local section starts: 0 with no favorites, or 1 + the number of
    // favorites. For example, 3 favorites give index 4.
    val localHeaderIdx = projectsList.size
    // Keyed on the index, so the scroll target is rebuilt whenever the number of favorite rows
    // changes.
    val scrollToLocal: suspend () -> Unit = remember(lazyListState, localHeaderIdx) {
        suspend {lazyListState.animateScrollToItem(index = localHeaderIdx)}
    }
    projectsList.addAll(
        collapsibleSection(
            source = notFavoriteProjects,
            name = "Projects/Local",
            animationDelayMs = 250,
            expandedState = sectionsExpanded,
            locateCollapsedSection = scrollToLocal,
            header = { expanded, onClick ->
                ListItem(
                    key = "Local",
                    sticky = true,
                    content = {
                        ColumnHeader(
                            modifier = it.background(headersBackgroundColor),
                            text = i18n.tr("Local"),
                            expanded = expanded,
                            onClick = onClick,
                        )
                    },
                )
            },
            items = ::toListItem,
        )
    )

    // -1 means that no instance section is waiting to be scrolled to.
    var indexOfSpaceProjectsGroupToLocate by remember { mutableStateOf(-1) }

    // Each instance's header index is taken before its rows are appended, so it points at that
    // instance's first row in projectsList.
    spaceProjects.forEach { (instanceViewState, projectViewStates) ->

        val domain = instanceViewState.domain
        val organizationName = instanceViewState.organizationName
        val headerIndex = projectsList.size
        // Keyed like scrollToLocal, so each section scrolls to its current position.
        val scrollToHeader: suspend () -> Unit = remember(lazyListState, headerIndex) {
            suspend {lazyListState.animateScrollToItem(index = headerIndex)}
        }
        projectsList.addAll(
            collapsibleSection(
                source = projectViewStates,
                name = "Projects/Space/$domain",
                animationDelayMs = 250,
                expandedState = sectionsExpanded,
                locateCollapsedSection = scrollToHeader,
                header = { expanded, onClick ->
                    ListItem(
                        key = domain,
                        sticky = true,
                        content = {
                            ColumnHeader(
                                modifier = it.background(headersBackgroundColor),
                                text = organizationName,
                                expanded = expanded,
                                onClick = onClick,
                            )
                        },
                    )
                },
                items = { item ->
                    ListItem(
                        key = item.projectId,
                        content = {
                            SpaceProject(
                                model = projectsViewModel,
                                project = item,
                                itemContentPaddings = itemContentPadding,
                                modifier = it,
                            )
                        },
                    )
                },
                footer = {
                    ListItem(
                        key = "$domain-no-projects",
                        false,
                        content = { NoSpaceProjects(instanceViewState, domain, it) },
                    )
                },
            )
        )
        // Recorded during composition. If the caller keeps passing the same domain after
        // onSpaceProjectsLocated, the next composition sets the index again and the effect runs
        // again.
        if (domain == locateSpaceProjectsForDomain) {
            indexOfSpaceProjectsGroupToLocate = headerIndex
        }
    }

    ListWithCollapsibleSections(
        items = projectsList,
        state = lazyListState,
        padding = scrollableColumnPadding,
        useStickyHeaders = useStickyHeaders,
    )

    // Keyed on both values, so it restarts when a new domain is requested or an index is recorded.
    // The first 250 ms delay matches animationDelayMs of the sections. The index is reset to -1
    // only after the scroll and a second delay, and that reset restarts the effect with the guard
    // false.
    LaunchedEffect(locateSpaceProjectsForDomain, indexOfSpaceProjectsGroupToLocate) {
        if (locateSpaceProjectsForDomain != null && indexOfSpaceProjectsGroupToLocate > -1) {

            val animationDelay = 250L
            delay(animationDelay)
            lazyListState.animateScrollToItem(index = indexOfSpaceProjectsGroupToLocate)
            delay(animationDelay)
            indexOfSpaceProjectsGroupToLocate = -1
            onSpaceProjectsLocated()
        }
    }
}

/**
 * Footer of an instance section. It picks its message from the account whose domain matches this
 * section.
 */
@Composable
private fun NoSpaceProjects(instanceViewState: SpaceInstanceViewState, domain: String, modifier: Modifier) {
    val uriHandler = LocalUriHandler.current
    val i18n = LocalI18n.current
    val accounts = LocalAccountManager.current.space.accounts

    // Both messages share the body1 style with the secondary text color.
    CompositionLocalProvider(
        LocalTextStyle provides MaterialTheme.typography.body1.copy(
            color = CrystalPalette.General.secondaryText.current,
        ),
    ) {
        val instanceUrl = instanceViewState.instanceUrl
        // There is no account for this domain when none matches, so isExpired is null.
        val account = accounts.value.find { it.domain == domain }
        val isExpired = account?.expired
        val space = LocalAccountManager.current.space

        // The comparison with true sends both false and null (no account) to the empty-favorites
        // message.
        if (isExpired == true) {
            // The clicked link value is passed to initiateLogin, and the URI it returns is opened.
            TaggedText(
                text = i18n.tr(
                    "Your session has expired. Please [url]{{spaceURL}}|log in[/url] again.",
                    "spaceURL" to account.instanceUrl,
                ),
                modifier = modifier
                    .padding(
                        vertical = 0.75.unit,
                        horizontal = APP_HORIZONTAL_PADDING,
                    ),
                onClick = { uriHandler.openUri(space.initiateLogin(it)) },
            )
        } else {
            TaggedText(
                text = i18n.tr(
                    "No favorite projects yet. Add [url]{{projectsURL}}|projects[/url] to favorites in Space to access them from {{appName}}.",
                    "projectsURL" to "$instanceUrl/p",
                    "appName" to "Toolbox App",
                ),
                modifier = modifier
                    .padding(
                        vertical = 0.75.unit,
                        horizontal = APP_HORIZONTAL_PADDING,
                    ),
                onClick = { uriHandler.openUri(it) },
            )
        }
    }
}

/**
 * Centered empty-state view. The bottom padding by the tab height shifts the centered text up by
 * that amount.
 */
@Composable
fun NoProjects(showBody: Boolean = false, onSwitchToToolsListRequest: () -> Unit = {}) {
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = defaultTabHeight),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SecondaryText(i18n.tr("No projects found"))
        // The hint body appears only when showBody is true. ProjectsList passes true only when the
        // filter is empty, unless the caller overrides it.
        if (showBody) {
            Spacer(Modifier.height(1.unit))
            WithContentColor(
                CrystalPalette.General.secondaryText,
                LocalTextStyle provides MaterialTheme.typography.body2,
            ) {
                // A click logs a SWITCH counter first, then asks the caller to switch to the tools
                // list.
                TaggedText(
                    text = i18n.tr("[link]Install or open an IDE[/link] to create your first project"),
                    onClick = {
                        statisticsManager.logger.log(
                            Fus.Counters.UI.selfTabs,
                            FusEnums.UIAction.SWITCH,
                            FusEnums.UIGenerator.MOUSE,
                        )
                        onSwitchToToolsListRequest()
                    },
                )
            }
        }
    }
}

/**
 * Toggles a project's favorite flag from an icon button, and also from the ProjectAddToFavorites
 * hotkey when addHotkey is set.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ProjectFavoriteButton(
    model: ProjectListViewModel,
    project: FileSystemProjectViewState,
    addHotkey: Boolean,
) {
    val i18n = LocalI18n.current
    // Lets the hotkey handler read the latest favorite flag. Without it, a handler registered
    // earlier could toggle from an out-of-date value and set the same state twice.
    val currentProject by rememberUpdatedState(project)
    val hint = if (project.favorite) i18n.tr("Remove from favorites") else i18n.tr("Add to favorites")

    // The new value is the negation of the current flag, so each click or hotkey press flips it.
    fun handleAddToFavoritesClick() {
        model.markFavorite(project.projectId, !currentProject.favorite)
    }

    // The hotkey is registered only while the row has focus, because Project passes hasFocus here.
    if (addHotkey) {
        HotkeyEffect(ProjectAddToFavorites, ::handleAddToFavoritesClick)
    }
    TooltipArea(
        tooltip = { if (addHotkey) HotkeyTooltip(hint, ProjectAddToFavorites) else Tooltip(hint) },
    ) {
        // The icon is drawn at 2 units inside a 3-unit box.
        val size = 2.unit
        IconButton(
            icon = if (project.favorite) Icon.favorite else Icon.favoriteOutlined,
            contentDescription = hint,
            size = size,
            boxSize = 3.unit,
            onClick = ::handleAddToFavoritesClick,
        )
    }
}

/**
 * Adapts a FileSystemProjectViewState to the generic Project row. It wires hide, favorite and menu
 * actions to the view model, and shows the opening label in the subtitle.
 */
@Composable
fun Project(
    model: ProjectListViewModel,
    project: FileSystemProjectViewState,
    opening: Boolean,
    onClick: () -> Unit,
    itemContentPaddings: PaddingValues,
    modifier: Modifier = Modifier,
    showFavoriteButton: Boolean = true,
    titleContent: @Composable (String) -> Unit,
) {
    // Computed only on first composition. The remember has no key, so the subtitle keeps that
    // value while this row stays in composition.
    val displaySubtitle by remember { mutableStateOf(project.subtitle.breakable()) }

    // The same source is passed to the inner row, so hover over the whole row is collected here.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()

    Project(
        project = project,
        onClick = onClick,
        onHide = { model.markHidden(project.projectId, true) },
        itemContentPaddings = itemContentPaddings,
        modifier = modifier,
        title = { titleContent(project.name) },
        actions = { hasFocus, contextExpandedState ->
            if (showFavoriteButton) {
                // The favorite button is composed only while the row is hovered or focused, so it
                // takes no space otherwise.
                if (isHovered || hasFocus) {
                    ProjectFavoriteButton(model, project, hasFocus)
                }
            }

            ProjectMenu(
                model = model,
                project = project,
                contextExpandedState = contextExpandedState,
            )
        },
        subtitle = { ProjectDescription(displaySubtitle, opening) },
        interactionSource = interactionSource,
    )
}

/**
 * Cross-fades between the subtitle and the "Opening…" label. Both are stacked at the top-start of
 * a Box, and their alphas always move in opposite directions.
 */
@Composable
fun ProjectDescription(
    text: String,
    opening: Boolean,
) {
    val i18n = LocalI18n.current

    // When opening turns true, the subtitle fades from 1 to 0 while the label fades from 0 to 1.
    // The reverse happens when it turns false.
    val textAlpha by animateFloatAsState(
        targetValue = if (opening) 0f else 1f,
        animationSpec = defaultTween(),
    )

    val openingAlpha by animateFloatAsState(
        targetValue = if (opening) 1f else 0f,
        animationSpec = defaultTween(),
    )

    Box(contentAlignment = Alignment.TopStart) {
        Text(
            modifier = Modifier.alpha(textAlpha),
            text = text,
        )

        Text(
            modifier = Modifier.alpha(openingAlpha),
            text = i18n.tr("Opening…"),
        )
    }
}


/**
 * Builds the row's context menu. Each ProjectAction becomes one menu item, and delimited combines
 * those actions with the open-with items.
 */
@Composable
fun ProjectMenu(
    model: ProjectListViewModel,
    project: FileSystemProjectViewState,
    contextExpandedState: MutableState<Boolean>,
) {
    val i18n = LocalI18n.current
    val openItems = openWithMenuItems(project.projectId, project.launchMethods, model, i18n)

    // The when covers each ProjectAction case. Hide and CollectLogs are compared as objects, while
    // OpenInFileManager is matched by type because it carries a path.
    val actions = project.actions.map { action ->
        when (action) {
            ProjectAction.Hide -> {
                // The same text is used for the item and for its hotkey hint.
                val hideDropdownItemText = i18n.tr("Hide project from Toolbox App")

                MenuItem(
                    text = hideDropdownItemText,
                    onClick = {
                        model.markHidden(
                            projectId = project.projectId,
                            value = true,
                        )
                    },
                    secondaryText = {
                        MenuItemWithHotkey(text = hideDropdownItemText, hotkey = ProjectHide)
                    },
                )
            }

            is ProjectAction.OpenInFileManager -> {
                // Read inside the mapping, so it is looked up only when an OpenInFileManager
                // action is present.
                val osIntegrationManager = LocalOsIntegration.current
                MenuItem(
                    text = i18n.tr("Show in {{fileManager}}", "fileManager" to osIntegrationManager.fileManagerName),
                    onClick = { osIntegrationManager.openPath(action.path) },
                )
            }

            ProjectAction.CollectLogs -> {
                MenuItem(text = i18n.tr("Collect logs"), onClick = { model.collectLogs(project.projectId) })
            }
        }
    }

    ItemMenu(
        expanded = contextExpandedState,
        menuItems = delimited(actions, openItems),
        hint = i18n.tr("Project actions"),
    )
}

/**
 * With an empty filter, the list is returned unchanged, in its original order.
 */
private fun <T : ProjectViewState> List<T>.filterAndSortByPriority(filter: String): List<T> {
    if (filter.isEmpty()) return this

    // The leading "*" lets the filter match anywhere in the text, not only at its start, and case
    // is ignored.
    val matcher = NameUtil.buildMatcher("*$filter", NameUtil.MatchingCaseSensitivity.NONE)

    // A project is kept if either its name or its subtitle matches.
    return filter { project ->
        listOf(project.name, project.subtitle).any { matcher.matches(it) }
    }.sortedByDescending {
        // Subtitle matches score at 75%, truncated, so name matches usually rank higher. For
        // example, a name score of 800 beats a subtitle score of 1000, which becomes 750. The sort
        // is stable, so equal scores keep their original order.
        maxOf(matcher.matchingDegree(it.name), (matcher.matchingDegree(it.subtitle) * 0.75).toInt())
    }
}

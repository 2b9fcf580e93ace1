/*
 * Builds the projects screen. ProjectsList collects the view-model state, filters each group
 * against the search text and assembles one flat ListItem list of favorites, local projects, one
 * section per domain in spaceProjects and, when collected, devcontainers. That list is handed to
 * ListWithCollapsibleSections. While the list is built, the index of each section header is
 * recorded so sections can scroll to their header, including a one-time scroll to a requested
 * domain. File-system rows come from Project, ProjectDescription, ProjectMenu and
 * ProjectFavoriteButton, and clicks launch through openProjectWithErrorHandling on the
 * composable's coroutine scope. When nothing matches, NoProjects is shown instead, and a domain
 * section with no repositories shows NoSpaceProjects.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextAlign

import com.intellij.psi.codeStyle.NameUtil
import com.jetbrains.toolbox.accounts.space
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.project.devcontainers.DevcontainerProject
import com.jetbrains.toolbox.project.devcontainers.DevcontainersManager
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.components.layout.DefaultGatewayMiddleItemContentPadding
import com.jetbrains.toolbox.ui.components.list.ListItem
import com.jetbrains.toolbox.ui.components.list.ListWithCollapsibleSections
import com.jetbrains.toolbox.ui.components.list.collapsibleSection
import com.jetbrains.toolbox.ui.components.tools.ProjectToolDescription
import com.jetbrains.toolbox.ui.navigation.ProjectAddToFavorites
import com.jetbrains.toolbox.ui.navigation.ProjectHide
import com.jetbrains.toolbox.ui.components.MenuItemWithHotkey
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectAction
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.SpaceInstanceViewState
import com.jetbrains.toolbox.viewmodel.projects.SpaceRepositoryViewState

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration.Companion.seconds

import name.kropp.kotlinx.gettext.I18n

import org.jetbrains.crystal.HotkeyEffect
import org.jetbrains.crystal.HotkeyTooltip
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.Tooltip
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.Favorite
import org.jetbrains.crystal.icons.icon.FavoriteOutlined
import org.jetbrains.crystal.layout.ColumnHeader
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.DefaultScrollablePadding as defaultScrollablePadding
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

private val openingStateDuration = 45.seconds

/**
 * Starts a launch in a new coroutine on the given scope and returns at once. onProjectLaunched
 * runs only after launchProjectWithDefaultMethod completes normally, so callers must not rely on
 * it running synchronously or at all.
 */
fun openProjectWithErrorHandling(
    model: ProjectListViewModel,
    fileSystemProjectViewState: FileSystemProjectViewState,
    scope: CoroutineScope,
    onProjectLaunched: () -> Unit = {}
) {
    scope.launch {
        try {
            model.launchProjectWithDefaultMethod(fileSystemProjectViewState.projectId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return@launch
        }
        onProjectLaunched()
    }
}

/**
 * Recomputes the whole item list on every recomposition from the current state and filter. The
 * header indices captured below therefore always match the list that is passed to
 * ListWithCollapsibleSections in the same pass.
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
    onSwitchToToolsListRequest: () -> Unit = {}
) {
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    // The State holder is kept in addition to the delegated value so it can be passed into row
    // content lambdas, which read currentlyOpening when they compose rather than when the list is
    // built.
    val projectViewStateHolder = projectsViewModel.state.collectAsState()
    val projectViewState by projectViewStateHolder
    val scope = rememberCoroutineScope()
    val lazyListState = rememberLazyListState()
    // A non-empty filter forces every section open so matches are never hidden in a collapsed
    // section. null leaves the expanded state to collapsibleSection.
    val sectionsExpanded: Boolean? = if (filter.isNotEmpty()) true else null
    // Favorites are sorted by lowercase name after the priority sort. Because sortedBy is stable,
    // match quality only orders favorites whose names are equal ignoring case.
    val favoriteProjects = projectViewState.favoriteProjects.filterAndSortByPriority(filter).sortedBy { it.name.lowercase() }
    val notFavoriteProjects = projectViewState.fileSystemProjects.filterAndSortByPriority(filter)
    // With no filter, every domain is kept even if it has no repositories, so its section can show
    // the empty-state item. With a filter, domains without matches are dropped entirely.
    val spaceProjects = projectViewState.spaceProjects
        .mapValues { it.value.filterAndSortByPriority(filter) }
        .filterValues { filter.isEmpty() || it.isNotEmpty() }
    // Devcontainers do not count here, so when the other three groups are empty the no-projects
    // view is shown even if devcontainers were collected.
    if (favoriteProjects.isEmpty() && notFavoriteProjects.isEmpty() && spaceProjects.isEmpty()) {
        NoProjects(showNoProjectsBody, onSwitchToToolsListRequest)
    } else {
        // Items are appended in display order: favorites, local, one group per domain, then
        // devcontainers. Each header's position is the list size just before its section is added.
        val projectsList = mutableListOf<ListItem>()
        if (favoriteProjects.isNotEmpty()) {
            projectsList.add(
                ListItem(
                    "favorites",
                    focusable = false,
                    isHeader = true,
                    content = { modifier ->
                        ColumnHeader(
                            i18n.tr("Favorites"),
                            modifier.background(headersBackgroundColor),
                        ) {
                            // The tooltip shows the heading text and wraps the explanatory
                            // sentence; the favorites header has no expand toggle, unlike the
                            // sections below.
                            TooltipArea(i18n.tr("Projects added to favorites")) {
                                Text(i18n.tr("These projects are available in all profiles and gateways"))
                            }
                        }
                    }
                )
            )
            // Favorites are added as plain items rather than a collapsible section, so they cannot
            // be collapsed and need no stored expanded state.
            projectsList.addAll(favoriteProjects.map { project ->
                project.toListItem(projectsViewModel, scope, onProjectLaunched, statisticsManager, itemContentPadding, projectViewStateHolder, i18n)
            })
        }
        // Captured before the local section is appended, so it is the index where that section's
        // items start. For example, with a favorites header and 3 favorites this is 4, and
        // scrollToHeader scrolls to item 4.
        val localHeaderIdx = projectsList.size
        projectsList.addAll(
            collapsibleSection(
                items = notFavoriteProjects,
                preferencesKey = "Projects/Local",
                preferencesDelay = 250,
                expanded = sectionsExpanded,
                scrollToHeader = { lazyListState.animateScrollToItem(localHeaderIdx) },
                headerItem = { expanded: Boolean, onToggleExpand: () -> Unit ->
                    ListItem(
                        "Local",
                        isHeader = true,
                        content = { modifier ->
                            ColumnHeader(
                                i18n.tr("Local"),
                                modifier.background(headersBackgroundColor),
                                expanded = expanded,
                                onClick = onToggleExpand,
                            )
                        }
                    )
                },
                listItem = { project: FileSystemProjectViewState ->
                    project.toListItem(projectsViewModel, scope, onProjectLaunched, statisticsManager, itemContentPadding, projectViewStateHolder, i18n)
                }
            )
        )

        // Remembered across recompositions. -1 means no domain section is waiting to be scrolled
        // to. It is set while the domain sections are built and cleared by the effect after the
        // scroll.
        var indexOfSpaceProjectsGroupToLocate by remember { mutableStateOf(-1) }
        spaceProjects.forEach { (instanceViewState, projects) ->
            val domain = instanceViewState.domain
            val organizationName = instanceViewState.organizationName
            // Each domain captures its own start index for its scrollToHeader lambda. For example,
            // with 2 local items after a 4-item favorites block, the first domain header gets
            // index 4 + 3 = 7 if the local section contributes a header plus both items.
            val headerIndex = projectsList.size
            projectsList.addAll(
                collapsibleSection(
                    items = projects,
                    preferencesKey = "Projects/Space/$domain",
                    preferencesDelay = 250,
                    expanded = sectionsExpanded,
                    scrollToHeader = { lazyListState.animateScrollToItem(headerIndex) },
                    headerItem = { expanded: Boolean, onToggleExpand: () -> Unit ->
                        ListItem(
                            domain,
                            isHeader = true,
                            content = { modifier ->
                                ColumnHeader(
                                    organizationName,
                                    modifier.background(headersBackgroundColor),
                                    expanded = expanded,
                                    onClick = onToggleExpand,
                                )
                            }
                        )
                    },
                    listItem = { project: SpaceRepositoryViewState ->
                        ListItem(
                            project.projectId.value,
                            content = { modifier ->
                                ProjectRow(
                                    projectsViewModel,
                                    project,
                                    itemContentPadding,
                                    modifier
                                )
                            }
                        )
                    },
                    noElementsItem = {
                        ListItem(
                            "$domain-no-projects",
                            focusable = false,
                            content = { modifier ->
                                NoSpaceProjects(
                                    instanceViewState = instanceViewState,
                                    domain = domain,
                                    modifier = modifier
                                )
                            }
                        )
                    }
                )
            )
            // Only the section whose domain equals the requested one is marked. With no request
            // (null) no domain matches and the index stays -1.
            if (domain == locateSpaceProjectsForDomain) {
                indexOfSpaceProjectsGroupToLocate = headerIndex
            }
        }

        // Read into a local so the when below can smart-cast it to Collected and reach its
        // devcontainers list.
        val devcontainersState = projectViewState.devcontainersState

        // providing dev containers item only when devcontainers extension supported and enabled
        when (devcontainersState) {
            // These three states contribute no items, so the devcontainers header is absent rather
            // than shown empty.
            DevcontainersManager.State.Initial,
            is DevcontainersManager.State.Failure,
            is DevcontainersManager.State.IntegrationUnavailable -> {}

            is DevcontainersManager.State.Collected -> {
                val devcontainers = devcontainersState.devcontainers
                // Same index rule as the other sections: the devcontainers section starts after
                // everything added so far.
                val devcontainersHeaderIdx = projectsList.size

                projectsList.addAll(
                    collapsibleSection(
                        items = devcontainers,
                        preferencesKey = "Projects/Devcontainers",
                        preferencesDelay = 250,
                        expanded = sectionsExpanded,
                        scrollToHeader = { lazyListState.animateScrollToItem(devcontainersHeaderIdx) },
                        headerItem = { expanded: Boolean, onToggleExpand: () -> Unit ->
                            ListItem(
                                "Devcontainers",
                                isHeader = true,
                                content = { modifier ->
                                    ColumnHeader(
                                        i18n.tr("Devcontainers"),
                                        modifier.background(headersBackgroundColor),
                                        expanded = expanded,
                                        onClick = onToggleExpand,
                                    )
                                }
                            )
                        },
                        listItem = { project: DevcontainerProject ->
                            ListItem(
                                project.id,
                                content = { modifier ->
                                    DevcontainerProjectRow(
                                        project,
                                        scope,
                                        itemContentPadding,
                                        i18n,
                                        modifier
                                    )
                                }
                            )
                        }
                    )
                )
            }
        }

        // The LazyListState given here is the same one the scrollToHeader lambdas and the locate
        // effect use, so their indices refer to this exact list.
        ListWithCollapsibleSections(projectsList, lazyListState, scrollableColumnPadding, useStickyHeaders)

        // scroll to the requested Space section once, then report it as located
        LaunchedEffect(locateSpaceProjectsForDomain, indexOfSpaceProjectsGroupToLocate) {
            // Runs again whenever the requested domain or the found index changes. Resetting the
            // index to -1 below relaunches the effect, and that run does nothing because the guard
            // fails.
            if (locateSpaceProjectsForDomain != null && indexOfSpaceProjectsGroupToLocate > -1) {
                // The first delay lets the list settle before the animated scroll; the second
                // delays the callback until after the scroll.
                val animationDelay = 250L
                delay(animationDelay)
                lazyListState.animateScrollToItem(indexOfSpaceProjectsGroupToLocate)
                delay(animationDelay)
                // Cleared before notifying the caller so the scroll is not repeated by this effect
                // instance.
                indexOfSpaceProjectsGroupToLocate = -1
                onSpaceProjectsLocated()
            }
        }
    }
}

/**
 * Shown as the only item of a domain section that has no repositories. It chooses between a
 * re-login prompt and a hint about adding favorites, based on the stored account for that domain.
 */
@Composable
private fun NoSpaceProjects(instanceViewState: SpaceInstanceViewState, domain: String, modifier: Modifier) {
    val uriHandler = LocalUriHandler.current
    val i18n = LocalI18n.current
    val accounts = LocalAccountManager.current.space.accounts

    CompositionLocalProvider(
        LocalTextStyle provides MaterialTheme.typography.body1.copy(color = CrystalPalette.General.secondaryText.current)
    ) {
        val instanceUrl = instanceViewState.instanceUrl
        // Accounts are matched by domain. If no account is found, expired is false and the
        // favorites hint is shown.
        val account = accounts.value.firstOrNull { it.domain == domain }
        // expired is true only when account is non-null, which is why account!! in the expired
        // branch cannot throw.
        val expired = account?.expired == true
        val spaceAccountProvider = LocalAccountManager.current.space
        if (expired) {
            // Clicking the tagged link does not open the tag's URL directly. It opens whatever URL
            // initiateLogin returns for it, and the lambda is remembered per handler and provider.
            TaggedText(
                text = i18n.tr(
                    "Your session has expired. Please [url]{{spaceURL}}|log in[/url] again.",
                    "spaceURL" to account!!.instanceUrl
                ),
                modifier = modifier.padding(horizontal = APP_HORIZONTAL_PADDING, vertical = 0.75.unit),
                onTagClick = remember(uriHandler, spaceAccountProvider) {
                    { url ->
                        uriHandler.openUri(spaceAccountProvider.initiateLogin(url))
                    }
                },
            )
        } else {
            // The link points to a projects page under the instance URL. The click handler opens
            // the tag's URL unchanged.
            TaggedText(
                text = i18n.tr(
                    "No favorite projects yet. Add [url]{{projectsURL}}|projects[/url] to favorites in Space to access them from {{appName}}.",
                    "projectsURL" to "$instanceUrl/p",
                    "appName" to "Toolbox App"
                ),
                modifier = modifier.padding(horizontal = APP_HORIZONTAL_PADDING, vertical = 0.75.unit),
                onTagClick = remember(uriHandler) {
                    { url -> uriHandler.openUri(url) }
                },
            )
        }
    }
}

/**
 * Always shows the title. The hint body is composed only when showBody is true; ProjectsList
 * defaults that to true only for an empty filter, so a search with no results shows just the
 * title.
 */
@Composable
fun NoProjects(showBody: Boolean, onSwitchToToolsListRequest: () -> Unit = {}) {
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    NoContent(
        title = i18n.tr("No projects found"),
        modifier = Modifier.padding(0.unit),
        content = if (showBody) {
            {
                Spacer(Modifier.height(1.unit))
                WithContentColor(
                    color = CrystalPalette.General.secondaryText,
                    LocalTextStyle provides MaterialTheme.typography.body2.copy(textAlign = TextAlign.Center)
                ) {
                    NoProjectsHint(
                        i18n,
                        statisticsManager,
                        onSwitchToToolsListRequest
                    )
                }
            }
        } else null
    )
}

/**
 * Toggles the favorite flag of one project. It also binds the add-to-favorites hotkey when
 * addHotkey is true, which Project passes as the row's focus state, so only the focused row
 * answers the hotkey.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ProjectFavoriteButton(model: ProjectListViewModel, project: FileSystemProjectViewState, addHotkey: Boolean) {
    val i18n = LocalI18n.current
    // Keeps the newest project value readable from a handler created in an earlier composition, so
    // a hotkey callback held by HotkeyEffect negates the current favorite flag instead of a stale
    // one.
    val currentProject by rememberUpdatedState(project)
    val hint = if (project.favorite) i18n.tr("Remove from favorites") else i18n.tr("Add to favorites")

    // Shared by the hotkey and the button click. It sends the opposite of the latest known flag,
    // for example favorite = true leads to markFavorite(id, false).
    fun handleAddToFavoritesClick() {
        model.markFavorite(project.projectId, !currentProject.favorite)
    }

    if (addHotkey) {
        HotkeyEffect(ProjectAddToFavorites, ::handleAddToFavoritesClick)
    }

    // The hotkey is named in the tooltip only when the hotkey is actually registered for this row.
    TooltipArea(
        tooltip = {
            if (addHotkey) {
                HotkeyTooltip(hint, ProjectAddToFavorites)
            } else {
                Tooltip(hint)
            }
        }
    ) {
        val icon = if (project.favorite) Icon.Favorite else Icon.FavoriteOutlined

        IconButton(
            icon = icon,
            size = 3.unit,
            hint = hint,
            iconSize = 2.unit,
            onClick = ::handleAddToFavoritesClick,
        )
    }
}

/**
 * Wraps the lower-level Project overload for file-system projects and supplies the title, the
 * description, the hide action and the action slot. The favorite button appears only while the row
 * is hovered or focused.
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
    titleContent: @Composable (String) -> Unit
) {
    // breakable is recomputed only when the location changes, not on every recomposition of the
    // row.
    var description by remember(project.location) { mutableStateOf(project.location.breakable()) }
    // The same interaction source is given to the inner Project, so hover over the whole row
    // drives isHovered here.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered = interactionSource.collectIsHoveredAsState()

    Project(
        project,
        onClick = onClick,
        markHidden = remember(model, project) {
            {
                model.markHidden(project.projectId, hidden = true)
            }
        },
        itemContentPaddings = itemContentPaddings,
        modifier = modifier,
        title = { titleContent(project.name) },
        actions = { hasFocus, contextMenuExpandedState ->
            if (showFavoriteButton) {
                // Hover alone shows the button without a hotkey; focus shows it and also enables
                // the hotkey, because hasFocus is passed as addHotkey.
                if (isHovered.value || hasFocus) {
                    ProjectFavoriteButton(model, project, hasFocus)
                }
            }
            ProjectMenu(model, project, contextMenuExpandedState)
        },
        description = {
            ProjectDescription(
                project,
                description,
                opening
            )
        },
        interactionSource = interactionSource
    )
}

/**
 * Shows the first launch method's hint and cross-fades the given text with an "Opening…" label
 * while opening is true. The tool description is added only during opening.
 */
@Composable
fun ProjectDescription(project: ProjectViewState, text: String, opening: Boolean) {
    val i18n = LocalI18n.current
    // The two alphas are complementary animations, so one label fades out while the other fades in
    // over the same tween.
    val textAlpha = animateFloatAsState(if (opening) 0f else 1f, animationSpec = defaultTween())
    val openingAlpha = animateFloatAsState(if (opening) 1f else 0f, animationSpec = defaultTween())
    // Only the first launch method is shown. With an empty list, no hint or tooltip is drawn.
    val launchMethod = project.launchMethods.firstOrNull()
    HorizontalZebra(1.unit) {
        launchMethod?.let { method ->
            TooltipArea(method.name) {
                LaunchMethodHint(method)
            }
        }
        // Both texts are stacked in the same Box and always composed; only their alpha changes,
        // which keeps the row height stable during the switch.
        Box {
            Text(text, modifier = Modifier.alpha(textAlpha.value))
            Text(i18n.tr("Opening…"), modifier = Modifier.alpha(openingAlpha.value))
        }
    }
    // When the project has no toolDescription, or opening is false, nothing is added below the
    // description.
    project.toolDescription?.takeIf { opening }?.let {
        ProjectToolDescription(it, false)
    }
}

/**
 * Builds the row's menu from two groups: the project's own actions, in the order of
 * project.actions, and the open-with items for its launch methods. Both are passed to delimited
 * and then to ItemMenu, which shares the expanded state with the row's context menu.
 */
@Composable
fun ProjectMenu(model: ProjectListViewModel, project: FileSystemProjectViewState, contextExpandedState: MutableState<Boolean>) {
    val i18n = LocalI18n.current
    // The open-with entries are derived from the same launchMethods list whose first entry
    // ProjectDescription shows.
    val openItems = openWithMenuItems(project.projectId, project.launchMethods, model, i18n)
    // Each action maps to exactly one menu item. Hide also shows its hotkey in the item, and its
    // handler is remembered per model and project like the hide callback in Project.
    val actions = project.actions.map {
        when (it) {
            ProjectAction.Hide -> {
                val hideDropdownItemText = i18n.tr("Hide project from Toolbox App")
                MenuItem(
                    onClick = remember(model, project) {
                        {
                            model.markHidden(project.projectId, hidden = true)
                        }
                    },
                    hotkey = { _: Boolean ->
                        MenuItemWithHotkey(
                            hideDropdownItemText,
                            ProjectHide
                        )
                    },
                    content = hideDropdownItemText
                )
            }

            is ProjectAction.OpenInFileManager -> {
                // The file-manager name from the OS integration fills the label, and the same
                // integration opens the action's path on click.
                val osIntegrationManager = LocalOsIntegration.current
                MenuItem(
                    i18n.tr("Show in {{fileManager}}", "fileManager" to osIntegrationManager.fileManagerName),
                    onClick = remember(osIntegrationManager, it) {
                        {
                            osIntegrationManager.openPath(it.path)
                        }
                    }
                )
            }

            ProjectAction.CollectLogs -> MenuItem(
                i18n.tr("Collect logs"),
                onClick = remember(model, project) {
                    {
                        model.collectLogs(project.projectId)
                    }
                })
        }
    }
    // The title is a localized label for the menu itself; delimited decides how the actions and
    // open items are separated.
    ItemMenu(
        i18n.tr("Project actions"),
        delimited(actions, openItems),
        contentExpandedState = contextExpandedState
    )
}

// keeps projects whose name or location fuzzy-matches the filter, best matches first
private fun <T : ProjectViewState> List<T>.filterAndSortByPriority(filter: String): List<T> =
    if (filter.isEmpty()) this else {
        // A project is kept if the matcher accepts either its name or its location. The leading
        // wildcard lets the pattern match from any position, and case is ignored.
        filter {
            val matcher = NameUtil.buildMatcher("*$filter", NameUtil.MatchingCaseSensitivity.NONE)
            listOf(it.name, it.location).any(matcher::matches)
        }.sortedWith(Comparator { l, r ->
            val matcher = NameUtil.buildMatcher("*$filter", NameUtil.MatchingCaseSensitivity.NONE)
            // The names are crossed on purpose: lRank is computed from r and rRank from l, which
            // sorts the highest degree first. Location matches count 75%: name 100 and location 40
            // give 100, name 20 and location 200 give 150, so the second project sorts first.
            val lRank = maxOf(matcher.matchingDegree(r.name), (matcher.matchingDegree(r.location) * 0.75).toInt())
            val rRank = maxOf(matcher.matchingDegree(l.name), (matcher.matchingDegree(l.location) * 0.75).toInt())
            lRank.compareTo(rRank)
        })
    }

/**
 * Turns a file-system project into a list row keyed by its id. The opening flag is read from the
 * State holder inside the content lambda, so the row reflects currentlyOpening when it composes,
 * not when the list was assembled.
 */
private fun FileSystemProjectViewState.toListItem(
    projectsViewModel: ProjectListViewModel,
    scope: CoroutineScope,
    onProjectLaunched: () -> Unit,
    statisticsManager: StatisticsManager,
    itemContentPadding: PaddingValues,
    projectViewState: State<ProjectListViewState>,
    i18n: I18n
) = ListItem(
    projectId.value,
    content = { modifier ->
        Project(
            projectsViewModel,
            this@toListItem,
            projectViewState.value.currentlyOpening.contains(projectId),
            onClick = {
                openProjectWithErrorHandling(projectsViewModel, this@toListItem, scope, onProjectLaunched)
                statisticsManager.logger.logVararg(Fus.Counters.UI.projects) {
                    // The usage counter is logged right after the launch coroutine is started, so
                    // it records the click whether or not the launch later succeeds.
                    action = FusEnums.UIAction.LAUNCH
                    generator = FusEnums.UIGenerator.MOUSE
                }
            },
            itemContentPaddings = itemContentPadding,
            modifier = modifier,
            titleContent = { name -> Text(name) }
        )
    }
)

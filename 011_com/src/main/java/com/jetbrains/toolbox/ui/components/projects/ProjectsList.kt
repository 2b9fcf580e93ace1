/*
 * Renders the project list: favorites, local projects and one section per Space instance, narrowed
 * and ranked by a free-text filter, along with empty-state screens and per-project rows that carry
 * a favorite toggle, an actions menu and an «Opening…» indicator. ProjectsList collects the view
 * model state and filters each group through filterAndSortByPriority. It then flattens the groups
 * into one ListItem list whose positions drive scrolling to section headers. Local and favorite
 * rows are built by projectsListToListItem, which ties a per-project opening flag from
 * ResettableStatesHolder to openProjectWithErrorHandling; that coroutine sets the flag, launches
 * the project and clears the flag after a timeout. Rows send favorite, hide, log and open actions
 * back to ProjectListViewModel.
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
import androidx.compose.foundation.lazy.LazyListState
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
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.Tab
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
import com.jetbrains.toolbox.ui.components.list.ListWithCollapsibleSections
import com.jetbrains.toolbox.ui.components.list.collapsibleSection
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.ProjectAddToFavorites
import com.jetbrains.toolbox.ui.navigation.ProjectHide
import com.jetbrains.toolbox.ui.components.MenuItemWithHotkey
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectAction
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.SpaceInstanceViewState

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import name.kropp.kotlinx.gettext.I18n

import org.jetbrains.crystal.HotkeyEffect
import org.jetbrains.crystal.HotkeyTooltip
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.animations.RESETTABLE_STATE_TIMEOUT
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.DefaultTabHeight as defaultTabHeight
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.Favorite as favorite
import org.jetbrains.crystal.icons.icon.FavoriteOutlined as favoriteOutlined
import org.jetbrains.crystal.layout.DefaultScrollablePadding as defaultScrollablePadding
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Duration handed to ResettableStatesHolder when ProjectsList creates it. It is separate from
 * RESETTABLE_STATE_TIMEOUT, which openProjectWithErrorHandling waits before clearing the flag
 * itself.
 */
private val openingStateDuration = 45.seconds

fun openProjectWithErrorHandling(
    model: ProjectListViewModel,
    fileSystemProjectViewState: FileSystemProjectViewState,
    onOpeningStateChanged: (Boolean) -> Unit,
    scope: CoroutineScope,
    onProjectLaunched: () -> Unit,
) {
    // All steps run in one coroutine on the caller's scope, so they happen in order: flag on,
    // launch, callback, wait, flag off. The scope comes from rememberCoroutineScope in
    // ProjectsList, so leaving the composition cancels the coroutine, including a pending reset.
    scope.launch {
        onOpeningStateChanged(true)
        model.launchProjectWithDefaultMethod(fileSystemProjectViewState.projectId)
        onProjectLaunched()

        // Reset the «Opening…» state after [RESETTABLE_STATE_TIMEOUT]
        delay(RESETTABLE_STATE_TIMEOUT)
        onOpeningStateChanged(false)
    }
}

/**
 * The defaults are linked: showNoProjectsBody is true only when no filter is typed, so the install
 * hint appears for a truly empty list but not for an empty search result.
 * locateSpaceProjectsForDomain names a Space domain whose header is scrolled into view, and
 * onSpaceProjectsLocated is called after that scroll.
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
) {
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    // Each new state from the view model triggers a recomposition, and all the filtering below
    // runs again.
    val projectViewState by projectsViewModel.state.collectAsState()
    val scope = rememberCoroutineScope()
    val lazyListState: LazyListState = rememberLazyListState()

    // While a filter is typed, true is passed as forceExpanded to every collapsible section. With
    // no filter, null is passed instead.
    val expanded = if (filter.isNotEmpty()) true else null

    // Created once per composition with the coroutine scope and the 45-second duration. This one
    // holder supplies the opening flag of every local and favorite row.
    val statesHolder = remember { ResettableStatesHolder(scope, openingStateDuration) }
    // Receives the freshly collected state on each recomposition, before the rows below call
    // getOrPut on the holder.
    statesHolder.rememberResettableListState(projectViewState)

    // Favorites are filtered and ranked like the other groups. The following sortedBy then
    // reorders them alphabetically by lower-cased name, so their final order does not depend on
    // match quality.
    val favoriteProjects = filterAndSortByPriority(projectViewState.favoriteProjects, filter)
        .sortedBy { it.name.lowercase() }

    // Local projects keep the ranked order: best match first while filtering, the view model's
    // order otherwise.
    val fileSystemProjects = filterAndSortByPriority(projectViewState.fileSystemProjects, filter)

    // With no filter, every Space instance is kept, even one with no projects, so its section can
    // show the empty message. With a filter, instances with no matching projects are dropped.
    // Example: for filter "api", an instance holding [web, api-gateway] stays with [api-gateway],
    // while one holding only [web] disappears.
    val spaceProjects = projectViewState.spaceProjects
        .mapValues { (_, spaceProjects) -> filterAndSortByPriority(spaceProjects, filter) }
        .filter { (_, proj) ->
            filter.isEmpty() || proj.isNotEmpty()
        }

    // The empty screen replaces the list only when all three groups are empty after filtering.
    // Returning here also skips the locate effect.
    if (favoriteProjects.isEmpty() && fileSystemProjects.isEmpty() && spaceProjects.isEmpty()) {
        NoProjects(showNoProjectsBody)
        return
    }

    // Items are appended in display order, so `size` at any moment is the index the next item will
    // get. The header indices captured below rely on this.
    mutableListOf<ListItem>().apply {
        if (favoriteProjects.isNotEmpty()) {
            // The favorites group has a plain sticky header and no collapse logic.
            val favorites = ListItem(
                key = "favorites",
                sticky = true,
            ) { modifier ->
                ColumnHeader(
                    title = i18n.tr("Favorites"),
                    modifier = modifier.background(headersBackgroundColor),
                )
            }
            add(favorites)
            addAll(favoriteProjects.map { project ->
                projectsListToListItem(
                    item = project,
                    resettableStatesHolder = statesHolder,
                    scope = scope,
                    projectsViewModel = projectsViewModel,
                    itemContentPadding = itemContentPadding,
                    onProjectLaunched = onProjectLaunched,
                    statisticsManager = statisticsManager,
                    i18n = i18n,
                )
            })
        }

        // Example: with three favorites the list holds one header plus three rows, so the Local
        // header lands at index 4. With no favorites it is 0.
        val localHeaderIdx = size // Saving for scroll after header expanding

        // Remembered per list state and index, so the section gets a stable lambda that animates
        // the list to its own header.
        val scrollItemModifier: suspend () -> Unit = remember(lazyListState, localHeaderIdx) {
            suspend {
                lazyListState.animateScrollToItem(localHeaderIdx)
            }
        }
        // The items produced by collapsibleSection are appended after the favorites. Section ids
        // are distinct: "Projects/Local" here and "Projects/Space/<domain>" for each Space
        // instance.
        addAll(
            collapsibleSection(
                items = fileSystemProjects,
                id = "Projects/Local",
                animationDuration = 250,
                forceExpanded = expanded,
                scrollToItem = scrollItemModifier,
                headerContent = { isExpanded, onHeaderClick ->
                    ListItem(key = "Local", sticky = true) { modifier ->
                        ColumnHeader(
                            title = i18n.tr("Local"),
                            modifier = modifier.background(headersBackgroundColor),
                            isExpanded = isExpanded,
                            onHeaderClick = onHeaderClick,
                        )
                    }
                },
                projectItemContent = {
                    projectsListToListItem(
                        item = it,
                        resettableStatesHolder = statesHolder,
                        scope = scope,
                        projectsViewModel = projectsViewModel,
                        itemContentPadding = itemContentPadding,
                        onProjectLaunched = onProjectLaunched,
                        statisticsManager = statisticsManager,
                        i18n = i18n,
                    )
                }
            )
        )

        // Index of the Space header to scroll to, or -1 for none. It is remembered across
        // recompositions so that the LaunchedEffect below can be keyed on it.
        var indexOfSpaceProjectsGroupToLocate by remember { mutableStateOf(-1) }
        spaceProjects.forEach { (instanceProjects, projects) ->
            val domain = instanceProjects.domain
            val organizationName = instanceProjects.organizationName
            // Read before this section is added, so it is the index of this instance's header.
            val headerIndex = size
            val scrollItemModifier: suspend () -> Unit = remember(lazyListState, headerIndex) {
                suspend {
                    lazyListState.animateScrollToItem(headerIndex)
                }
            }
            // Space rows reuse Project with a constant false opening flag and an empty click
            // handler, so they never show «Opening…». The emptyContent row carries the
            // NoSpaceProjects message.
            addAll(
                collapsibleSection(
                    items = projects,
                    id = "Projects/Space/$domain",
                    animationDuration = 250,
                    forceExpanded = expanded,
                    scrollToItem = scrollItemModifier,
                    headerContent = { isExpanded, onHeaderClick ->
                        ListItem(key = domain, sticky = true) { modifier ->
                            ColumnHeader(
                                title = i18n.tr("Space"),
                                badges = organizationName,
                                modifier = modifier.background(headersBackgroundColor),
                                isExpanded = isExpanded,
                                onHeaderClick = onHeaderClick,
                            )
                        }
                    },
                    projectItemContent = { project ->
                        ListItem(key = project.projectId) { modifier ->
                            Project(
                                model = projectsViewModel,
                                project = project,
                                opening = false,
                                onClick = {},
                                itemContentPaddings = itemContentPadding,
                                modifier = modifier,
                            ) { title ->
                                Text(text = title)
                            }
                        }
                    },
                    emptyContent = {
                        ListItem(key = "$domain-no-projects") { modifier ->
                            NoSpaceProjects(instanceProjects, domain, modifier)
                        }
                    }
                )
            )

            // Records the header index when this instance's domain is the requested one. If
            // several instances share that domain, the last one wins.
            if (domain == locateSpaceProjectsForDomain) {
                indexOfSpaceProjectsGroupToLocate = headerIndex
            }
        }

        // The apply receiver is the fully built list, and it is built again on every
        // recomposition.
        ListWithCollapsibleSections(
            items = this,
            state = lazyListState,
            scrollableColumnPadding = scrollableColumnPadding,
            stickyHeaders = useStickyHeaders,
        )

        // Restarts whenever the requested domain or the found index changes. The first 250 ms wait
        // equals the sections' animationDuration. The effect then scrolls to the header, waits
        // again, resets the index and notifies the caller.
        LaunchedEffect(locateSpaceProjectsForDomain, indexOfSpaceProjectsGroupToLocate) {
            // Both a requested domain and a found header are needed. A domain that matches no
            // instance leaves the index at -1, and nothing scrolls.
            if (locateSpaceProjectsForDomain != null && indexOfSpaceProjectsGroupToLocate > -1) {
                delay(250)
                lazyListState.animateScrollToItem(index = indexOfSpaceProjectsGroupToLocate)
                delay(250)
                indexOfSpaceProjectsGroupToLocate = -1 // Reset for next activation
                onSpaceProjectsLocated()
            }
        }
    }
}

/**
 * Builds the message row for a Space section with no projects. The account is the first Space
 * account whose domain equals the section's. Only an account marked expired selects the log-in
 * message, so a missing account or a valid one gets the favorites hint.
 */
@Composable
private fun NoSpaceProjects(
    instanceProjects: SpaceInstanceViewState,
    domain: String,
    modifier: Modifier,
) {
    val uriHandler = LocalUriHandler.current
    val i18n = LocalI18n.current
    val accounts = LocalAccountManager.current.space.accounts
    // Text inside this block uses body1 with the secondary text colour.
    CompositionLocalProvider(
        LocalTextStyle provides MaterialTheme.typography.body1.copy(color = CrystalPalette.General.secondaryText.current)
    ) {
        val instanceUrl = instanceProjects.instanceUrl
        val account = accounts.value.firstOrNull { it.domain == domain }
        val space = LocalAccountManager.current.space
        // This check is false both when no account matches the domain and when the matching
        // account has not expired.
        if (account?.expired == true) {
            // The link target is the account's instance URL. On click it is passed to
            // space.initiateLogin, and the URI that call returns is opened rather than the link
            // itself.
            TaggedText(
                text = i18n.tr(
                    "Your session has expired. Please [url]{{spaceURL}}|log in[/url] again.",
                    "spaceURL" to account.instanceUrl
                ),
                modifier = modifier.padding(horizontal = APP_HORIZONTAL_PADDING, vertical = 0.75.unit),
                onHyperlinkClick = { url ->
                    uriHandler.openUri(
                        space.initiateLogin(url)
                    )
                },
            )
        } else {
            // The projects link is the instance URL with "/p" appended, and it is opened unchanged
            // on click.
            TaggedText(
                text = i18n.tr(
                    "No favorite projects yet. Add [url]{{projectsURL}}|projects[/url] to favorites in Space to access them from {{appName}}.",
                    "projectsURL" to "$instanceUrl/p",
                    "appName" to "Toolbox App"
                ),
                modifier = modifier.padding(horizontal = APP_HORIZONTAL_PADDING, vertical = 0.75.unit),
                onHyperlinkClick = { url -> uriHandler.openUri(url) })
        }
    }
}

/**
 * Centered empty-state message with bottom padding equal to the tab height. When showBody is true,
 * a link below it logs a tab-switch usage event as a mouse action and then switches to the Tools
 * tab.
 */
@Composable
fun NoProjects(showBody: Boolean) {
    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    Column(
        modifier = Modifier.fillMaxSize()
            .padding(bottom = defaultTabHeight),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        SecondaryText(text = i18n.tr("No projects found"))

        if (showBody) {
            Spacer(modifier = Modifier.height(1.unit))
            WithContentColor(
                CrystalPalette.General.secondaryText,
                LocalTextStyle provides MaterialTheme.typography.body2,
            ) {
                TaggedText(
                    text = i18n.tr("[link]Install or open an IDE[/link] to create your first project"),
                    onHyperlinkClick = {
                        statisticsManager.logger.log(
                            Fus.Counters.UI.selfTabs,
                            UIAction.SWITCH,
                            UIGenerator.MOUSE
                        )
                        navigator.changeTab(
                            Tab.Tools
                        )
                    }
                )
            }
        }
    }
}

/**
 * Star button that toggles a project's favorite flag, either by click or, when showHotkey is set,
 * by the ProjectAddToFavorites hotkey. The icon, tooltip and content description all follow
 * project.favorite: a filled star with "Remove" when set, an outlined star with "Add" otherwise.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ProjectFavoriteButton(
    model: ProjectListViewModel,
    project: FileSystemProjectViewState,
    showHotkey: Boolean
) {
    val i18n = LocalI18n.current
    // Lets the hotkey and click lambdas read the latest favorite flag when they run, even if they
    // were created in an earlier composition.
    val updatedProject by rememberUpdatedState(project)
    val favoriteTooltip = if (project.favorite) {
        i18n.tr("Remove from favorites")
    } else {
        i18n.tr("Add to favorites")
    }
    // The hotkey is registered only while showHotkey is true, and the tooltip then lists it.
    // Otherwise a plain tooltip is shown.
    if (showHotkey) {
        HotkeyEffect(ProjectAddToFavorites) {
            handleAddToFavoritesClick(model = model, project = project, updatedProject = updatedProject)
        }
    }
    TooltipArea(
        tooltip = {
            if (showHotkey) {
                HotkeyTooltip(text = favoriteTooltip, hotkeys = arrayOf(ProjectAddToFavorites))
            } else {
                org.jetbrains.crystal.Tooltip(
                    text = favoriteTooltip
                )
            }
        }
    ) {
        IconButton(
            drawableResource = if (project.favorite) {
                Icon.favorite
            } else {
                Icon.favoriteOutlined
            },
            spacingInDp = 2.unit,
            sizeInDp = 3.unit,
            contentDescription = favoriteTooltip,
            onClick = {
                handleAddToFavoritesClick(model = model, project = project, updatedProject = updatedProject)
            },
        )
    }
}

/**
 * Wraps the generic row with project-specific content: the title from project.name, the subtitle
 * or «Opening…» text, a favorite button revealed on hover and the actions menu. onRemoveItem hides
 * the project through the view model.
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
    // Remembered once: later subtitle changes don't alter the displayed text
    var displaySubtitle by remember { mutableStateOf(project.subtitle.breakable()) }
    // Passed to the inner row so that hover over the row can be observed here.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()

    Project(
        project = project,
        onClick = onClick,
        onRemoveItem = { model.markHidden(project.projectId, true) },
        itemContentPaddings = itemContentPaddings,
        modifier = modifier,
        interactionSource = interactionSource,
        titleContent = {
            titleContent(project.name)
        },
        additionalContentOnHover = { isFocused, contextMenuExpandedState ->
            if (showFavoriteButton) {
                // The star appears only while the row is hovered or focused, and its hotkey is
                // active only when focused. The menu is added whether or not showFavoriteButton is
                // set.
                if (isHovered || isFocused) {
                    ProjectFavoriteButton(
                        model = model,
                        project = project,
                        showHotkey = isFocused,
                    )
                }
            }
            ProjectMenu(
                model = model,
                project = project,
                contextExpandedState = contextMenuExpandedState,
            )
        },
        subtitleAndStatusContent = {
            ProjectDescription(displaySubtitle, opening)
        },
    )
}

@Composable
fun ProjectDescription(text: String, opening: Boolean) {
    val i18n = LocalI18n.current
    // Both fades use defaultTween. Box stacks the two Texts in the same place, so the row takes
    // the size of the larger one and does not jump during the swap.
    val textAlpha = animateFloatAsState(if (opening) 0f else 1f, defaultTween())
    val openingAlpha = animateFloatAsState(if (opening) 1f else 0f, defaultTween())

    // Both texts overlap; their alphas are animated in opposite directions
    Box {
        Text(
            text = text,
            modifier = Modifier.alpha(textAlpha.value),
        )

        Text(
            text = i18n.tr("Opening…"),
            modifier = Modifier.alpha(openingAlpha.value),
        )
    }
}

/**
 * Builds the row's actions menu: one entry per ProjectAction, in the project's order, plus
 * launch-method entries from openWithMenuItems. delimited joins the two groups into the items of
 * ItemMenu, whose open state is the row's context-menu state.
 */
@Composable
fun ProjectMenu(
    model: ProjectListViewModel,
    project: FileSystemProjectViewState,
    contextExpandedState: MutableState<Boolean>,
) {
    val i18n = LocalI18n.current
    val openItems = openWithMenuItems(project.projectId, project.launchMethods, model, i18n)
    val actions = project.actions.map {
        when (it) {
            is ProjectAction.OpenInFileManager -> {
                // The file manager name in the label and the path opener both come from the OS
                // integration. The path opened is the one carried by the action.
                val osIntegrationManager = LocalOsIntegration.current
                MenuItem(
                    i18n.tr(
                        "Show in {{fileManager}}",
                        "fileManager" to osIntegrationManager.fileManagerName,
                    ),
                    onClick = { osIntegrationManager.openPath(it.path) }
                )
            }

            ProjectAction.Hide -> {
                val hideDropdownItemText = i18n.tr("Hide project from Toolbox App")
                // Hides the project the same way as the row's onRemoveItem. The trailing content
                // shows the label together with the ProjectHide hotkey.
                MenuItem(
                    name = hideDropdownItemText,
                    onClick = { model.markHidden(project.projectId, true) },
                ) {
                    MenuItemWithHotkey(
                        name = hideDropdownItemText,
                        hotkey = ProjectHide,
                    )
                }
            }
            ProjectAction.CollectLogs -> {
                MenuItem(
                    i18n.tr("Collect logs"),
                    onClick = { model.collectLogs(project.projectId) },
                )
            }
        }
    }

    ItemMenu(
        title = i18n.tr("Project actions"),
        items = delimited(actions, openItems),
        contextExpandedState = contextExpandedState,
    )
}

/**
 * Returns the list unchanged for an empty filter. Otherwise it keeps items whose name or subtitle
 * matches case-insensitively and orders them by score, highest first. The score is the larger of
 * the name's matching degree and 75% of the subtitle's, truncated. Example: a name degree of 40
 * and a subtitle degree of 100 give max(40, 75) = 75, so a strong subtitle match can outrank a
 * weak name match.
 */
private fun <T : ProjectViewState> filterAndSortByPriority(list: List<T>, filter: String): List<T> {
    if (filter.isEmpty()) return list
    // The leading * lets the typed text match anywhere in the string, not only at its start.
    val matcher = NameUtil.buildMatcher("*$filter", NameUtil.MatchingCaseSensitivity.NONE)
    // The comparator names its parameters in reverse (i2, i1) and compares i1's score with i2's,
    // which sorts in descending order.
    return list.filter {
        listOf(
            it.name,
            it.subtitle,
        ).any { text ->
            matcher.matches(text)
        }
    }.sortedWith { i2, i1 ->
        maxOf(
            matcher.matchingDegree(i1.name),
            (matcher.matchingDegree(i1.subtitle) * 0.75).toInt()
        ).compareTo(
            maxOf(
                matcher.matchingDegree(i2.name),
                (matcher.matchingDegree(i2.subtitle) * 0.75).toInt()
            )
        )
    }
}

/**
 * Builds the lazy-list row for a local or favorite project, keyed by projectId.
 */
private fun projectsListToListItem(
    item: FileSystemProjectViewState,
    resettableStatesHolder: ResettableStatesHolder,
    scope: CoroutineScope,
    projectsViewModel: ProjectListViewModel,
    itemContentPadding: PaddingValues,
    onProjectLaunched: () -> Unit,
    statisticsManager: StatisticsManager,
    i18n: I18n
) = ListItem(key = item.projectId) { modifier ->
    var opening by resettableStatesHolder.getOrPut(item, scope)
    Project(
        model = projectsViewModel,
        project = item,
        opening = opening,
        onClick = {
            openProjectWithErrorHandling(
                model = projectsViewModel,
                fileSystemProjectViewState = item,
                onOpeningStateChanged = { opening = it },
                scope = scope,
                onProjectLaunched = onProjectLaunched,
            )
            statisticsManager.logger.logVararg(Fus.Counters.UI.projects) {
                setAction(UIAction.LAUNCH)
                setGenerator(UIGenerator.MOUSE)
            }
        },
        itemContentPaddings = itemContentPadding,
        modifier = modifier,
    ) { name ->
        Text(text = name)
    }
}

/**
 * The id comes from project, but the new value is the negation of updatedProject.favorite, the
 * latest state seen. Repeated hotkey presses therefore toggle from the current flag, not from the
 * one captured when the lambda was created.
 */
private fun handleAddToFavoritesClick(
    model: ProjectListViewModel,
    project: FileSystemProjectViewState,
    updatedProject: FileSystemProjectViewState
) {
    model.markFavorite(project.projectId, !updatedProject.favorite)
}

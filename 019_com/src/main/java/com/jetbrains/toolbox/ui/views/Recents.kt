/*
 * Renders the Recents screen: a header view wrapping an island that shows either a two-section
 * collapsible list of recent projects (active and recently closed) or a centered placeholder. Each
 * project row starts a launch through the view model on click and logs a statistics event. A
 * missing-path launch result travels back to the list, which opens a dialog that can hide that
 * project. Row menus differ by project: deleted projects get a single remove button with a
 * tooltip, while the others get "Open with" entries (inactive projects only) plus their own
 * actions. Both sections share one lazy list state, which the scroll-to-section callbacks and a
 * scroll-to-top effect drive.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.theme.RecentsBackgroundColors
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.components.layout.ItemSize
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.DefaultGatewayMiddleItemContentPadding
import com.jetbrains.toolbox.ui.components.layout.views.GatewayViewWithMainHeader
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.components.list.ListItem
import com.jetbrains.toolbox.ui.components.list.ListWithCollapsibleSections
import com.jetbrains.toolbox.ui.components.list.collapsibleSection
import com.jetbrains.toolbox.ui.components.projects.HighlightedProject
import com.jetbrains.toolbox.ui.components.projects.NonExistentProjectDialog
import com.jetbrains.toolbox.ui.components.projects.NonExistentProjectDialogState
import com.jetbrains.toolbox.ui.components.projects.Project
import com.jetbrains.toolbox.ui.components.projects.delimited
import com.jetbrains.toolbox.ui.components.projects.openWithMenuItems
import com.jetbrains.toolbox.ui.components.tools.ProjectToolDescription
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.ProjectHide
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import com.jetbrains.toolbox.viewmodel.recents.RecentProjectsState
import com.jetbrains.toolbox.viewmodel.recents.RecentsViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.decorations.LocalHighlightController as localHighlightController
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.hotkeys.HotkeyTooltip
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.layout.DefaultScrollablePadding as defaultScrollablePadding
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Screen entry point: reads the view model's current state on each composition and picks the list
 * or the empty placeholder inside a zero-padding island under the shared header.
 */
@Composable
fun Recents(
    viewModel: RecentsViewModel,
    selfUpdates: SelfUpdateViewModel,
    providerSelectorViewModel: ProviderSelectorViewModel,
) {
    GatewayViewWithMainHeader(title = ViewTitle("Recents".notr()), selfUpdates = selfUpdates, providerSelectorViewModel = providerSelectorViewModel, customHeaderBackgroundColor = RecentsBackgroundColors) {
        Island(padding = PaddingValues(0.0.dp, 0.0.dp)) {
            val state = viewModel.state
            when {
                // The placeholder appears only when both lists are empty, so a single closed
                // project is enough to show the list.
                state.active.isNotEmpty() || state.closed.isNotEmpty() -> RecentsList(state, viewModel)
                else -> NoProjects()
            }
        }
    }
}

/**
 * Centered secondary text that fills the island when there are no recent projects.
 */
@Composable
private fun NoProjects() {
    val i18n = LocalI18n.current
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        SecondaryText(i18n.tr("No projects created so far"))
    }
}

/**
 * Builds the active and closed sections over one lazy list state and hosts the missing-path
 * dialog; the padding and color parameters let callers restyle it, with defaults for the Recents
 * screen.
 */
@Composable
fun RecentsList(state: RecentProjectsState, viewModel: RecentsViewModel, scrollableColumnPadding: PaddingValues = defaultScrollablePadding, headersBackgroundColor: Color = Color.Transparent, itemContentPaddings: PaddingValues = DefaultGatewayMiddleItemContentPadding) {
    val i18n = LocalI18n.current
    val lazyListState = rememberLazyListState()
    // Null means the dialog is hidden; a non-null value carries the project id and path for the
    // dialog to show.
    val nonExistentProjectDialogState = remember { mutableStateOf<NonExistentProjectDialogState?>(null) }

    // Local builder shared by both sections through ::project; each item is keyed by projectId and
    // renders one RecentProject row.
    fun project(project: RecentProjectsState.Project): ListItem =
        ListItem(project.projectId) { modifier ->
            RecentProject(
                viewModel,
                project,
                itemContentPaddings,
                onProjectLaunched = { result ->
                    when (result) {
                        is SafeProjectLauncher.Result.PathDoesNotExist -> {
                            // Only a PathDoesNotExist result opens the dialog; every other launch
                            // result is ignored here.
                            nonExistentProjectDialogState.value = NonExistentProjectDialogState(
                                result.projectId,
                                result.path
                            )
                        }
                        else -> {}
                    }
                },
                modifier = modifier,
            )
        }

    // The active section is first in the combined list, so scrolling to it always targets index 0.
    val activeSections = collapsibleSection(
        state.active,
        "Recents/Active",
        scrollToSection = { lazyListState.animateScrollToItem(0) },
        header = { isExpanded, onClick ->
            ListItem("Active", isHeader = true) {
                SectionHeader(
                    titleText = i18n.tr("Active"),
                    color = headersBackgroundColor,
                    isExpanded = isExpanded,
                    onClick = onClick
                )
            }
        },
        content = ::project
    )

    // Closed entries follow all active entries in the combined list, so its scroll target is the
    // number of entries activeSections holds; for example, with 3 active entries the closed header
    // sits at index 3.
    val closedSections =  collapsibleSection(
        state.closed,
        "Recents/Closed",
        scrollToSection = { lazyListState.animateScrollToItem(activeSections.size) },
        header = { isExpanded, onExpanded ->
            ListItem("Recently Closed", isHeader = true) {
                SectionHeader(
                    titleText = i18n.tr("Recently Closed"),
                    color = headersBackgroundColor,
                    isExpanded = isExpanded,
                    onClick = onExpanded,
                )
            }
        },
        content = ::project
    )

    // With reverseLayout false, index 0 is the top, which both scroll targets and the effect below
    // rely on.
    ListWithCollapsibleSections(
        sections = activeSections + closedSections,
        listState = lazyListState,
        contentPadding = scrollableColumnPadding,
        reverseLayout = false,
    )

    // Receives the nullable state directly; dismissing clears it to null, and hiding goes straight
    // to the view model.
    NonExistentProjectDialog(
        nonExistentProjectDialogState.value,
        onMarkHidden = viewModel::markHidden,
        onDismiss = {
            nonExistentProjectDialogState.value = null
        }
    )

    // If "Active" section didn't exist before (probably because there were no active projects)
    // and the projects just became active, scroll to the first item.
    val activeIsEmpty = state.active.isEmpty()
    // Seeded from the first composition: it starts true when no active projects exist at that
    // point.
    var scrollWhenActiveAppears by remember { mutableStateOf(activeIsEmpty) }
    // Keyed on emptiness, so it reruns only when the active list switches between empty and
    // non-empty. Starting empty, the flag is true; when a project becomes active the effect
    // scrolls to 0 and then sets the flag to false.
    LaunchedEffect(activeIsEmpty) {
        if (scrollWhenActiveAppears && !activeIsEmpty) {
            lazyListState.animateScrollToItem(0)
        }
        scrollWhenActiveAppears = activeIsEmpty
    }
}

/**
 * One row: wires click-to-launch, the title greyed for deleted projects, a menu chosen by the
 * deleted flag, and a details area with context, primary launch method and tool description.
 */
@Composable
private fun RecentProject(
    model: RecentsViewModel,
    project: RecentProjectsState.Project,
    itemContentPaddings: PaddingValues,
    onProjectLaunched: (SafeProjectLauncher.Result) -> Unit,
    modifier: Modifier = Modifier,
) {
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current
    val scope = rememberCoroutineScope()
    // Remembered without a key, so it keeps the environment name from when this row first
    // composed.
    val environmentName = remember { mutableStateOf(project.environmentName?.let { it.breakable() }) }
    // Shared with the launch call and the launch-method row; the tool description is shown only
    // while it is true.
    val launchingProject = remember { mutableStateOf(false) }

    val systemAction = remember { MutableInteractionSource() }
    // This interaction source is the delete button's, so the row's action tooltip is suppressed
    // while that button is hovered, leaving only the button's own tooltip.
    val showTooltipForDeleted = !systemAction.collectIsHoveredAsState().value

    // The click starts two separate coroutines, so the launch and the statistics log run
    // independently of each other.
    Project(
        project = project,
        onClick = {
            scope.launch { launchProject(model, project, onProjectLaunched, launchingProject) }
            scope.launch { statisticsManager.logRecentProjectOpened() }
        },
        onHideProject = { model.markHidden(project.projectId, true) },
        itemContentPaddings = itemContentPaddings,
        modifier = modifier,
        title = {
            ItemTitle(
                text = project.name,
                color = if (project.deleted) CrystalPalette.General.secondaryText.current else Color.Unspecified,
            )
        },
        menu = { isHovered, menuState ->
            if (project.deleted) {
                // Deleted projects get only the remove button, with no menu of actions.
                ProjectMenuDeleted(model, project, systemAction)
            } else {
                // The menu's expanded state comes from the Project container, so it opens and
                // closes the menu.
                ProjectMenu(model, project, menuState)
            }
        },
        details = {
            // The path is shown only for local projects or when there is no environment
            val location = if (environmentName.value != null && environmentName.value != i18n.tr("Local")) null else project.location
            Context(
                environmentName.value,
                Modifier,
                path = location,
                icon = {
                    projectIcon(project, i18n)
                }
            )
            Spacer(Modifier.size(1.unit))

            val primaryLaunchMethod = project.launchMethods.firstOrNull()
            if (primaryLaunchMethod != null) {
                // Only the first launch method is shown; a project with none gets no row.
                HorizontalZebra(spacing = 1.unit) {
                    // Gets the launching flag so the row can reflect an ongoing launch.
                    LaunchMethodRow(launchingProject, primaryLaunchMethod, i18n)
                }
            }

            project.toolDescription?.let { toolDescriptionState ->
                if (launchingProject.value) {
                    // The tool description appears only while a launch is in progress.
                    ProjectToolDescription(toolDescriptionState, false)
                }
            }
        },
        showTooltipOnAction = showTooltipForDeleted,
        itemSize = ItemSize.M,
    )
}

/**
 * Lays out the environment name, optional path and icon in one horizontal row.
 */
@Composable
private fun Context(
    name: String?,
    modifier: Modifier,
    path: String?,
    icon: @Composable () -> Unit,
) {
    HorizontalZebra(spacing = 1.unit, modifier = modifier) {
        // Aligns the context details by text baseline within the row.
        alignedByBaseline {
            ContextDetails(environment = name, path = path, icon = icon)
        }
    }
}

/**
 * Assembles the actions menu: "Open with" entries first, then one item per project action, grouped
 * by delimited.
 */
@Composable
private fun ProjectMenu(
    model: RecentsViewModel,
    project: RecentProjectsState.Project,
    contextExpandedState: MutableState<Boolean>,
) {
    val highlightController = localHighlightController.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    // Don't show "Open with" for active projects
    val openWith = if (project.active) {
        emptyList()
    } else {
        openWithMenuItems(project.projectId, project.launchMethods, model, i18n)
    }
    // Each action maps to exactly one item, in the order the state lists them.
    val others = project.actions.map {
        when (it) {
            // Same hide call as the row's hide handler and the deleted-project button.
            RecentProjectsState.Project.Action.Hide -> MenuItem(i18n.tr("Remove from Recents")) { model.markHidden(project.projectId, true) }
            is RecentProjectsState.Project.Action.OpenInFileManager ->
                LocalOsIntegration.current.let { li ->
                    // grabs context OSIntegration implementation
                    MenuItem(i18n.tr("Show in {{fileManager}}", "fileManager" to li.fileManagerName)) { li.openPath(it.path) }
                }
            is RecentProjectsState.Project.Action.GoToEnvironment -> MenuItem(i18n.tr("Go to '{{environment}}'", "environment" to it.name)) {
                // The highlight request is registered before navigating, so it targets this
                // project id on the environment's Projects tab.
                highlightController.request(HighlightedProject(project.projectId))
                navigator.navigate(Screen.GatewayEnvironment(it.id, GatewayEnvironmentTab.Projects))
            }
        }
    }

    // For active projects openWith is empty, so only the action items appear.
    ItemMenu(
        title = i18n.tr("Project actions"),
        items = delimited(openWith, others),
        expandedState = contextExpandedState
    )
}

/**
 * Close-icon button for projects whose path no longer exists; clicking it hides the project.
 */
@Composable
private fun ProjectMenuDeleted(
    model: RecentsViewModel,
    project: RecentProjectsState.Project,
    systemAction: MutableInteractionSource,
) {
    val i18n = LocalI18n.current

    // The same text serves as the tooltip and as the button description.
    val hint = i18n.tr("Remove project from the list (the project path does not exist)")
    TooltipArea(
        tooltip = {
            HotkeyTooltip(hint, arrayOf(ProjectHide))
        }
    ) {
        // Uses the row's interaction source, so hovering here flips the hover state that
        // RecentProject reads to suppress its own tooltip.
        IconButton(
            GenericImageKeys.Close,
            size = 3.unit,
            buttonSize = 2.unit,
            interactionSource = systemAction,
            buttonDescription = hint,
            onClick = { model.markHidden(project.projectId, true) },
        )
    }
}

/*
 * Renders the Recents screen: a header view wrapping an island that shows either an empty-state
 * message or a list of recent projects split into collapsible Active and Recently Closed sections,
 * driven by the view model's state flow. Each project row launches through the view model in a
 * coroutine and keeps an opening flag that cross-fades the launch method with an "Opening…" label.
 * A row shows either a context menu or, for deleted projects, a single remove button. Launch
 * results reporting a missing path are passed up to RecentsList, which holds the dialog state and
 * hides the project through markHidden.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.ui.theme.recentsBackgroundColors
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

import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.decorations.LocalHighlightController as localHighlightController
import org.jetbrains.crystal.hotkeys.HotkeyTooltip
import org.jetbrains.crystal.layout.ColumnHeader
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.layout.DefaultScrollablePadding as defaultScrollablePadding
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.geometry.unit

/**
 * Entry composable for the screen; it only wires the header view and picks between the list and
 * the empty state, leaving all per-project logic to RecentsList.
 */
@Composable
fun Recents(
    viewModel: RecentsViewModel,
    selfUpdates: SelfUpdateViewModel,
    applicationsRefresher: ApplicationsRefresher,
    providerSelectorViewModel: ProviderSelectorViewModel,
) {
    GatewayViewWithMainHeader(
        ViewTitle(notr("Recents")),
        selfUpdates,
        applicationsRefresher,
        providerSelectorViewModel,
        recentsBackgroundColors
    ) {
        Island(contentPadding = PaddingValues()) {
            // Collecting the state flow here makes the island recompose on every emission, so
            // switching between the list and the empty message follows the view model without
            // extra bookkeeping.
            val state = viewModel.state.collectAsState().value

            if(state.hasProjects) RecentsList(state, viewModel) else NoProjects()
        }
    }
}

/**
 * Centered placeholder shown when the state reports no projects at all.
 */
@Composable
private fun NoProjects() {
    val i18n = LocalI18n.current
    Box(Modifier.fillMaxSize(), Alignment.Center) {
        SecondaryText(i18n.tr("No projects created so far"))
    }
}

/**
 * Builds both sections into one flat item list and owns the scroll state, the missing-path dialog
 * state and the auto-scroll flag; paddings and header color have defaults so callers can omit
 * them.
 */
@Composable
fun RecentsList(
    state: RecentProjectsState,
    viewModel: RecentsViewModel,
    scrollableColumnPadding: PaddingValues = defaultScrollablePadding,
    headersBackgroundColor: Color = Color.Transparent,
    itemContentPaddings: PaddingValues = DefaultGatewayMiddleItemContentPadding
) {
    val i18n = LocalI18n.current
    val lazyListState = rememberLazyListState()
    var nonExistentProjectDialogState by remember { mutableStateOf<NonExistentProjectDialogState?>(null) }

    // Wraps a project row as a list item keyed by its project id value; of all launch results only
    // PathDoesNotExist is acted upon, every other result is ignored here.
    fun project(project: RecentProjectsState.Project) = ListItem(project.projectId.value) { modifier ->
        RecentProject(viewModel, project, itemContentPaddings, { result ->
            if (result is SafeProjectLauncher.Result.PathDoesNotExist) {
                // A non-null state makes NonExistentProjectDialog below appear for this id and
                // path.
                nonExistentProjectDialogState = NonExistentProjectDialogState(result.projectId, result.path)
            }
        }, modifier)
    }

    // The active section comes first in the flat list, so scrolling to its header means scrolling
    // to index 0.
    val active = collapsibleSection(
        state.active,
        "Recents/Active",
        scrollToTheSectionHeader = { lazyListState.animateScrollToItem(0) },
        sectionHeader = { expanded, onClick ->
            ListItem("Active", isHeader = true) { modifier ->
                ColumnHeader(
                    i18n.tr("List of active projects"),
                    modifier.background(headersBackgroundColor),
                    clickable = true,
                    expanded = expanded,
                    onClick = onClick
                ) {
                    Text(i18n.tr("Active"))
                }
            }
        },
        listItem = ::project
    )

    // Closed items follow every item the active section produced, so its header sits at index
    // active.size; for example a header plus three projects gives active.size 4 and the closed
    // header at index 4.
    val projectsList: List<ListItem> = active + collapsibleSection(
        state.closed,
        "Recents/Closed",
        scrollToTheSectionHeader = { lazyListState.animateScrollToItem(active.size) },
        sectionHeader = { expanded, onClick ->
            ListItem("Recently Closed", isHeader = true) { modifier ->
                ColumnHeader(
                    i18n.tr("List of recently closed projects"),
                    modifier.background(headersBackgroundColor),
                    clickable = true,
                    expanded = expanded,
                    onClick = onClick
                ) {
                    Text(i18n.tr("Recently Closed"))
                }
            }
        },
        listItem = ::project
    )

    // Headers are not sticky, so they scroll away with their items.
    ListWithCollapsibleSections(projectsList, lazyListState, scrollableColumnPadding, useStickyHeaders = false)

    // The dialog receives markHidden as its hide action, and dismissal resets the state to null,
    // which closes it.
    NonExistentProjectDialog(nonExistentProjectDialogState, viewModel::markHidden) {
        nonExistentProjectDialogState = null
    }

    // Read on each recomposition, so it changes key for the effect below whenever the active
    // section empties or fills.
    val activeIsEmpty = state.active.isEmpty()
    // Remembered once with the emptiness seen on first composition, then kept in step by the
    // effect.
    var scrollWhenActiveAppears by remember { mutableStateOf(activeIsEmpty) }

    // Scroll to the top once active projects appear after the section was empty
    LaunchedEffect(activeIsEmpty) {
        // Example: the list starts with no active projects, so the flag is true; when one appears,
        // activeIsEmpty turns false, the effect restarts and scrolls to the top. If active
        // projects were already present initially, the flag is false and no scroll happens.
        if (scrollWhenActiveAppears && !activeIsEmpty) {
            lazyListState.animateScrollToItem(0)
        }
        // Records the current emptiness so the next transition from empty to non-empty triggers a
        // scroll again.
        scrollWhenActiveAppears = activeIsEmpty
    }
}

/**
 * One project row: title, environment and launch details, a per-state action area, and the launch
 * and hide callbacks.
 */
@Composable
private fun RecentProject(
    model: RecentsViewModel,
    project: RecentProjectsState.Project,
    itemContentPaddings: PaddingValues,
    onProjectLaunched: (SafeProjectLauncher.Result) -> Unit,
    modifier: Modifier = Modifier
) {
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current

    val scope = rememberCoroutineScope()

    // Computed once per environment name, so the name appears once the project's environment is
    // known.
    val environmentName by remember(project.environmentName) { mutableStateOf(project.environmentName?.breakable()) }
    // True only while a launch call is suspended; it drives the cross-fade and the tool
    // description.
    var opening by remember { mutableStateOf(false) }
    // Shared with the remove button of deleted projects so this row can tell when that button is
    // hovered.
    val hideInteractionSource = remember { MutableInteractionSource() }

    // enabled only when the hide button is not hovered
    val showTooltipForDeleted = !hideInteractionSource.collectIsHoveredAsState().value

    Project(
        project, 
        {
            // The flag is set before the suspend call and cleared in finally, so the "Opening…"
            // label disappears even if the launch throws or the coroutine is cancelled.
            scope.launch {
                opening = true
                try {
                    onProjectLaunched(model.launchProjectWithDefaultMethod(project.projectId))
                } finally {
                    opening = false
                }
            }
            // Statistics are reported in a separate coroutine so they do not wait on the launch to
            // finish.
            scope.launch {
                statisticsManager.projectOpen()
            }
        }, {
            // Second callback of Project: hides this project from the list.
            model.markHidden(project.projectId, true)
        },
        itemContentPaddings,
        modifier,
        titleContent = {
            ItemTitle(
                project.name,
                titleTextColor = if (project.deleted) CrystalPalette.General.secondaryText.current else Color.Unspecified
            )
        }, actionContent = { _, contextMenuExpandedState ->
            if (project.deleted) {
                // Deleted projects get only the remove button, which reuses the shared hover
                // source.
                ProjectMenuDeleted(model, project, hideInteractionSource)
            } else {
                // The regular menu gets the expanded state from Project so it can be opened as a
                // context menu.
                ProjectMenu(model, project, contextMenuExpandedState)
            }
        }, descriptionContent = {
            // the location is shown only for local projects
            val location = if (environmentName != null && environmentName != i18n.tr("Local")) null else project.location
            Context(environmentName, Modifier, location) {
                // A missing environment icon is taken to mean the project is local.
                val isLocal = project.environmentIcon == null
                if (!isLocal) {
                    // For remote projects the tooltip shows the project location, since the
                    // location text is left out of the description; deleted projects dim the icon
                    // to 30% opacity.
                    TooltipArea(project.location) {
                        Image(
                            project.environmentIcon,
                            project.name,
                            Modifier.size(2.unit).let { if (project.deleted) it.alpha(0.3f) else it },
                            colorFilter = ColorFilter.tint(CrystalPalette.General.primaryText.current)
                        )
                    }
                } else {
                    // Local projects get a fixed icon whose tooltip is just the localized word for
                    // local.
                    TooltipArea(i18n.tr("Local")) {
                        Icon(GenericImageKeys.Local, project.name, modifier = Modifier.size(2.unit))
                    }
                }
            }
            Spacer(Modifier.size(1.unit))

            project.launchMethods.firstOrNull()?.let {
                // Only the first launch method is shown; others are reachable through the
                // open-with menu items.
                HorizontalZebra(1.unit) {
                    // Animates from 0 to 1 while opening and back when done.
                    val openingAlphaState by animateFloatAsState(if (opening) 1f else 0f, defaultTween())
                    // cross-fades the launch method with the "Opening…" label
                    Box {
                        // Alpha is the complement of the label's, so at the halfway point both are
                        // drawn at 0.5 and their sum stays 1.
                        Context(it.name, Modifier.alpha(1 - openingAlphaState), null) {
                            it.icon?.let { icon ->
                                TooltipArea(it.name) {
                                    Image(icon, it.name, Modifier.size(2.unit))
                                }
                            }
                        }
                        Text(i18n.tr("Opening…"), Modifier.alpha(openingAlphaState))
                    }
                }
            }

            val toolState = project.toolDescription
            if (toolState != null && opening) {
                // The tool description is shown only while a launch is in progress and the project
                // has one.
                ProjectToolDescription(toolState, false)
            }
        },
        showTooltipForDeleted = showTooltipForDeleted,
        size = ItemSize.M
    )
}

/**
 * Lays out an icon followed by an optional name and an optional path on one baseline; each text
 * that is present gets a 1-unit spacer before it, and a null value drops both the spacer and the
 * text.
 */
@Composable
private fun Context(name: String?, modifier: Modifier, path: String?, icon: @Composable () -> Unit) {
    HorizontalZebra(1.unit, modifier) {
        alignedByBaseline {
            icon()
            
            if(name != null) {
                Spacer(Modifier.size(1.unit))
                Text(name)
            }
            
            if(path != null) {
                Spacer(Modifier.size(1.unit))
                Text(path)
            }
        }
    }
}

/**
 * Builds the actions menu for an existing project: open-with entries first, then one entry per
 * project action, separated into groups by delimited.
 */
@Composable
private fun ProjectMenu(
    model: RecentsViewModel,
    project: RecentProjectsState.Project,
    contextExpandedState: MutableState<Boolean>
) {
    val highlightController = localHighlightController.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    // Active projects get no open-with entries, so only the project actions remain in their menu.
    val openWithItems = if(project.active) emptyList() else openWithMenuItems(project.projectId, project.launchMethods, model, i18n)
    // Each action maps to exactly one menu item; the when covers every action case, so a new
    // action type needs a branch here.
    val actions = project.actions.map {
        when(it) {
            RecentProjectsState.Project.Action.Hide -> MenuItem(
                text = i18n.tr("Remove from Recents")
            ) {
                model.markHidden(project.projectId, true)
            }
            is RecentProjectsState.Project.Action.OpenInFileManager -> {
                // Read inside the branch because only this action needs the file manager name and
                // the open-path call.
                val osIntegrationManager = LocalOsIntegration.current

                MenuItem(
                    text = i18n.tr("Show in {{fileManager}}", "fileManager" to osIntegrationManager.fileManagerName)
                ) {
                    osIntegrationManager.openPath(it.path)
                }
            }

            is RecentProjectsState.Project.Action.GoToEnvironment -> {
                MenuItem(
                    text = i18n.tr("Go to '{{environment}}'", "environment" to it.name),
                ) {
                    // The highlight request is placed before navigation so that the environment's
                    // project list can pick it up and mark this project once it is shown.
                    highlightController.request(HighlightedProject(project.projectId))
                    navigator.navigate(Screen.GatewayEnvironment(it.id, GatewayEnvironmentTab.Projects))
                }
            }
        }
    }

    ItemMenu(i18n.tr("Project actions"), delimited(openWithItems, actions), contextExpandedState = contextExpandedState)
}

/**
 * Single remove button for projects whose path no longer exists, shown with a hotkey hint.
 */
@Composable
private fun ProjectMenuDeleted(
    model: RecentsViewModel,
    project: RecentProjectsState.Project,
    interactionSource: MutableInteractionSource
) {
    val i18n = LocalI18n.current
    val hint = i18n.tr("Remove project from the list (the project path does not exist)")
    // The tooltip pairs the hint text with the ProjectHide hotkey.
    TooltipArea({HotkeyTooltip(hint, ProjectHide)}) {
        // Passing the shared interaction source lets the row suppress its deleted-project tooltip
        // while this button is hovered.
        IconButton(
            GenericImageKeys.Close,
            imageSize = 2.unit,
            size = 3.unit,
            contentDescription = hint,
            interactionSource = interactionSource
        ) {
            model.markHidden(project.projectId, true)
        }
    }
}

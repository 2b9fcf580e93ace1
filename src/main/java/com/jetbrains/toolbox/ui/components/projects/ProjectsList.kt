/*
 * Renders the projects list by reading the view model's state, filtering and ranking favorite and
 * local projects against the filter string, and showing them as one lazy list inside a section
 * island. The list is a favorites header with its rows, followed by a collapsible local section.
 * Each row launches its project through the view model in a coroutine. A path-does-not-exist
 * result is written into a dialog state that all rows share, and the dialog clears that state when
 * it is dismissed. Rows show a favorite button on hover or focus, an actions menu or a remove
 * button, and a description that fades to an "Opening…" label or shows indexing progress.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign

import com.intellij.psi.codeStyle.NameUtil
import com.jetbrains.rhizomedb.entity
import com.jetbrains.toolbox.embark.IndexingProgressEntity
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.MenuItemWithHotkey
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.ui.components.layout.DefaultGatewayMiddleItemContentPadding
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.components.list.collapsibleSection
import com.jetbrains.toolbox.ui.components.list.ListItem
import com.jetbrains.toolbox.ui.components.list.ListWithCollapsibleSections
import com.jetbrains.toolbox.ui.components.tools.ProjectToolDescription
import com.jetbrains.toolbox.ui.navigation.ProjectAddToFavorites
import com.jetbrains.toolbox.ui.navigation.ProjectHide
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectAction
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher

import java.util.Locale

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.SectionIsland
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.RichTooltip
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.hotkeys.HotkeyEffect
import org.jetbrains.crystal.hotkeys.HotkeyTooltip
import org.jetbrains.crystal.layout.ColumnHeader
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.DefaultScrollablePadding
import org.jetbrains.crystal.layout.DefaultScrollbarPadding
import org.jetbrains.crystal.theme.WithContentColor
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Top-level list screen. By default the empty-state body shows only when no filter is set, so a
 * filter with no matches shows just the title.
 */
@Composable
fun ProjectsList(projectsViewModel: ProjectListViewModel,
                 filter: String = "",
                 showNoProjectsBody: Boolean = filter.isEmpty(),
                 scrollableColumnPadding: PaddingValues = DefaultScrollablePadding,
                 useStickyHeaders: Boolean = false,
                 headersBackgroundColor: Color = Color.Transparent,
                 itemContentPadding: PaddingValues = DefaultGatewayMiddleItemContentPadding,
                 onProjectLaunched: () -> Unit = {},
                 onSwitchToToolsListRequest: () -> Unit = {}) {
  val statisticsManager = LocalStatisticsManager.current
  val i18n = LocalI18n.current
  // Rows get this State object rather than a snapshot, so each row reads the latest
  // currentlyOpening set when it composes.
  val projectViewState = projectsViewModel.state.collectAsState()
  val scope = rememberCoroutineScope()
  val lazyListState: LazyListState = rememberLazyListState()
  // One dialog state for every row: a row sets it when a launch reports a missing path, and the
  // dismiss callback below resets it to null.
  val nonExistentProjectDialogState: MutableState<NonExistentProjectDialogState?> = remember { mutableStateOf(null) }
  // Without a filter the favorites are sorted by name; with a filter the match ranking is kept.
  // Locale.ROOT keeps the lowercase mapping the same whatever the default locale is.
  val favoriteProjects = projectViewState.value.favoriteProjects.filterAndSortByPriority(filter).let { favorites ->
    if (filter.isEmpty()) favorites.sortedBy { project -> project.name.lowercase(Locale.ROOT) } else favorites
  }
  // Without a filter, local projects keep the order the view model supplies, because the helper
  // returns the list unchanged.
  val projects = projectViewState.value.fileSystemProjects.filterAndSortByPriority(filter)

  // The early return also skips composing the non-existent-project dialog below.
  if (favoriteProjects.isEmpty() && projects.isEmpty()) {
    NoProjects(showNoProjectsBody, onSwitchToToolsListRequest)
    return
  }

  // Passed as isExpandedOverride, so the local section gets no override without a filter and true
  // while a filter is active.
  val forceExpanded = if (filter.isEmpty()) null else true
  val projectsList = buildList {
    if (favoriteProjects.isNotEmpty()) {
      add(ListItem("favorites", false, true) { itemModifier ->
        ColumnHeader(i18n.tr("Favorites"), modifier = itemModifier.background(headersBackgroundColor)) {
          favoritesHeaderContent(i18n)
        }
      })
      addAll(favoriteProjects.map { project -> project.toListItem(projectsViewModel, scope, onProjectLaunched, statisticsManager, itemContentPadding, projectViewState, nonExistentProjectDialogState) })
    }

    // local projects
    val localSectionHeaderIndex = this.size
    // localSectionHeaderIndex is read before the section is appended, so it is the lazy-list index
    // of the local header: with 3 favorites, the favorites header is index 0, the rows are 1 to 3,
    // and the local header is 4; with no favorites it is 0.
    addAll(collapsibleSection(
      items = projects,
      collectionKey = "Projects/Local",
      collectionPageSize = 250,
      isExpandedOverride = forceExpanded,
      scrollToTheSectionHeader = { lazyListState.animateScrollToItem(localSectionHeaderIndex) },
      sectionHeader = { isExpanded, onToggle ->
        ListItem("Local", isHeader = true) { itemModifier ->
          localHeaderContent(i18n, headersBackgroundColor, isExpanded, onToggle)
        }
      },
      listItem = { project -> project.toListItem(projectsViewModel, scope, onProjectLaunched, statisticsManager, itemContentPadding, projectViewState, nonExistentProjectDialogState) }
    ))
  }

  // The island gets zero padding, leaving all spacing to scrollableColumnPadding and the scrollbar
  // padding.
  SectionIsland(padding = PaddingValues()) {
    ListWithCollapsibleSections(
      list = projectsList,
      lazyListState = lazyListState,
      scrollableColumnPadding = scrollableColumnPadding,
      scrollbarPadding = DefaultScrollbarPadding,
      useStickyHeaders = useStickyHeaders
    )
  }

  // The first callback forwards the project id and hidden flag chosen in the dialog to markHidden;
  // the second closes the dialog by clearing the shared state.
  NonExistentProjectDialog(nonExistentProjectDialogState.value, { projectId, hidden ->
    projectsViewModel.markHidden(projectId, hidden)
  }, {
    nonExistentProjectDialogState.value = null
  })
}

@Composable
fun NoProjects(showBody: Boolean, onSwitchToToolsListRequest: () -> Unit = {}) {
  val statisticsManager = LocalStatisticsManager.current
  val i18n = LocalI18n.current
  NoContent(
    title = i18n.tr("No projects found"),
    modifier = Modifier.padding(0.unit),
    body = if (showBody) {
      {
        Spacer(Modifier.height(1.unit))
        WithContentColor(
          CrystalPalette.General.secondaryText,
          LocalTextStyle provides MaterialTheme.typography.body2.copy(textAlign = TextAlign.Center)
        ) {
          noProjectsBodyContent(i18n, statisticsManager, onSwitchToToolsListRequest)
        }
      }
    } else null
  )
}

/**
 * Keeps projects whose name or location matches the filter, then orders them by match score. The
 * leading "*" lets the pattern match anywhere in the string, and case is ignored.
 */
private fun <T : ProjectViewState> List<T>.filterAndSortByPriority(filter: String): List<T> {
  // An empty filter returns the same list, with its order untouched.
  if (filter.isEmpty()) return this

  val matcher = NameUtil.buildMatcher("*$filter", NameUtil.MatchingCaseSensitivity.NONE)

  return this.filter { project ->
    matcher.matches(project.name) || matcher.matches(project.location)
  }.sortedByDescending {
    // a path match weighs less than a name match
    val nameMatch = matcher.matchingDegree(it.name)
    // Worked example: a name degree of 400 and a path degree of 1000 give 750.0, truncated to 750,
    // so the score is 750. A strong path match can still outrank a weak name match. Equal scores
    // keep their input order because the sort is stable.
    val pathMatch = matcher.matchingDegree(it.location) * 0.75
    maxOf(nameMatch, pathMatch.toInt())
  }
}

/**
 * Wraps one project in a lazy-list item keyed by its project id, so a row keeps its identity when
 * the list reorders.
 */
private fun FileSystemProjectViewState.toListItem(projectsViewModel: ProjectListViewModel,
                                                  scope: CoroutineScope,
                                                  onProjectLaunched: () -> Unit,
                                                  statisticsManager: StatisticsManager,
                                                  itemContentPadding: PaddingValues,
                                                  projectViewState: State<ProjectListViewState>,
                                                  nonExistentProjectDialogState: MutableState<NonExistentProjectDialogState?>): ListItem =
  ListItem(projectId.value) { itemModifier ->
    val currentProject = this
    // Read inside the item content, so the row recomposes into the opening state when the id
    // enters currentlyOpening.
    val opening = projectViewState.value.currentlyOpening.contains(projectId)

    // Only a PathDoesNotExist result opens the dialog, but onProjectLaunched runs for every
    // result, failures included.
    val maybeHandleError = { result: SafeProjectLauncher.Result ->
      if (result is SafeProjectLauncher.Result.PathDoesNotExist) {
        nonExistentProjectDialogState.value = NonExistentProjectDialogState(
          projectId = result.projectId,
          path = result.path
        )
      }
      onProjectLaunched()
    }

    // The click starts the launch and logs the LAUNCH/MOUSE counter right away, without waiting
    // for the launch result.
    Project(
      model = projectsViewModel,
      project = currentProject,
      opening = opening,
      modifier = itemModifier,
      onClick = {
        openProjectWithErrorHandling(projectsViewModel, currentProject, scope, maybeHandleError)
        statisticsManager.logger.logVararg(Fus.Counters.UI.projects) {
          action = FusEnums.UIAction.LAUNCH
          generator = FusEnums.UIGenerator.MOUSE
        }
      },
      itemContentPaddings = itemContentPadding,
      titleContent = { projectTitleContent(currentProject, it) }
    )
  }

/**
 * Runs the view model's default launch inside the given scope and passes its result to the
 * callback in that same coroutine, so the callback never runs before the launch call returns.
 */
fun openProjectWithErrorHandling(model: ProjectListViewModel,
                                 fileSystemProjectViewState: FileSystemProjectViewState,
                                 scope: CoroutineScope,
                                 onProjectLaunched: (SafeProjectLauncher.Result) -> Unit) {
  scope.launch {
    onProjectLaunched(
      model.launchProjectWithDefaultMethod(fileSystemProjectViewState.projectId)
    )
  }
}

private val openingStateDuration: Duration = 45.toDuration(DurationUnit.SECONDS)

/**
 * Star toggle for one row. addHotkey is true only when the row has focus, and the keyboard
 * shortcut is registered only in that case.
 */
@Composable
private fun ProjectFavoriteButton(model: ProjectListViewModel,
                                  project: FileSystemProjectViewState,
                                  addHotkey: Boolean,
                                  interactionSource: MutableInteractionSource) {
  val i18n = LocalI18n.current
  // the click handlers are remembered, so they read the favorite flag of the latest project state
  val currentProject by rememberUpdatedState(project)

  // Negates the latest flag: if the current state is favorite, this calls markFavorite(id, false).
  fun handleAddToFavoritesClick() {
    model.markFavorite(project.projectId, !currentProject.favorite)
  }

  // The hint serves as the tooltip text and the accessibility description, and it flips with the
  // favorite flag.
  val hint = if (project.favorite) i18n.tr("Remove from favorites") else i18n.tr("Add to favorites")
  // Only the focused row registers the shortcut, so the shortcut toggles that one project, and its
  // tooltip then shows the key binding.
  if (addHotkey) {
    HotkeyEffect(ProjectAddToFavorites, ::handleAddToFavoritesClick)
  }
  TooltipArea(tooltip = {
    if (addHotkey) {
      HotkeyTooltip(hint, ProjectAddToFavorites)
    } else {
      RichTooltip { Text(hint) }
    }
  }) {
    // A filled icon marks a favorite and an outlined icon a non-favorite; the click runs the same
    // toggle as the hotkey.
    IconButton(
      if (project.favorite) GenericImageKeys.Favorite else GenericImageKeys.FavoriteOutlined,
      imageSize = 2.unit,
      size = 3.unit,
      contentDescription = hint,
      interactionSource = interactionSource,
      onClick = ::handleAddToFavoritesClick
    )
  }
}

/**
 * Adapts a project to the generic row: it tracks hover on the row and its buttons, picks the
 * action content, and hides the project through markHidden(id, true).
 */
@Composable
fun Project(model: ProjectListViewModel,
            project: FileSystemProjectViewState,
            opening: Boolean,
            onClick: () -> Unit,
            itemContentPaddings: PaddingValues,
            modifier: Modifier = Modifier,
            showFavoriteButton: Boolean = true,
            titleContent: @Composable (String) -> Unit) {
  // Recomputed only when the location changes, so the breakable() conversion is not repeated on
  // each recomposition.
  var description by remember(project.location) { mutableStateOf(project.location.breakable()) }
  val interactionSource = remember { MutableInteractionSource() }
  val interactionSourceFavorite = remember { MutableInteractionSource() }
  val interactionSourceHide = remember { MutableInteractionSource() }
  val isHovered by interactionSource.collectIsHoveredAsState()
  // False while the pointer is over the favorite button or the remove button. Otherwise it is
  // true, and the row may show its deleted-project tooltip.
  val showTooltipForDeleted = !(interactionSourceFavorite.collectIsHoveredAsState().value ||
                                interactionSourceHide.collectIsHoveredAsState().value)

  Project(
    project = project,
    onClick = onClick,
    onHide = {
      model.markHidden(project.projectId, true)
    },
    modifier = modifier,
    itemContentPaddings = itemContentPaddings,
    actionContent = { hasFocus: Boolean, contextMenuExpandedState: MutableState<Boolean> ->
      if (showFavoriteButton && (isHovered || hasFocus)) {
        ProjectFavoriteButton(model, project, hasFocus, interactionSourceFavorite)
      }
      if (project.deleted) {
        ProjectMenuDeleted(model, project, interactionSourceHide)
      } else {
        ProjectMenu(model, project, contextMenuExpandedState)
      }
    },
    descriptionContent = {
      ProjectDescription(project, description, opening)
    },
    showTooltipForDeleted = showTooltipForDeleted,
    interactionSource = interactionSource,
    titleContent = { titleContent(project.name) },
  )
}

/**
 * Description line of a row. When opening turns true, the location text fades to alpha 0 and the
 * stacked "Opening…" label fades to alpha 1 in the same Box; the reverse happens when it turns
 * false.
 */
@Composable
fun ProjectDescription(project: FileSystemProjectViewState,
                       text: String,
                       opening: Boolean) {
  val i18n = LocalI18n.current
  val textAlpha by animateFloatAsState(targetValue = if (opening) 0f else 1f, animationSpec = defaultTween())
  val openingAlpha by animateFloatAsState(targetValue = if (opening) 1f else 0f, animationSpec = defaultTween())
  val firstLaunchMethod = project.launchMethods.firstOrNull()
  // Looked up by the project-id attribute. When an entity is found, the row shows the percentage
  // and a loader in place of the launch method and description.
  val indexingProgressEntity: IndexingProgressEntity? = entity(
    IndexingProgressEntity.ProjectIdAttr,
    project.projectId
  )

  HorizontalZebra(spacing = 1.unit) {
    if (indexingProgressEntity != null) {
      val indexingProgress: Int = indexingProgressEntity.progress
      Text(text = "Indexing progress: $indexingProgress%")
      Loader()
    }
    else {
      // Only the first launch method is shown, with its name as the tooltip.
      if (firstLaunchMethod != null) {
        org.jetbrains.crystal.TooltipArea(firstLaunchMethod.name) {
          launchMethodContent(firstLaunchMethod)
        }
      }
      Box {
        Text(text = text, modifier = Modifier.alpha(textAlpha))
        Text(text = i18n.tr("Opening…"), modifier = Modifier.alpha(openingAlpha))
      }
    }
    // The tool description appears only while the project is opening, and only if the project has
    // one.
    project.toolDescription?.let {
      if (opening) {
        ProjectToolDescription(it, false)
      }
    }
  }
}

/**
 * Builds the actions menu: each ProjectAction becomes one menu item, and these are combined with
 * the open-with items from the project's launch methods.
 */
@Composable
fun ProjectMenu(model: ProjectListViewModel,
                project: FileSystemProjectViewState,
                contextExpandedState: MutableState<Boolean>) {
  val i18n = LocalI18n.current
  val openWithMenuItems: List<MenuItem> = openWithMenuItems(project.projectId, project.launchMethods, model, i18n)
  val actions = project.actions.map { action ->
    when (action) {
      // Hide uses the same markHidden(id, true) call as the row's hide handler and shows the
      // ProjectHide hotkey next to its text.
      ProjectAction.Hide -> {
        val hideDropdownItemText = i18n.tr("Hide project from Toolbox App")
        MenuItem(
          onClick = { model.markHidden(project.projectId, true) },
          accessibleContent = hideDropdownItemText
        ) { MenuItemWithHotkey(hideDropdownItemText, ProjectHide) }
      }
      ProjectAction.CollectLogs -> {
        MenuItem(i18n.tr("Collect logs")) {
          model.collectLogs(project.projectId)
        }
      }
      is ProjectAction.OpenInFileManager -> {
        val os = LocalOsIntegration.current
        // The label puts the platform's file manager name into the translated template.
        MenuItem(i18n.tr("Show in {{fileManager}}", "fileManager" to os.fileManagerName)) {
          os.openPath(action.path)
        }
      }
      is ProjectAction.IndexWithEmbArk -> {
        MenuItem(i18n.tr("Index with EmbArk")) {
          // Indexes using the id carried by the action itself, not the row's projectId.
          model.projectIndexer.index(action.projectId)
        }
      }
    }
  }
  // delimited receives the action items first and the open-with items second.
  ItemMenu(
    tooltip = i18n.tr("Project actions"),
    items = delimited(actions, openWithMenuItems),
    contextExpandedState = contextExpandedState
  )
}

/**
 * Replaces the menu for projects whose path is gone. Its close button removes the row with
 * markHidden(id, true), and the shared interaction source lets the row detect hover over this
 * button.
 */
@Composable
fun ProjectMenuDeleted(model: ProjectListViewModel,
                       project: FileSystemProjectViewState,
                       interactionSource: MutableInteractionSource) {
  val i18n = LocalI18n.current
  val hideDropdownItemText = i18n.tr("Remove project from the list (the project path does not exist)")
  TooltipArea(tooltip = { HotkeyTooltip(hideDropdownItemText, ProjectHide) }) {
    IconButton(
      GenericImageKeys.Close,
      interactionSource = interactionSource,
      size = 3.unit,
      imageSize = 2.unit,
      contentDescription = hideDropdownItemText,
      onClick = { model.markHidden(project.projectId, true) }
    )
  }
}

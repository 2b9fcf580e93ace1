/*
 * Renders the launcher's project list as Compose UI, built from the groups in a projects model,
 * with an optional header per group and one row per project. Clicking a row or pressing Enter on
 * it logs a usage counter and launches the project through one of two paths. After a fixed delay
 * it calls onProjectLaunched. Three effects share one pending-index state: they scroll to the
 * group that belongs to a requested workspace domain, then call onSpaceProjectsLocated when
 * scrolling stops or the view moves off that group. Each row also has a hide shortcut and a star
 * button that toggles the project path in the selected-projects settings.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.focusable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.datamodel.project.ProjectsModel
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.navigation.ProjectHide
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.jetbrains.crystal.animations.RESETTABLE_STATE_TIMEOUT
import org.tinylog.kotlin.Logger

/**
 * Delay between starting a launch and calling onProjectLaunched, so the row's opening state stays
 * visible for that long.
 */
private val openingStateDuration = RESETTABLE_STATE_TIMEOUT

/**
 * Placeholder for an expanded group with no projects. An empty filter means there are no recent
 * projects, while a non-empty one means the search found nothing. Both texts are read with !!, so
 * a null text throws during composition.
 */
@Composable
fun NoProjects(filter: String) {
  Column(
    Modifier
      .fillMaxSize()
      .padding(start = 20.dp)
  ) {
    Row(
      modifier = Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically
    ) {
      Icon(
        key= if (filter.isEmpty()) ToolboxIcons.RECENT_PROJECTS else ToolboxIcons.NO_PROJECT_FOUND_ICON,
        description = null,
        tint = islandsTheme.commonTextTextColor(LocalIsDark.current),
        modifier = Modifier.size(16.dp)
      )
      Spacer(Modifier.width(4.dp))
      ProvideProjectBodyTextStyle {
        if (filter.isEmpty()) {
          BodyText(
            text = LocalToolboxContext.current.screens.projectList.textWhenNoRecent!!, // todo: this must come from backend only
            color = islandsTheme.commonTextDisabledTextColor(
              LocalIsDark.current
            ),
            overflow = TextOverflow.Ellipsis,
          )
        }
        else {
          Text(
            text = LocalToolboxContext.current.screens.projectList.textWhenSearchHasNoResult!!, // todo: this must come from backend only
            color = islandsTheme.commonTextDisabledTextColor(
              LocalIsDark.current
            ),
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.doNotConsumeMouseEvents()
          )
        }
      }
    }
  }
}

/**
 * Picks the first non-editable open item and falls back to the first item of any kind. For
 * [editable A, non-editable B] it gives B, and for [editable A] it gives A. An empty openItems
 * throws.
 */
private fun LocalProject.defaultOpenItemKey() =
  openItems.firstOrNull { !it.isEditable }?.key
  ?: openItems.firstOrNull()?.key
  ?: throw IllegalStateException("No open items: $name")

@Composable
fun ProjectsList(
  projectsModel: ProjectsModel,
  filter: String,
  lazyListState: LazyListState = rememberLazyListState(),
  locateSpaceProjectsForDomain: String?,
  onSpaceProjectsLocated: () -> Unit,
  onProjectLaunched: () -> Unit,
) {
  val toolLauncher = LocalToolboxContext.current.toolLauncher
  val statisticsManager = LocalToolboxContext.current.statisticsLogger
  val applicationManager = LocalToolboxContext.current.applicationManager
  val scope = LocalToolboxContext.current.scope
  val toolManager = LocalToolboxContext.current.toolsManager
  val useNewInstallLocation = LocalToolboxContext.current.useNewInstallLocation
  // Collected as state so the compact-mode paddings below recompose when settings change.
  val settings by LocalToolboxContext.current.settings.collectAsState()

  // Local helper that captures the context values above and is shared by the click and Enter
  // handlers of every row.
  fun openProject(project: LocalProject, generator: FusEnums.UIGenerator) {
    statisticsManager.logger.logVararg(Fus.Counters.UI.projects) {
      action = FusEnums.UIAction.LAUNCH
      this.generator = generator
    }

    if (useNewInstallLocation) {
      // With no default item the function returns before the delayed callback is scheduled, so
      // onProjectLaunched is not called for this launch.
      val channelId = project.defaultNewOpenItem ?: run {
        Logger.error("No default open item for project $project")
        return
      }
      // The run-as-admin flag comes from the current tools model entry for this channel. A missing
      // entry or channel means the project runs as the user.
      val runAsAdmin = toolManager.model.value[channelId]?.channel?.runAsAdministrator ?: false
      toolLauncher.launchTool(
        channelId,
        project.path,
        runAsMode = if (runAsAdmin) RunAsMode.RunAsAdministrator else RunAsMode.RunAsUser
      )
    }
    else {
      // The open item is the one whose key equals defaultOpenItemKey(). That key is taken from the
      // same openItems list, so first() finds it whenever the list is non-empty.
      applicationManager.launch {
        applicationManager.openProject(
          project.path,
          project.openItems.first { it.key == project.defaultOpenItemKey() },
          project.openItems
        )
      }
    }

    // keep the "opening" state visible for a while before reporting the launch
    scope.launch {
      delay(openingStateDuration)
      onProjectLaunched()
    }
  }

  CascadeBox {
    // The start padding is 8.dp in compact launcher mode and 12.dp otherwise.
    EsList(
      lazyListState = lazyListState,
      padding = PaddingValues(start = compactLauncherMode(settings, 8.dp, 12.dp))
    ) {
      projectsModel.items.forEach { (group, projects, complexity) ->
        // todo: hack to allow grouping by complexity
        if (complexity == 1) {
          // A header is emitted only for groups with complexity 1, and its content is drawn only
          // if the group can be expanded or toggled.
          staticGroupHeader {
            if (group.isActivelyExpandable() || group.isTogglable()) {
              ProjectsGroupHeader(
                modifier = Modifier.padding(start = compactLauncherMode(settings, 35.dp, 39.dp)),
                group = { group }
              )
            }
          }
        }

        // A collapsed group adds nothing to the list beyond its optional header.
        if (group.expanded) {
          if (projects.isEmpty()) {
            staticItem {
              NoProjects(filter)
            }
          }

          // Rows are keyed by the project's stable id, so the remembered openingState follows the
          // project when the list reorders. Nothing here sets it back to false.
          items(projects, key = { it.id.stable }) { project ->
            var openingState by remember { mutableStateOf(false) }

            Project(
              localProject = project,
              lazyListState = lazyListState,
              isOpening = openingState,
              onEnter = {
                openingState = true
                openProject(project, FusEnums.UIGenerator.KEYBOARD)
              },
              onClick = {
                openingState = true
                openProject(project, FusEnums.UIGenerator.MOUSE)
              }
            )
          }
        }
      }

    }
  }

  // The value -1 means no locate request is pending. Otherwise it holds the group index that was
  // scrolled to.
  var indexOfSpaceProjectsGroupToLocateState by remember { mutableStateOf(-1) }
  LaunchedEffect(locateSpaceProjectsForDomain) {
    // Finds the first group that belongs to the requested domain. A null domain matches no group
    // and leaves the index at -1, so nothing happens.
    val index = projectsModel.items.indexOfFirst { groupWithProjects ->
      locateSpaceProjectsForDomain?.let { groupWithProjects.group.belongsToWorkspace(it) }
      ?: false
    }

    if (index != -1) {
      // Scrolls unless the target is already the first visible item with zero offset. For a target
      // of 3: first visible 3 at offset 0 means no scroll, and first visible 3 at offset 10 means
      // a scroll.
      if (lazyListState.firstVisibleItemIndex > index ||
          lazyListState.firstVisibleItemIndex < index ||
          lazyListState.firstVisibleItemScrollOffset > 0
      ) {
        lazyListState.scrollToItem(index)
      }

      // The request is recorded even when no scroll was needed, so the effects below can complete
      // it.
      indexOfSpaceProjectsGroupToLocateState = index
    }
  }

  // Runs on first composition and on every change of the scrolling flag. Whenever scrolling is not
  // in progress it clears the request and calls the callback.
  LaunchedEffect(lazyListState.isScrollInProgress) {
    if (!lazyListState.isScrollInProgress) {
      indexOfSpaceProjectsGroupToLocateState = -1
      onSpaceProjectsLocated()
    }
  }

  // While a request is pending, any change that leaves the target off the top of the list, or
  // scrolled past its start, clears the request and calls the callback.
  LaunchedEffect(indexOfSpaceProjectsGroupToLocateState, lazyListState.firstVisibleItemIndex, lazyListState.firstVisibleItemScrollOffset) {
    val index = indexOfSpaceProjectsGroupToLocateState
    if (index != -1) {
      val firstVisibleIndex = lazyListState.firstVisibleItemIndex
      if (firstVisibleIndex != index || lazyListState.firstVisibleItemScrollOffset > 0) {
        indexOfSpaceProjectsGroupToLocateState = -1
        onSpaceProjectsLocated()
      }
    }
  }
}

@Composable
private fun ProjectFavoriteButton(project: LocalProject, isSelected: Boolean) {
  val scope = LocalToolboxContext.current.scope
  val settingsManager = LocalToolboxContext.current.settingsManager
  // Keeps the latest project so the button content always acts on the current row's project.
  val currentProject by rememberUpdatedState(project)

  projectFavoriteButtonContent(
    selectedState = { isSelected },
    compactModeState = { compactLauncherMode },
    scope = scope,
    settingsManager = settingsManager,
    project = currentProject
  )
}

@Composable
private fun Project(
  localProject: LocalProject,
  lazyListState: LazyListState,
  isOpening: Boolean,
  onEnter: () -> Unit,
  onClick: () -> Unit,
) {
  val settingsManager = LocalToolboxContext.current.settingsManager
  // The shortened display path is computed once per path value, not on every recomposition.
  val displayPathState by remember(localProject.path) { mutableStateOf(localProject.path.tryToRemoveUserProfilePath()) }

  // A single interaction source is shared by focusable and hoverable, so both the focus and hover
  // states are collected from it.
  val interactionSource = remember { MutableInteractionSource() }
  val isFocused by interactionSource.collectIsFocusedAsState()
  val isHovered by interactionSource.collectIsHoveredAsState()
  // Tracked separately from hover through raw pointer Move and Exit events.
  var isMovedOver by remember { mutableStateOf(false) }
  val isDark by rememberUpdatedState(LocalIsDark.current)

  // While this row is composed, the hide shortcut marks this row's path hidden in settings.
  DisposableShortcutSubscription {
    addShortcut(ProjectHide) {
      settingsManager.settings.update { it.markProjectHidden(localProject.path, true) }
    }
  }

  ProjectListItem(
    modifier = Modifier.focusable(true, interactionSource)
      .hoverable(interactionSource)
      .onKeyEvent {
        // Only an Enter key-down is consumed. Every other key event returns false and propagates.
        if (it.key == Key.Enter && it.type == KeyEventType.KeyDown) {
          onEnter()
          return@onKeyEvent true
        }

        false
      }
      .onPointerEvent(PointerEventType.Move) {
        isMovedOver = true
      }
      .onPointerEvent(PointerEventType.Exit) {
        isMovedOver = false
      }
      .mouseClickable {
        onClick()
      },
    actions = {
      if (!isSmallScreen) {
        // The button's isSelected argument is true while the row is hovered, focused or under the
        // pointer.
        ProjectFavoriteButton(localProject, isHovered || isFocused || isMovedOver)
      }
    },
    projectContent = {
      Column {
        ProjectTitleRow(
          { localProject.name },
          Icon(
            key = localProject.getIcon(),
            contentDescription = null,
            modifier = C.size(16.dp),
            tint = null
          )
        )
        MonospaceText(
          displayPathState,
          color = islandsTheme.commonTextDisabledTextColor(isDark)
        )
      }
    },
    projectPath = { localProject.tooltipPath },
    content = localProject.getContent(LocalToolboxContext.current.tipsHandler),
    justLaunchedAction = { isOpening },
    lazyListState = lazyListState
  )
}

/**
 * Draws the star toggle. The button is skipped when the selected state is null, or on a small
 * screen while compact mode is on.
 */
@Composable
private fun projectFavoriteButtonContent(
  selectedState: InvalidatableState<Boolean?>,
  compactModeState: InvalidatableState<Boolean>,
  scope: CSScope,
  project: LocalProject,
  settingsManager: SettingsManager
) {
  val isSelected = selectedState.invalidate()
  if (isSelected == null || isSmallScreen && compactModeState.invalidate()) {
    return
  }

  OutlineIconButton(modifier = C.yPadding(-4.dp).tabIndex(-1), compactModeState = compactModeState,
    onClick = {
      // todo: emulate hover on selected -> tooltip should be revealed
      scope.launch {
        // The toggle depends on whether the path is already in settings.selectedProjects.
        // isSelected only chooses the log line. If the path is present it is removed, and
        // otherwise it is added.
        settingsManager.updateSettings<ProjectListSettings> { settings ->
          if (isSelected) {
            ToolboxLog.debug("De-selecting project: ${project.path}")
          }
          else {
            ToolboxLog.debug("Selecting project: ${project.path}")
          }

          if (settings.selectedProjects.contains(project.path)) {
            settings.copy(selectedProjects = settings.selectedProjects - project.path)
          }
          else {
            settings.copy(selectedProjects = settings.selectedProjects + project.path)
          }
        }
      }
    }) {
    Box(Modifier.size(20.dp, 16.dp)) {
      // The star receives !isSelected, the inverse of the row's interaction state.
      RevealedStarContent(
        false,
        true, false,
        1f,
        null,
        !isSelected,
        compactModeState,
        modifier = Modifier.size(16.dp).yPadding(-2.dp)
      )
    }
  }
}

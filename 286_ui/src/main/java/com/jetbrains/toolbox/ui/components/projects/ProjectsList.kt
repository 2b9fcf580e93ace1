/*
 * Shows the user's projects as one scrollable list: it reads the view-model state, filters
 * favourites and local projects by a fuzzy match on name and location, and flattens them into
 * ListItem entries (sticky headers plus one row per project) for ListWithCollapsibleSections. Each
 * row is a Project composable with a title, a description that switches between the location and a
 * launching status, and actions that depend on hover and focus (favourite toggle, then a context
 * menu, or a remove button for deleted projects). Clicking a row launches the project in the app
 * coroutine scope. When the launcher reports that the path no longer exists, a shared MutableState
 * opens NonExistentProjectDialog, and closing the dialog resets that state to null. Favouriting,
 * hiding and log collection all go through ProjectListViewModel calls.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign

import com.intellij.psi.codeStyle.NameUtil
import com.intellij.util.text.matching.MatchingMode
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.LocalAppCoroutineScope
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.ui.components.MenuItemWithHotkey
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.DefaultGatewayMiddleItemContentPadding
import com.jetbrains.toolbox.ui.components.list.ListItem
import com.jetbrains.toolbox.ui.components.list.ListWithCollapsibleSections
import com.jetbrains.toolbox.ui.components.list.collapsibleSection
import com.jetbrains.toolbox.ui.components.tools.ProjectToolDescription
import com.jetbrains.toolbox.ui.navigation.ProjectAddToFavorites
import com.jetbrains.toolbox.ui.navigation.ProjectHide
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.LaunchMethodViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectAction
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Image as CrystalImage
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.SectionIsland
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.Tooltip
import org.jetbrains.crystal.hotkeys.HotkeyEffect
import org.jetbrains.crystal.hotkeys.HotkeyTooltip
import org.jetbrains.crystal.layout.ColumnHeader
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.VSpacer
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.layout.DefaultScrollbarPadding as defaultScrollbarPadding
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

/**
 * The default for showNoProjectsBody is computed from filter, so while a filter is active an empty
 * result shows only the "No projects found" title, without the install-an-IDE link.
 */
@Composable
fun ProjectsList(
   projectsViewModel: ProjectListViewModel,
   filter: String = "",
   showNoProjectsBody: Boolean = filter.isEmpty(),
   useStickyHeaders: Boolean = false,
   headersBackgroundColor: Color = Color.Transparent,
   itemContentPadding: PaddingValues = DefaultGatewayMiddleItemContentPadding,
   onProjectLaunched: () -> Unit = {},
   onSwitchToToolsListRequest: () -> Unit = {}
) {
   val statisticsManager = LocalStatisticsManager.current
   val i18n = LocalI18n.current
   val windowId = LocalWindowId.current.name
   val projectViewState = projectsViewModel.state.collectAsState()
   val scope = LocalAppCoroutineScope.current
   val lazyListState = rememberLazyListState()
   // A non-empty filter forces true so that matches inside a collapsed section stay visible; with
   // no filter, null passes no override.
   val sectionExpandedOverride: Boolean? = if (filter.isNotEmpty()) true else null

   // Remembered once here and shared with every row's click handler, which writes it, and with
   // NonExistentProjectDialog below, which reads it.
   val nonExistentProjectDialogState = remember { mutableStateOf<NonExistentProjectDialogState?>(null) }

   // The second sort orders favourites alphabetically, ignoring case, and so replaces the
   // relevance order from filterAndSortByPriority; because the sort is stable, names that differ
   // only in case keep their relevance order.
   val favoriteProjects = filterAndSortByPriority(projectViewState.value.favoriteProjects, filter)
     .sortedWith { p1, p2 -> p1.name.lowercase().compareTo(p2.name.lowercase()) }
   // Local projects keep the relevance order when a filter is set, and the view model's own order
   // when it is empty.
   val otherProjects = filterAndSortByPriority(projectViewState.value.fileSystemProjects, filter)

   // The check runs after filtering, so a filter that matches nothing also shows the NoProjects
   // placeholder rather than empty headers.
   if (favoriteProjects.isEmpty() && otherProjects.isEmpty()) {
      NoProjects(showNoProjectsBody, onSwitchToToolsListRequest)
      return
   }

   // Order in the flat list: the favourites header, the favourite rows, then the items produced by
   // the collapsible local section.
   val listItems =
      buildList<ListItem> {
         if (favoriteProjects.isNotEmpty()) {
            add(ListItem(
              _key = "favorites",
              false,
              isSticky = true,
              contents = { modifier ->
                 ColumnHeader(
                   title = i18n.tr("Favorites"),
                   modifier = modifier.background(headersBackgroundColor)
                 ) {
                    Text(i18n.tr("Favorites"))
                 }
              })
            )

            addAll(
              favoriteProjects.map { project ->
                 project.toListItem(
                   projectsViewModel,
                   onProjectLaunched,
                   scope,
                   statisticsManager,
                   windowId,
                   itemContentPadding,
                   projectViewState,
                   nonExistentProjectDialogState
                 )
              }
            )
         }
         // size here is the index the local section's header will take. With no favourites it is
         // 0; with 3 favourites it is 4 (one header plus three rows).
         val localSectionIndex = size
         // Keyed on the index so that the scroll target moves when the number of favourites
         // changes; the section calls it through showSectionAt.
         val scrollTo = remember(lazyListState, localSectionIndex) {
            suspend { lazyListState.animateScrollToItem(localSectionIndex) }
         }
         addAll(
           collapsibleSection(
             list = otherProjects,
             id = "Projects/Local",
             collapsibleThreshold = 250,
             sectionExpandedOverride = sectionExpandedOverride,
             showSectionAt = scrollTo,
             header = remember(i18n, headersBackgroundColor) {
                { expanded, onToggle ->
                   ListItem(
                     _key = "Local",
                     isSticky = true,
                     contents = { modifier ->
                        ColumnHeader(
                          title = i18n.tr("List of local projects"),
                          modifier = modifier.background(headersBackgroundColor),
                          collapsible = true,
                          expanded = expanded,
                          onToggle = onToggle
                        ) {
                           Text(i18n.tr("Local"))
                        }
                     }
                   )
                }
             },
             toItem = remember(
               projectsViewModel,
               projectViewState,
               scope,
               onProjectLaunched,
               statisticsManager,
               windowId,
               itemContentPadding
             ) {
                { project: FileSystemProjectViewState ->
                   project.toListItem(
                     projectsViewModel,
                     onProjectLaunched,
                     scope,
                     statisticsManager,
                     windowId,
                     itemContentPadding,
                     projectViewState,
                     nonExistentProjectDialogState
                   )
                }
             }
           )
         )
      }

   // The island gets no padding of its own; the list supplies the inner padding, plus extra end
   // padding that leaves room for the scrollbar.
   SectionIsland(contentPadding = PaddingValues()) {
      ListWithCollapsibleSections(
        list = listItems,
        lazyListState = lazyListState,
        contentPadding = PaddingValues(horizontal = 1.unit, vertical = 1.5.unit),
        contentPaddingEnd = defaultScrollbarPadding,
        useStickyHeaders = useStickyHeaders
      )
   }

   // The dialog receives the current state each time; markHidden is passed as a bound reference
   // remembered per view model, and onClose clears the shared state to null.
   NonExistentProjectDialog(
     state = nonExistentProjectDialogState.value,
     markHidden = remember(projectsViewModel) { projectsViewModel::markHidden },
     onClose = remember { { nonExistentProjectDialogState.value = null } }
   )
}

/**
 * Each row is keyed by projectId. The currently-opening flag is read inside contents, so each row
 * picks up projectViewState changes when it is composed, not when the list is built.
 */
private fun FileSystemProjectViewState.toListItem(
   projectsViewModel: ProjectListViewModel,
   onProjectLaunched: () -> Unit,
   scope: CoroutineScope,
   statisticsManager: StatisticsManager,
   windowId: String,
   itemContentPadding: PaddingValues,
   projectViewState: State<ProjectListViewState>,
   nonExistentProjectDialogState: MutableState<NonExistentProjectDialogState?>
) = ListItem(
  _key = projectId,
  contents = { modifier ->
     val currentlyOpening = projectViewState.value.currentlyOpening.contains(projectId)

     val onClick = remember(projectsViewModel, this, scope, onProjectLaunched, statisticsManager, windowId) {
        {
           // The launch runs asynchronously; the callback below runs only once the launcher has
           // returned a result.
           openProjectWithErrorHandling(projectsViewModel, this, scope) { result ->
              if (result is SafeProjectLauncher.Result.PathDoesNotExist) {
                 // Only a PathDoesNotExist result opens the dialog, carrying the id and path from
                 // the result so the dialog can offer to hide that project.
                 nonExistentProjectDialogState.value = NonExistentProjectDialogState(result.projectId,
                                                                                     result.path)
              }
              // Runs for every result, including failures, because it sits outside the
              // PathDoesNotExist check.
              onProjectLaunched()
           }
           // The usage event is logged right away on click, before the launch coroutine finishes,
           // and is tagged as a mouse-triggered launch for this window.
           statisticsManager.logger.logVararg(Fus.Counters.UI.projects) {
              action = FusEnums.UIAction.LAUNCH
              generator = FusEnums.UIGenerator.MOUSE
              this.windowId = windowId
           }
        }
     }

     Project(
       model = projectsViewModel,
       project = this,
       opening = currentlyOpening,
       onClick = onClick,
       itemContentPaddings = itemContentPadding,
       modifier = modifier,
       titleContent = { name ->
          val color =
             if (deleted) CrystalPalette.General.secondaryText.current
             else Color.Unspecified
          ItemTitle(title = name, color = color)
       }
     )
  }
)

/**
 * With an empty filter the input list is returned unchanged and unsorted. The leading "*" makes
 * the pattern match anywhere in a name or location rather than only at its start.
 */
private fun <T : ProjectViewState> filterAndSortByPriority(list: List<T>, filter: String): List<T> {
   if (filter.isEmpty()) return list

   val matcher = NameUtil.buildMatcher("*$filter", MatchingMode.IGNORE_CASE)

   // A location match counts for three quarters of a name match. For example, a name degree of 400
   // and a location degree of 1000 give max(400, 750) = 750.
   fun relevance(p: ProjectViewState) =
      maxOf(matcher.matchingDegree(p.name), (matcher.matchingDegree(p.location) * 0.75).toInt())

   // A project stays if either its name or its location matches; the descending sort is stable, so
   // equal relevance keeps the incoming order.
   return list
     .filter { matcher.matches(it.name) || matcher.matches(it.location) }
     .sortedByDescending { relevance(it) }
}

/**
 * Starts a coroutine in the given scope and returns at once. The callback runs inside that
 * coroutine after launchProjectWithDefaultMethod returns; if that call throws, the callback is
 * never invoked.
 */
fun openProjectWithErrorHandling(
   model: ProjectListViewModel,
   fileSystemProjectViewState: FileSystemProjectViewState,
   scope: CoroutineScope,
   onProjectLaunched: (SafeProjectLauncher.Result) -> Unit
) {
   scope.launch {
      val result = model.launchProjectWithDefaultMethod(fileSystemProjectViewState.projectId)
      onProjectLaunched(result)
   }
}

/**
 * Empty-list placeholder: the title is always shown, and the body is included only when showBody
 * is true.
 */
@Composable
fun NoProjects(showBody: Boolean, onSwitchToToolsListRequest: () -> Unit = {}) {
   val statisticsManager = LocalStatisticsManager.current
   val i18n = LocalI18n.current

   NoContent(
     title = i18n.tr("No projects found"),
     modifier = Modifier.padding(0.unit),
     body =
        if (showBody) {
           {
              VSpacer(1.unit)
              WithContentColor(
                CrystalPalette.General.secondaryText,
                LocalTextStyle provides MaterialTheme.typography.body2.copy(textAlign = TextAlign.Center)
              ) {
                 // The tagged link's click logs a self-tab SWITCH event with a mouse generator,
                 // then asks the caller to switch to the tools list; the tag string passed to the
                 // handler is ignored.
                 TaggedText(
                   i18n.tr("[link]Install or open an IDE[/link] to create your first project"),
                   onClick = remember(statisticsManager, onSwitchToToolsListRequest) {
                      { _: String ->
                         statisticsManager.logger.log(
                           Fus.Counters.UI.selfTabs,
                           FusEnums.UIAction.SWITCH,
                           FusEnums.UIGenerator.MOUSE
                         )
                         onSwitchToToolsListRequest()
                      }
                   }
                 )
              }
           }
        } else {
           null
        }
   )
}

/**
 * The label and icon follow the project passed in this composition, while the toggle reads
 * currentProject, which rememberUpdatedState refreshes on every recomposition, so a held callback
 * flips the latest favourite flag.
 */
@Composable
private fun ProjectFavoriteButton(
   model: ProjectListViewModel,
   project: FileSystemProjectViewState,
   addHotkey: Boolean,
   interactionSource: MutableInteractionSource
) {
   val i18n = LocalI18n.current
   val currentProject = rememberUpdatedState(project)
   val text = if (project.favorite) i18n.tr("Remove from favorites") else i18n.tr("Add to favorites")

   // The hotkey is registered only when addHotkey is true, which Project passes as the row's focus
   // state, so the shortcut acts on the focused row alone; in that case the tooltip also shows the
   // hotkey.
   if (addHotkey) {
      val clickCallback = remember(model, project, currentProject) {
         { handleAddToFavoritesClick(model, project, currentProject) }
      }

      HotkeyEffect(ProjectAddToFavorites, onPress = clickCallback)
   }

   TooltipArea(
     tooltip = {
        if (addHotkey) {
           HotkeyTooltip(text = text, ProjectAddToFavorites)
        } else {
           Tooltip { Text(text) }
        }
     }
   ) {
      // The hotkey and the button share handleAddToFavoritesClick, so both toggle the same way.
      IconButton(
        icon = if (project.favorite) GenericImageKeys.favorite else GenericImageKeys.favoriteOutlined,
        contentDescription = text,
        size = 3.unit,
        contentSize = 2.unit,
        interactionSource = interactionSource,
        onClick = remember(model, project, currentProject) {
           { handleAddToFavoritesClick(model, project, currentProject) }
        }
      )
   }
}

/**
 * Negates the current favourite flag: a project with favorite = true leads to markFavorite(id,
 * false), and the reverse. The id comes from the captured project, and the flag from the updated
 * state.
 */
private fun handleAddToFavoritesClick(
   model: ProjectListViewModel,
   project: FileSystemProjectViewState,
   currentProject: State<FileSystemProjectViewState>
) {
   model.markFavorite(project.projectId, !currentProject.value.favorite)
}

/**
 * Wraps the lower-level Project overload. It keeps three interaction sources: hovering the row
 * reveals the favourite button, and hovering either the favourite or the hide button suppresses
 * the deleted-project tooltip.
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
   // breakable is applied to the location once and recomputed only when the location changes.
   val description = remember(project.location) { mutableStateOf(breakable(project.location)) }
   val buttonInteractionSource = remember { MutableInteractionSource() }
   val favoriteInteractionSource = remember { MutableInteractionSource() }
   val hideInteractionSource = remember { MutableInteractionSource() }
   val isHovered = buttonInteractionSource.collectIsHoveredAsState()
   val hiddenButtonHovered = favoriteInteractionSource.collectIsHoveredAsState().value ||
                             hideInteractionSource.collectIsHoveredAsState().value

   // Hiding always sets the hidden state to true; nothing in this list passes false.
   val onHide = remember(model, project) { { model.markHidden(project.projectId, state = true) } }
   Project(
     project = project,
     onClick = onClick,
     onHide = onHide,
     itemContentPaddings = itemContentPaddings,
     modifier = modifier,
     titleContent = { titleContent(project.name) },
     actionsContent = { hasFocus, contextMenuExpandedState ->
        if (showFavoriteButton && (isHovered.value || hasFocus)) {
           ProjectFavoriteButton(model, project, hasFocus, favoriteInteractionSource)
        }
        if (project.deleted) {
           ProjectMenuDeleted(model, project, hideInteractionSource)
        } else {
           ProjectMenu(model, project, contextMenuExpandedState)
        }
     },
     detailsContent = { ProjectDescription(project, description.value, opening) },
     showTooltipForDeleted = !hiddenButtonHovered,
     interactionSource = buttonInteractionSource
   )
}

/**
 * Only the first launch method drives the icon. The idle text is always composed and is made
 * invisible with alpha 0 while opening, so the Box keeps the idle layout's size while the
 * launching status is drawn over it; openingAlpha is 1 whenever OpeningStatus is composed.
 */
@Composable
fun ProjectDescription(project: ProjectViewState, text: String, opening: Boolean) {
   val launchMethod =
      project.launchMethods.firstOrNull()
   Box(Modifier, Alignment.TopStart) {
      val idleAlpha = if (opening) 0f else 1f
      val openingAlpha = if (opening) 1f else 0f
      IdleStatus(launchMethod, text, Modifier.alpha(idleAlpha))
      if (opening) {
         OpeningStatus(launchMethod, project.toolDescription, Modifier.alpha(openingAlpha))
      }
   }
}

/**
 * The icon is fixed at 2 units, and its tooltip is the launch method's name.
 */
@Composable
private fun LaunchMethodIcon(launchMethod: LaunchMethodViewState, modifier: Modifier = Modifier) {
   TooltipArea(
     tooltip = launchMethod.name,
     modifier = modifier
   ) {
      CrystalImage(
        launchMethod.icon,
        modifier = Modifier.size(2.unit)
      )
   }
}

/**
 * When a launch method is present, the icon and the content are aligned on a shared baseline, and
 * content receives alignByBaseline as its receiver modifier, which it must apply; without a launch
 * method it receives a plain Modifier.
 */
@Composable
private fun StatusLayout(
   launchMethod: LaunchMethodViewState?,
   modifier: Modifier = Modifier,
   content: @Composable Modifier.() -> Unit
) {
   SpacedRow(space = 1.unit, modifier = modifier) {
      if (launchMethod != null)
         alignedByBaseline { LaunchMethodIcon(launchMethod = launchMethod) }
      content(if (launchMethod != null) Modifier.alignByBaseline() else Modifier)
   }
}

@Composable
private fun IdleStatus(launchMethod: LaunchMethodViewState?, text: String, modifier: Modifier = Modifier) {
   StatusLayout(launchMethod, modifier) {
      // this is the modifier StatusLayout chose and must be applied for baseline alignment to take
      // effect.
      Text(text, this)
   }
}

/**
 * Stacks the launching line above the tool description; the description is omitted when toolState
 * is null.
 */
@Composable
private fun OpeningStatus(
   launchMethod: LaunchMethodViewState?,
   toolState: InstalledToolViewState.ToolDescriptionViewState?,
   modifier: Modifier = Modifier
) {
   SpacedColumn(space = 0.75.unit, modifier = modifier) {
      StatusLayout(
        launchMethod,
        content = {
           Text(text = "Launching...", modifier = this)
        }
      )
      if (toolState != null) {
         ProjectToolDescription(toolState, false)
      }
   }
}

/**
 * Builds the open-with items from the project's launch methods and one menu item per project
 * action, in the order the view model lists them, then passes both groups to delimited for the
 * menu.
 */
@Composable
fun ProjectMenu(model: ProjectListViewModel, project: FileSystemProjectViewState, contextExpandedState: MutableState<Boolean>) {
   val i18n = LocalI18n.current
   val openItems =
      openWithMenuItems(project.projectId, project.launchMethods, model, i18n)
   val actions = project.actions.map { action ->
      when (action) {
         is ProjectAction.OpenInFileManager -> {
            // The OS integration is read only when an OpenInFileManager action is present; it
            // supplies both the file manager's name for the label and the openPath call.
            val osIntegrationManager = LocalOsIntegration.current
            MenuItem(
              title = i18n.tr("Show in {{fileManager}}", "fileManager" to osIntegrationManager.fileManagerName),
              onClick = remember(osIntegrationManager, action) { { osIntegrationManager.openPath(action.path) } }
            )
         }
         ProjectAction.CollectLogs -> {
            MenuItem(
              title = i18n.tr("Collect logs"),
              onClick = remember(model, project) { { model.collectLogs(project.projectId) } }
            )
         }
         // Uses the same markHidden(id, true) call as the deleted-project button and onHide in
         // Project.
         ProjectAction.Hide -> {
            val text = i18n.tr("Hide project from Toolbox App")
            MenuItem(
              title = text,
              onClick = remember(model, project) { { model.markHidden(project.projectId, state = true) } }
            ) {
               // The hotkey shown beside this item is the same ProjectHide hotkey named in the
               // deleted-project tooltip.
               MenuItemWithHotkey(text = text, hotkey = ProjectHide)
            }
         }
      }
   }

   // contextExpandedState is owned by the caller, which lets the row open or close this menu from
   // outside.
   ItemMenu(i18n.tr("Project actions"), delimited(actions, openItems), expanded = contextExpandedState)
}

/**
 * Replaces the menu for projects whose path no longer exists. The close button hides the project,
 * and its interaction source is Project's hide source, whose hover suppresses the row's
 * deleted-project tooltip.
 */
@Composable
fun ProjectMenuDeleted(model: ProjectListViewModel, project: FileSystemProjectViewState, interactionSource: MutableInteractionSource) {
   val i18n = LocalI18n.current
   val text = i18n.tr("Remove project from the list (the project path does not exist)")
   TooltipArea(
     tooltip = { HotkeyTooltip(text = text, ProjectHide) }
   ) {
      IconButton(
        icon = GenericImageKeys.close,
        contentDescription = text,
        size = 3.unit,
        contentSize = 2.unit,
        interactionSource = interactionSource,
        onClick = remember(model, project) { { model.markHidden(project.projectId, state = true) } }
      )
   }
}

/*
 * Renders two pieces of the project list: a centered "No projects found" message, and a star
 * button that toggles a project's favorite flag through ProjectListViewModel.markFavorite. When no
 * filter text is set, the message adds a link that logs a usage counter and then switches to the
 * Tools tab. The favorite button shares one click handler between the mouse and the
 * ProjectAddToFavorites hotkey. The hotkey is active only while the project is selected.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.GATEWAY_SECONDARY_TEXT_COLOR
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.ProjectAddToFavorites
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import org.jetbrains.crystal.DefaultTabHeight
import org.jetbrains.crystal.HotkeyEffect
import org.jetbrains.crystal.HotkeyTooltip
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.SECONDARY_TEXT_COLOR
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.Tooltip
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.Favorite
import org.jetbrains.crystal.icons.icon.FavoriteOutlined

/*
 * Part of the project list UI: shows the empty-projects message and the
 * favorite toggle button for a project.
 */
@Composable
fun NoProjects(filter: String) {
  val navigator = LocalNavigator.current
  val sm = LocalStatisticsManager.current
  val settingsManager = LocalSettingsManager.current
  val i18n = LocalI18n.current
  
  // The settings flow is collected as state, so a change to the internal gateway flag recomposes
  // this view and switches the text color.
  val gateway = settingsManager.settings.collectAsState().value.internal.gateway
  // The bottom padding of DefaultTabHeight moves the vertically centered column up by that height.
  Column(
    Modifier.fillMaxSize().padding(bottom = DefaultTabHeight),
    Arrangement.Center,
    Alignment.CenterHorizontally
  ) {
    Text(
      i18n.tr("No projects found"),
      color = if (gateway) GATEWAY_SECONDARY_TEXT_COLOR.current else SECONDARY_TEXT_COLOR.current,
      style = MaterialTheme.typography.subtitle1
    )
    // The link appears only when the filter is empty; with filter text, just the message shows.
    if (filter.isEmpty()) {
      Spacer(Modifier.height(1.unit))
      // TaggedText takes body2 through LocalTextStyle instead of a style argument.
      CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
        // The [link] tags mark the clickable span, and a click logs a SWITCH event by MOUSE before
        // changing the tab.
        TaggedText(
          i18n.tr("[link]Install or open an IDE[/link] to create your first project"),
          onClick = {
            sm.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.MOUSE)
            navigator.changeTab(Tab.Tools)
          }
        )
      }
    }
  }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ProjectFavoriteButton(
  model: ProjectListViewModel,
  project: FileSystemProjectViewState,
  isSelected: Boolean
) {
  val i18n = LocalI18n.current
  // The remembered lambda below is built only once, so it reads the project through this updated
  // state; without it, it would keep toggling the first project's id and favorite value.
  val currentProject by rememberUpdatedState(project)
  // For example, with favorite false a click calls markFavorite(id, true), and the next
  // recomposition shows the filled icon.
  val handleAddToFavoritesClick = remember {
    {
      model.markFavorite(currentProject.projectId, !currentProject.favorite)
    }
  }
  
  val hint = if (project.favorite) i18n.tr("Remove from favorites") else i18n.tr("Add to favorites")
  
  // The hotkey is registered only while this row is selected.
  if (isSelected) {
    HotkeyEffect(ProjectAddToFavorites, handleAddToFavoritesClick)
  }
  
  // The tooltip names the hotkey only when the row is selected, matching when the hotkey is live.
  TooltipArea(
    { if (isSelected) HotkeyTooltip(hint, ProjectAddToFavorites) else Tooltip(hint) },
    content = {
      IconButton(
        if (project.favorite) Icon.Favorite else Icon.FavoriteOutlined,
        iconSize = 2.unit,
        buttonSize = 3.unit,
        hint = hint,
        onClick = handleAddToFavoritesClick
      )
    }
  )
}

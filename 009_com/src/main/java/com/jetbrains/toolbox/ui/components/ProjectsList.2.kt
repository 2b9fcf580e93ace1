/*
 * Renders a star toggle for one project that flips its favorite flag in the shared settings, by
 * click or, while the project is selected, by the ProjectAddToFavorites hotkey. The tooltip names
 * that hotkey only in the selected case.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.TooltipArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.navigation.ProjectAddToFavorites
import kotlinx.coroutines.flow.update
import org.jetbrains.crystal.HotkeyEffect
import org.jetbrains.crystal.HotkeyTooltip
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Tooltip
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.Favorite
import org.jetbrains.crystal.icons.icon.FavoriteOutlined

@Composable
private fun ProjectFavoriteButton(
  project: LocalProject,
  isSelected: Boolean
) {
  val settingsManager = LocalSettingsManager.current
  val i18n = LocalI18n.current

  // The click handler is remembered once, so it reads the latest project through this state.
  val currentProject by rememberUpdatedState(project)
  val handleAddToFavoritesClick: () -> Unit = remember {
    {
      // update replaces the settings value atomically, passing the negated current flag, so a
      // favorite project becomes unfavorited and the reverse.
      settingsManager.settings.update {
        it.markProjectFavorite(currentProject.path, !currentProject.favorite)
      }
    }
  }
  // The hint names the action a click would take, so it follows the current favorite state.
  val hint = if (project.favorite) i18n.tr("Remove from favorites") else i18n.tr("Add to favorites")

  // The hotkey is registered only while this project is selected, so the key acts on the selected
  // project rather than on every row.
  if (isSelected) {
    HotkeyEffect(ProjectAddToFavorites, handleAddToFavoritesClick)
  }
  TooltipArea(
    tooltip = {
      if (isSelected) {
        HotkeyTooltip(hint, ProjectAddToFavorites)
      } else {
        Tooltip(hint)
      }
    }
  ) {
    IconButton(
      if (project.favorite) Icon.Favorite else Icon.FavoriteOutlined,
      2.unit,
      3.unit,
      hint,
      handleAddToFavoritesClick
    )
  }
}

/*
 * Builds the dropdown for cloning a Space repository: a header item followed by one clickable item
 * per launch method, opened from a "Clone" button. The button and the Menu share a remembered
 * boolean that controls whether the menu is shown. Choosing an item starts spaceCloneLaunch in a
 * coroutine.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.SpaceRepositoryViewState
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.ButtonWithContent
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.geometry.unit

// other code omitted
@Composable
private fun SpaceCloneMenu(model: ProjectListViewModel, project: SpaceRepositoryViewState) {
  // This scope is tied to the composable, so clone coroutines started from menu items are
  // cancelled if the menu leaves composition.
  val scope = rememberCoroutineScope()
  val i18n = LocalI18n.current
  // The header wording depends on whether the project has already been cloned.
  val dropdownText =
    if (project.alreadyCloned) i18n.tr("Clone again with:") else i18n.tr("Clone with:")

  // The header always comes first, so two launch methods give three items, and no launch methods
  // leave only the header.
  val menuItems =
    listOf(
        MenuItem(
          text = dropdownText,
          isHeader = true,
        )
      ) +
      project.launchMethods.map { method ->
        MenuItem(
          clickable = {
            scope.launch { spaceCloneLaunch(model, project, method) }
          },
          name = method.name,
          menuContent = {
            Row(
              verticalAlignment = Alignment.Top,
              horizontalArrangement = Arrangement.Start,
            ) {
              ImageFromData(
                data = method.icon,
                modifier = Modifier.size(3.unit),
                null,
              )
              Spacer(Modifier.width(1.unit))
              Text(text = method.name)
            }
          },
        )
      }

  // remember keeps the open flag across recompositions, and passing the same state object to Menu
  // and the button lets both of them see changes to it.
  val showMenu = remember { mutableStateOf(false) }

  Menu(
    items = menuItems,
    showMenu = showMenu,
    modifier = Modifier.testTag("Clone dropdown"),
  ) {
    // Since enabled is the negation of the flag, the button can only be pressed while the menu is
    // closed, so its toggle in practice only opens the menu.
    ButtonWithContent(
      onClick = { showMenu.value = !showMenu.value },
      contentPadding =
        PaddingValues(
          start = 2.unit,
          top = 0.unit,
          end = 1.75.unit,
          bottom = 0.unit,
        ),
      enabled = !showMenu.value,
    ) { SpaceCloneMenuButtonContent(i18n) }
  }
}

/**
 * Lays out the button label as export icon, text and chevron, with a one-unit gap between each.
 */
@Composable
private fun SpaceCloneMenuButtonContent(i18n: I18n) =
  Row(
    horizontalArrangement = Arrangement.Center,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    ImageFromResource(painterResource = "actions/export.svg", colorOverrides = buttonIconOverride)
    Spacer(Modifier.width(1.unit))
    Text(i18n.tr("Clone"), style = buttonStyleSecondary.textStyle)
    Spacer(Modifier.width(1.unit))
    ImageFromResource(painterResource = "general/chevron.svg", colorOverrides = buttonIconOverride)
  }

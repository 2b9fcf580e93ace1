package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import com.jetbrains.toolbox.datamodel.NewOpenItem
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.datamodel.project.RemoteProject
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.MiddleItem
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.animations.defaultTween

// This part of the file holds the icon lookups for local projects and the
// composables that draw the project list's space entries and the description
// text.

// Icon of the default open item, or of the first open item if there is no default one.
private fun LocalProject.iconFromOpenItems(): ImageData? {
  val item = openItems.firstOrNull { it.key == defaultOpenItemKey() } ?: openItems.firstOrNull()
  return item?.icon
}

// Icon of the installed item on the default channel, or of the first new open item otherwise.
private fun LocalProject.iconFromNewOpenItems(): ImageData? {
  // Only Installed items carry a channelId, so other kinds never match the default channel. An
  // empty list gives null.
  val item = defaultNewOpenItem?.let { channelId ->
    newOpenItems.firstOrNull { (it as? NewOpenItem.Installed)?.channelId == channelId }
  } ?: newOpenItems.firstOrNull()
  return item?.icon
}

/**
 * The variant for the current theme comes first, then the other variant. A dark theme with only
 * lightIcon set gets lightIcon. Open item icons are used only when both are null.
 */
private fun LocalProject.getIcon(isDark: Boolean, useNewInstallLocation: Boolean): ImageData? =
  when {
    !isDark && lightIcon != null -> lightIcon
    isDark && darkIcon != null -> darkIcon
    else -> lightIcon ?: darkIcon ?: if (useNewInstallLocation) iconFromNewOpenItems() else iconFromOpenItems()
  }

@Composable
fun SpaceProject(
  project: RemoteProject,
  isAlreadyCloned: Boolean,
  onClick: (() -> Unit)? = null
) {
  // Computed again only when the project's path changes, so breakable is not rerun on each
  // recomposition.
  val displayPath by remember(project.displayPath) { mutableStateOf(breakable(project.displayPath)) }

  MiddleItem(
    title = {
      ItemTitle(
        title = project.name,
        isOpening = false
      )
    },
    avatar = {
      Avatar(
        name = project.name,
        avatarPath = project.name + project.displayPath,
        size = it,
        shape = MaterialTheme.shapes.small
      )
    },
    description = {
      Text(
        text = displayPath
      )
    },
    moreActions = {
      SpaceCloneMenu(project = project, isAlreadyCloned = isAlreadyCloned)
    },
    onClick = onClick
  )
}

@Composable
private fun ProjectDescription(text: String, opening: Boolean) {
  val i18n = LocalI18n.current

  // The two targets always sum to 1, giving a cross-fade between the description and the opening
  // label.
  val textAlphaState =
    animateFloatAsState(if (opening) 0f else 1f, defaultTween())
  val openingAlphaState =
    animateFloatAsState(if (opening) 1f else 0f, defaultTween())

  // Both texts stay laid out on top of each other and only their alpha changes, so the box keeps
  // the size of the larger one and does not jump when opening toggles.
  Box(contentAlignment = Alignment.TopStart) {
    Text(
      text = text,
      modifier = Modifier.alpha(textAlphaState.value)
    )
    Text(
      text = i18n.tr("Opening\u2026"),
      modifier = Modifier.alpha(openingAlphaState.value)
    )
  }
}

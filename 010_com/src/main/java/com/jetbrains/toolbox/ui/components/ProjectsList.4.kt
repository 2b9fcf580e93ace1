/*
 * Renders one Space repository row in the projects list and a description text that cross-fades
 * into an "Opening…" label. SpaceProject fills a MiddleItem with the project's name, icon, clone
 * menu and subtitle. It passes MiddleItem its own interaction source, so hover events it emits
 * itself show on the row. ProjectDescription stacks two texts whose opacities animate in opposite
 * directions.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.projects.ProjectIcon
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.MiddleItem
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.SpaceRepositoryViewState
import org.jetbrains.crystal.animations.defaultTween

@Composable
fun SpaceProject(
  model: ProjectListViewModel,
  project: SpaceRepositoryViewState,
  current: Boolean,
  onClick: (() -> Unit)? = null,
) {
  // Computed once per subtitle, so breakable() does not rerun on recomposition.
  var subtitle by remember(project.subtitle) { mutableStateOf(project.subtitle.breakable()) }

  // Remembered so the same source survives recomposition, letting MiddleItem react to the hover
  // interactions emitted below.
  val interactionSource = remember { MutableInteractionSource() }
  // Holds the Enter that was emitted, because an Exit must refer to that same Enter instance to
  // end the hover.
  val enterHoverState = remember { mutableStateOf<HoverInteraction.Enter?>(null) }

  MiddleItem(
    mainContent = {
      ItemTitle(text = project.name, selectable = false)
    },
    subContent = { size: Dp ->
      ProjectIcon(project.name, project.subtitle, size = size)
    },
    onClick = onClick,
    interactionSource = interactionSource,
    actionContent = {
      SpaceCloneMenu(model, project)
    },
    sideContent = {
      Text(subtitle)
    }
  )


  // Show the current project as hovered, and release the hover when it stops being current
  LaunchedEffect(current) {
    if (current) {
      val hoverInteractionEnter = HoverInteraction.Enter()
      interactionSource.tryEmit(hoverInteractionEnter)
      enterHoverState.value = hoverInteractionEnter
    } else {
      // Nothing is emitted when no Enter was recorded, for example when the row is first composed
      // with current false.
      enterHoverState.value?.let {
        interactionSource.tryEmit(HoverInteraction.Exit(it))
        enterHoverState.value = null
      }
    }
  }
}

@Composable
private fun ProjectDescription(text: String, opening: Boolean) {
  val i18n = LocalI18n.current
  // The two alphas animate toward opposite targets: with opening true, the text goes toward 0
  // while the label goes toward 1.
  val textAlphaState = animateFloatAsState(if (opening) 0f else 1f, defaultTween())
  val openingAlphaState = animateFloatAsState(if (opening) 1f else 0f, defaultTween())
  // Box draws both texts in the same place, so only their alphas decide which one is visible.
  Box {
    Text(text, modifier = Modifier.alpha(textAlphaState.value))
    Text(i18n.tr("Opening…"), modifier = Modifier.alpha(openingAlphaState.value))
  }
}

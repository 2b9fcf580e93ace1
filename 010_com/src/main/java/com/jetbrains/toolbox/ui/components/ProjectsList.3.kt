/*
 * Renders one row of the projects list: an icon with an optional status badge, the project name, a
 * subtitle description and quick actions. The row and a LaunchedEffect share one
 * MutableInteractionSource. When the row becomes current, the effect emits a synthetic hover
 * Enter, and it emits the matching Exit when the row stops being current, so the row keeps its
 * hovered look while selected. While current, the row also subscribes to the "openProject"
 * shortcut, which forwards this project to the view model.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.tools.ToolStatus
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.components.projects.ProjectIcon
import com.jetbrains.toolbox.ui.components.layout.ACTIVE_BADGE_COLOR
import com.jetbrains.toolbox.ui.components.layout.ERROR_BADGE_COLOR
import com.jetbrains.toolbox.ui.components.layout.IconBadge
import com.jetbrains.toolbox.ui.components.layout.MiddleItem
import com.jetbrains.toolbox.ui.components.layout.OuterBadgeOffset
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import org.jetbrains.crystal.DisposableShortcutSubscription
import org.jetbrains.crystal.Shortcut
import org.jetbrains.crystal.geometry.unit

/**
 * current marks the selected row: it adds the "Selected" test tag, forces the hover state, shows
 * the favorite button and registers the shortcut; opening is only passed on to the description.
 */
@Composable
fun Project(
  model: ProjectListViewModel,
  project: FileSystemProjectViewState,
  status: ToolStatus,
  current: Boolean,
  opening: Boolean,
  onClick: () -> Unit,
  titleContent: @Composable (title: String) -> Unit,
) {
  // breakable runs once per subtitle; its result is kept across recompositions of this item.
  val displaySubtitle by remember(project.subtitle) { mutableStateOf(breakable(project.subtitle)) }
  val interactionSource = remember { MutableInteractionSource() }
  // isHovered turns true both for real pointer hover and for the synthetic Enter emitted by the
  // effect at the end of this function.
  val isHovered by interactionSource.collectIsHoveredAsState()
  // Keeps the exact Enter instance that was emitted, because the Exit must wrap that same instance
  // for the hover state to clear.
  var enterInteraction by remember { mutableStateOf<HoverInteraction.Enter?>(null) }

  MiddleItem(
    title = {
      titleContent(project.name)
    },
    modifier = Modifier.let {
      if (current) it.testTag("Selected") else it
    },
    onClick = onClick,
    interactionSource = interactionSource,
    icon = { size ->
      Column(
        modifier = Modifier.requiredSize(size, size + OuterBadgeOffset),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        Box(
          contentAlignment = Alignment.TopStart)
        {
          ProjectIcon(project.name, project.subtitle, icon = project.icon, size = size)
        when(status) {
          // UNKNOWN and STOPPED show no badge; RUNNING and ERROR draw the same badge in different
          // colors.
          ToolStatus.UNKNOWN, ToolStatus.STOPPED -> {}
          ToolStatus.RUNNING -> {
            // The badge is pushed OuterBadgeOffset past the icon's bottom-end corner; the Column's
            // extra OuterBadgeOffset height keeps it inside the required size.
            IconBadge(
              color = ACTIVE_BADGE_COLOR,
              modifier = Modifier.align(Alignment.BottomEnd).offset(OuterBadgeOffset, OuterBadgeOffset),
            )
          }
          ToolStatus.ERROR -> {
            IconBadge(
              color = ERROR_BADGE_COLOR,
              modifier = Modifier.align(Alignment.BottomEnd).offset(OuterBadgeOffset, OuterBadgeOffset),
            )
          }
        }
        }}
    },
    quickActions = {
      Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
      ) {
        // For example, a row that is neither hovered nor current shows only the menu; the spacer
        // is inside the condition, so no gap is left before the menu.
        if (isHovered || current) {
          ProjectFavoriteButton(
            model = model,
            project = project,
            isSelected = current
          )
          Spacer(Modifier.width(0.25.unit))
        }
        ProjectMenu(model, project)
      }
    },
    description = {
      ProjectDescription(
        text = displaySubtitle,
        opening = opening
      )
    }
  )
  if (current) {
    // This subscription is composed only while the row is current, so at most the selected row
    // handles "openProject".
    DisposableShortcutSubscription(Unit
    ) {
      requestShortcut(Shortcut.Key("openProject")) { model.handleShortcutInvoked(project) }
    }
  }

  // Show the current project as hovered while it stays selected
  LaunchedEffect(current) {
    if (current) {
      // A fresh Enter is created on each switch to current, so each later Exit pairs with its own
      // Enter.
      val interaction = HoverInteraction.Enter()
      interactionSource.tryEmit(interaction)
      enterInteraction = interaction
    } else {
      // If current becomes false before any Enter was stored, such as on the first composition,
      // nothing is emitted.
      enterInteraction?.let { oldInteraction ->
        interactionSource.tryEmit(HoverInteraction.Exit(oldInteraction))
        // Clearing the field stops a second false run from emitting another Exit.
        enterInteraction = null
      }
    }
  }
}

/*
 * Draws a project row and a placeholder stub row for a list, both built on MiddleItem with a
 * ProjectIcon wrapped in a WithBadge. Project keeps two pieces of remembered state, whether its
 * context menu is open and whether the row or a child holds focus. It passes both to the caller's
 * actionContent and uses focus to add a test tag and a hide shortcut. ProjectStub has no click,
 * action or status handling. It fills the title from the stub's name and the description from
 * ProjectStubDescription, which adds an app icon with a tooltip when an app name exists.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.PointerMatcher
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.onClick
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.platform.testTag

import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.ui.components.ImageFromData
import com.jetbrains.toolbox.ui.components.layout.ItemSize
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.MiddleItem
import com.jetbrains.toolbox.ui.navigation.ProjectHide
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectViewState

import org.jetbrains.crystal.DisposableShortcutSubscription
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.WithBadge

@Composable
fun Project(
  project: ProjectViewState,
  onClick: () -> Unit,
  onHide: () -> Unit,
  itemContentPaddings: PaddingValues,
  modifier: Modifier = Modifier,
  titleContent: @Composable () -> Unit,
  actionContent: @Composable RowScope.(isFocused: Boolean, contextMenuExpandedState: MutableState<Boolean>) -> Unit,
  descriptionContent: @Composable ColumnScope.() -> Unit,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
  size: ItemSize = ItemSize.SM
) {
  // Set to true by a secondary click; actionContent receives the MutableState itself, so it can
  // show the menu and also reset it to close it.
  val contextMenuExpandedState = remember { mutableStateOf(false) }
  // Uses hasFocus as well as isFocused, so focus on a child such as an action button still counts
  // as focus on the row.
  var isItemFocused by remember { mutableStateOf(false) }
  // A secondary mouse click opens the context menu
  val itemModifier = modifier
    .onClick(matcher = PointerMatcher.mouse(PointerButton.Secondary)) { contextMenuExpandedState.value = true }
    .onFocusChanged { isItemFocused = it.isFocused || it.hasFocus }
    .then(
      if (isItemFocused) {
        // Only the focused row carries the "Selected" test tag, so a UI test can find it;
        // unfocused rows add no modifier.
        Modifier.testTag("Selected")
      } else {
        Modifier
      }
    )
  MiddleItem(
    titleContent = {
      titleContent()
    },
    size = size,
    modifier = itemModifier,
    onClick = onClick,
    itemContentPaddings = itemContentPaddings,
    interactionSource = interactionSource,
    leadingContent = { iconSize ->
      val notificationStatus = when (project.status) {
        // The when covers all six statuses with no else branch, so adding a ProjectStatus value
        // fails to compile until it gets a badge. For example, PREPARING and WORKING share the
        // Notification badge, and CLOSED shows none.
        ProjectStatus.UNKNOWN, ProjectStatus.CLOSED -> Badge.None
        ProjectStatus.PREPARING, ProjectStatus.WORKING -> Badge.Notification
        ProjectStatus.READY -> Badge.Active
        ProjectStatus.ERROR -> Badge.Error
      }
      WithBadge(notificationStatus) {
        ProjectIcon(
          project.iconData,
          iconSize = iconSize,
        )
      }
    },
    actionContent = {
      actionContent(isItemFocused, contextMenuExpandedState)
    },
    descriptionContent = descriptionContent
  )
  // The shortcut is registered only while this branch stays composed, so ProjectHide reaches just
  // the focused item and stops when focus leaves.
  if (isItemFocused) {
    // With Unit as the key, the subscription is created on entering this branch and disposed when
    // focus is lost, not on each recomposition.
    DisposableShortcutSubscription(Unit) {
      addShortcut(ProjectHide) {
        onHide()
      }
    }
  }
}

/**
 * The stub takes no click, hide or action callbacks. It always shows Badge.None because the stub
 * state carries no status.
 */
@Composable
fun ProjectStub(
  projectStub: EnvironmentHintViewState.ProjectStubViewState,
  itemContentPaddings: PaddingValues,
  size: ItemSize = ItemSize.SM
) {
  MiddleItem(
    titleContent = {
      ItemTitle(
        text = projectStub.name,
      )
    },
    size = size,
    itemContentPaddings = itemContentPaddings,
    leadingContent = { iconSize ->
      WithBadge(Badge.None) {
        ProjectIcon(
          projectStub.iconData,
          iconSize = iconSize,
        )
      }
    },
    descriptionContent = {
      ProjectStubDescription(projectStub)
    }
  )
}

@Composable
fun ProjectStubDescription(projectStub: EnvironmentHintViewState.ProjectStubViewState) {
  val descriptionAlpha by animateFloatAsState(
    targetValue = 1f,
    animationSpec = defaultTween()
  )

  HorizontalZebra(spacing = 1.unit) {
    // When appName is null, the app icon is skipped even if appIcon holds data, because the
    // tooltip text would be missing.
    if (projectStub.appName != null) {
      TooltipArea(
        tooltip = projectStub.appName
      ) {
        ImageFromData(
          data = projectStub.appIcon,
          modifier = Modifier.size(2.unit),
        )
      }
    }
    // The description stays at the top start of its box, next to the optional icon, with 1.unit of
    // spacing between them.
    Box(contentAlignment = Alignment.TopStart) {
      Text(
        text = projectStub.description,
        modifier = Modifier.alpha(descriptionAlpha)
      )
    }
  }
}

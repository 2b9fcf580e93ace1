/*
 * Renders project list rows with Compose: a full project item and lighter project stub
 * placeholders. Project wraps MiddleItem in a TooltipArea that gets text only for deleted
 * projects. It tracks focus to tag the selected row and to turn on the hide shortcut, and it
 * shares a context-menu flag with the caller's action content. ProjectStub builds a simpler
 * MiddleItem whose icon has no badge and whose description comes from ProjectStubDescription,
 * which puts an optional app-name tooltip beside the description text.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.ItemSize
import com.jetbrains.toolbox.ui.components.layout.MiddleItem
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.navigation.ProjectHide
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectViewState
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.decorations.onRightClick
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.hotkeys.DisposableShortcutSubscription
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.WithBadge
import org.jetbrains.crystal.layout.HorizontalZebra

@Composable
fun Project(
  project: ProjectViewState,
  onClick: () -> Unit,
  onHide: () -> Unit,
  itemContentPaddings: PaddingValues,
  modifier: Modifier = Modifier,
  titleContent: @Composable () -> Unit,
  actionContent: @Composable RowScope.(hasFocus: Boolean, isContextMenuOpened: MutableState<Boolean>) -> Unit,
  descriptionContent: @Composable ColumnScope.() -> Unit,
  showTooltipForDeleted: Boolean = true,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
  size: ItemSize = ItemSize.SM,
) {
  val i18n = LocalI18n.current
  // Remembered state handed to actionContent so the caller can read it and close the menu; this
  // function only ever sets it to true, on right click.
  val isContextMenuOpened = remember { mutableStateOf(false) }
  var hasFocus by remember { mutableStateOf(false) }

  // The tooltip text stays null unless showTooltipForDeleted is on and the project is deleted, so
  // live projects get a null tooltipText.
  val tooltipText = trl("Cannot open the project. The specified path does not exist.")
    .takeIf { showTooltipForDeleted && project.deleted }

  TooltipArea(tooltipText = tooltipText?.localize(i18n)) {
    MiddleItem(
      title = {
        titleContent()
      },
      size = size,
      modifier = modifier.onRightClick { isContextMenuOpened.value = true }.onFocusChanged {
        // A focused child, such as an action button, also counts, so moving focus into the row's
        // actions keeps the row marked as focused and the hotkey active.
        hasFocus = it.isFocused || it.hasFocus
      }.run {
        // The Selected tag is added only while focused; otherwise the modifier chain passes
        // through unchanged.
        if (hasFocus) testTag("Selected") else this
      },
      onClick = onClick,
      itemContentPaddings = itemContentPaddings,
      interactionSource = interactionSource,
      icon = { iconSize ->
        ProjectIcon(project = project, iconSize = iconSize)
      },
      actionContent = {
        actionContent(hasFocus, isContextMenuOpened)
      },
      descriptionContent = descriptionContent
    )
    // The hide hotkey is only active while the item has focus
    if (hasFocus) {
      // The subscription is composed only inside the hasFocus branch, so it exists just while the
      // row or one of its children holds focus, and the constant Unit key does not change between
      // recompositions.
      DisposableShortcutSubscription(Unit) {
        addShortcut(ProjectHide) { onHide() }
      }
    }
  }
}

@Composable
fun ProjectStub(
  projectStub: EnvironmentHintViewState.ProjectStubViewState,
  itemContentPaddings: PaddingValues,
  size: ItemSize = ItemSize.SM
) {
  MiddleItem(
    title = {
      ItemTitle(projectStub.name)
    },
    size = size,
    itemContentPaddings = itemContentPaddings,
    icon = { iconSize ->
      WithBadge(badge = Badge.None) {
        ProjectStubBadgeContent(projectStub = projectStub, iconSize)
      }
    },
    descriptionContent = {
      ProjectStubDescription(projectStub = projectStub)
    }
  )
}

@Composable
fun ProjectStubDescription(
  projectStub: EnvironmentHintViewState.ProjectStubViewState
) {
  val infoAlpha by animateFloatAsState(
    targetValue = 1f,
    animationSpec = defaultTween()
  )

  HorizontalZebra(1.unit) {
    // The app-name tooltip is added only when appName is non-null, while the description text is
    // always shown.
    projectStub.appName?.let { appName ->
      TooltipArea(
        tooltipText = appName,
        content = {
          ProjectStubTooltipContent(projectStub)
        }
      )
    }
    Box {
      Text(
        text = projectStub.description,
        modifier = Modifier.alpha(infoAlpha)
      )
    }
  }
}

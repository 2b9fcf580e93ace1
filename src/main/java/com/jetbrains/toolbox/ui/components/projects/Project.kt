/*
 * Renders project rows for a list. Project wraps a MiddleItem in a tooltip shown for deleted
 * projects and picks a badge from the project status. It also opens a context menu state on
 * right-click and tracks whether the row or a child holds focus; focus both tags the row and turns
 * on the hide shortcut. ProjectStub draws a plainer row from an environment hint, with no badge
 * and no click handler passed. ProjectStubDescription fills that row's description with an
 * optional app icon and the stub's text.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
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

import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.ui.components.layout.ItemSize
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.MiddleItem
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.ProjectHide
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectViewState

import org.jetbrains.crystal.Image
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.decorations.onRightClick
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.hotkeys.DisposableShortcutSubscription
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.WithBadge

/**
 * A project row whose title, actions and description come from the caller; actionContent receives
 * whether the row has focus and the context menu state it shows or closes.
 */
@Composable
fun Project(
    project: ProjectViewState,
    onClick: () -> Unit,
    onHide: () -> Unit,
    itemContentPaddings: PaddingValues,
    modifier: Modifier = Modifier,
    titleContent: @Composable() () -> Unit,
    actionContent: @Composable() RowScope.(Boolean, MutableState<Boolean>) -> Unit,
    descriptionContent: @Composable() ColumnScope.() -> Unit,
    showTooltipForDeleted: Boolean = true,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    size: ItemSize = ItemSize.SM,
) {
    val i18n = LocalI18n.current
    // Right-click sets this to true, and the same state object goes to actionContent, which owns
    // showing and closing the menu.
    val contextMenuExpandedState = remember { mutableStateOf(false) }
    // Drives the "Selected" test tag, the first argument of actionContent and the hide shortcut
    // below.
    var hasFocus by remember { mutableStateOf(false) }

    // The tooltip text stays null unless showTooltipForDeleted is true and the project is deleted.
    TooltipArea(
        text = if (showTooltipForDeleted && project.deleted) {
            trl("Cannot open the project. The specified path does not exist.").localize(i18n)
        } else null
    ) {
        // The "Selected" tag is added only while hasFocus is true, so the focused row can be found
        // by that tag.
        val resultModifier = modifier
            .onRightClick { contextMenuExpandedState.value = true }
            .onFocusChanged {
                // Counts as focused when the item or any child holds focus, so moving focus into
                // the action buttons keeps the item selected.
                hasFocus = it.isFocused || it.hasFocus
            }
            .let { if (hasFocus) it.testTag("Selected") else it }
        // The icon lambda's size comes from MiddleItem and shadows this function's size parameter.
        MiddleItem(
            title = { titleContent() },
            size = size,
            modifier = resultModifier,
            onClick = onClick,
            contentPadding = itemContentPaddings,
            interactionSource = interactionSource,
            icon = { size ->
                val itemBadge = when (project.status) {
                    // The when has no else branch, so each status needs a badge here: UNKNOWN and
                    // CLOSED show none, and PREPARING and WORKING share Notification.
                    ProjectStatus.UNKNOWN, ProjectStatus.CLOSED -> Badge.None
                    ProjectStatus.READY -> Badge.Active
                    ProjectStatus.ERROR -> Badge.Error
                    ProjectStatus.PREPARING,
                    ProjectStatus.WORKING -> Badge.Notification
                }
                WithBadge(
                    badge = itemBadge,
                    modifier = if (project.deleted) Modifier.alpha(0.3f) else Modifier,
                ) {
                    // WithBadge's modifier dims the badge and the icon to 0.3 alpha for a deleted
                    // project.
                    ProjectIcon(
                        iconData = project.iconData,
                        size = size
                    )
                }
            },
            action = { actionContent(hasFocus, contextMenuExpandedState) },
            description = descriptionContent,
        )

        if (hasFocus) {
            // The subscription exists only while this item has focus, so the hide shortcut acts
            // only on the focused project.
            DisposableShortcutSubscription(Unit) {
                addShortcut(ProjectHide) {
                   // Within Project, onHide is reached only through this shortcut.
                   onHide()
                }
            }
        }
    }
}

/**
 * A row with no interaction of its own: no click handler, modifier or interaction source is
 * passed, and the badge is always None.
 */
@Composable
fun ProjectStub(
    projectStub: EnvironmentHintViewState.ProjectStubViewState,
    itemContentPaddings: PaddingValues,
    size: ItemSize = ItemSize.SM,
) {
    MiddleItem(
        title = {
            ItemTitle(
                title = projectStub.name,
            )
        },
        size = size,
        contentPadding = itemContentPaddings,
        icon = { size ->
            WithBadge(badge = Badge.None) {
                ProjectIcon(
                    iconData = projectStub.iconData,
                    size = size,
                )
            }
        },
        description = { ProjectStubDescription(projectStub) },
    )
}

@Composable
fun ProjectStubDescription(
    projectStub: EnvironmentHintViewState.ProjectStubViewState
) {
    // The target is always 1f, so the description is drawn at full opacity.
    val descriptionAlpha by animateFloatAsState(1f, animationSpec = defaultTween())

    // Keeps 1 unit of space between the app icon and the description.
    HorizontalZebra(spacing = 1.unit) {
        // The app icon and its name tooltip appear only when appName is non-null; the description
        // always shows.
        projectStub.appName?.let { appName ->
            TooltipArea(appName) {
                // The app icon is 2 units square, and hovering it shows the app name.
                Image(
                    image = projectStub.appIcon,
                    modifier = Modifier
                        .size(2.unit)
                )
            }
        }

        Box {
            Text(projectStub.description, Modifier.alpha(descriptionAlpha))
        }
    }
}

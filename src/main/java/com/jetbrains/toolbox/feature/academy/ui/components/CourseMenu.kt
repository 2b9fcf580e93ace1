/*
 * Shows a "more" icon that opens a menu of actions for one course: copy its link, show it in the
 * file manager and remove it from the user's courses. The public composable adds the course's
 * external id and any project data to the action context. It then calls the private overload
 * inside that context, and the overload builds the menu items from the current context and action
 * scope. The menu's open state is a MutableState that a caller can pass in to open or close it
 * from outside; by default it is remembered for each call site and starts closed.
 */
package com.jetbrains.toolbox.feature.academy.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.feature.academy.entity.CourseEntity
import com.jetbrains.toolbox.feature.academy.entity.CourseProjectData
import com.jetbrains.toolbox.feature.academy.ui.actions.AcademyActions
import com.jetbrains.toolbox.feature.academy.ui.actions.AcademyDataKeys
import com.jetbrains.toolbox.platform.actions.ActionItem
import com.jetbrains.toolbox.platform.actions.context.ActionContext
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.actions.WithActionContext
import com.jetbrains.toolbox.ui.actions.actionMenuItems
import com.jetbrains.toolbox.ui.components.IconButtonSize
import com.jetbrains.toolbox.ui.components.iconButtonCornerRadius
import com.jetbrains.toolbox.ui.LocalActionContext
import com.jetbrains.toolbox.ui.LocalActionScope
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.DefaultIconSize as defaultIconSize
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor

@Composable
fun CourseMenu(
    courseEntity: CourseEntity,
    courseProjectData: CourseProjectData?,
    expandedState: MutableState<Boolean> = remember { mutableStateOf(false) },
    size: Dp = defaultIconSize,
    containerSize: Dp = IconButtonSize.Medium.containerSize,
    tint: ThemeColor = CrystalPalette.General.primaryIcon,
) {
    // Adds the course id and, when present, the project data to the action context
    val contextUpdate: (ActionContext) -> ActionContext = remember(courseEntity, courseProjectData) {
        { context ->
            var updatedContext = context.with(AcademyDataKeys.CourseId, courseEntity.externalId)
            // With no project data, only the course id is added by this composable, so actions see
            // just that key from here.
            if (courseProjectData != null) {
                updatedContext = updatedContext.with(AcademyDataKeys.CourseProjectData, courseProjectData)
            }
            updatedContext
        }
    }

    // The private overload reads LocalActionContext, so it must run inside this block to see the
    // course id.
    WithActionContext(contextUpdate) {
        CourseMenu(
            courseEntity,
            expandedState,
            size,
            containerSize,
            tint
        )
    }
}

/**
 * This overload reads the context set by the public one, so calling it on its own would build
 * items without the course id.
 */
@Composable
private fun CourseMenu(
    courseEntity: CourseEntity,
    expandedState: MutableState<Boolean>,
    size: Dp,
    containerSize: Dp,
    tint: ThemeColor
) {
    val i18n = LocalI18n.current
    // This is the context already updated by WithActionContext, not the caller's original one.
    val actionContext = LocalActionContext.current
    val actionScope = LocalActionScope.current

    // The list order is the menu order, and the separator sets the removal action apart from the
    // other two.
    val items = listOf(
        ActionItem.Item(AcademyActions.CopyCourseLink, null),
        ActionItem.Item(AcademyActions.ShowInFileManager, null),
        ActionItem.Separator,
        ActionItem.Item(AcademyActions.RemoveFromMyCourses, null),
    )

    // Items are resolved against the current context and scope, which may leave out ones that
    // don't apply.
    val menuItems = actionMenuItems(items, actionContext, actionScope)
    // If no item applies, nothing is drawn, not even the icon.
    if (menuItems.isEmpty()) {
        return
    }
    Menu(
        menuItems,
        expanded = expandedState,
        indication = rememberDefaultIndication(iconButtonCornerRadius),
    ) {
        // The icon is what the user clicks to open the menu, and its description names the course
        // for screen readers.
        Icon(
            GenericImageKeys.More,
            contentDescription = i18n.tr(
                "More actions for {{courseTitle}}",
                "courseTitle" to courseEntity.courseData.title
            ),
            size = size,
            containerSize = containerSize,
            color = tint.current
        )
    }
}

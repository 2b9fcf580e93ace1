/*
 * Builds the remove-from-my-courses action, which needs the selected course's project data, asks
 * the user to confirm and, only on a positive answer, records the course as excluded inside a
 * kernel change instead of deleting it, so its progress is kept.
 */
package com.jetbrains.toolbox.feature.academy.ui.actions.impl

import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.feature.academy.entity.ExcludedCourseProjectEntity
import com.jetbrains.toolbox.feature.academy.ui.actions.AcademyActions
import com.jetbrains.toolbox.feature.academy.ui.actions.AcademyDataKeys
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.buildAction

import fleet.kernel.change

import kotlinx.coroutines.launch

fun removeFromMyCourses(dialogManager: DialogManager): Action {
    return buildAction(AcademyActions.RemoveFromMyCourses, trl("Remove from My Courses")) {
        val data = required(AcademyDataKeys.CourseProjectData)
        dynamic {
            unsafe = true
            callback {
                // The confirmation and the exclusion both run in a coroutine launched from the
                // callback, so the callback returns before the user answers.
                coroutineScope.launch {
                    val result = dialogManager.showConfirmationDialog(
                        trl("Remove this course from My Courses?"),
                        listOf(
                            DescriptionTree.Text(
                                trl("The course will be removed from your learning plan, but all progress will be kept.")
                            )
                        ),
                        trl("Remove"),
                        trl("Keep"),
                    )
                    // Only a true result excludes the course; any other answer, such as choosing
                    // Keep, leaves it in My Courses.
                    if (result) {
                        change {
                            // The exclusion is keyed by the project's recordId, and data.value is
                            // read here, after the dialog closes.
                            ExcludedCourseProjectEntity.exclude(data.value.recordId)
                        }
                    }
                }
            }
        }
    }
}

/*
 * Builds the copy-link action: it requires a course id from the action context, turns that id into
 * a course page URL with coursePageUrl and writes the URL to the clipboard as a single plain-text
 * attachment.
 */
package com.jetbrains.toolbox.feature.academy.ui.actions.impl

import com.jetbrains.toolbox.desktop.clipboard.Attachment
import com.jetbrains.toolbox.desktop.clipboard.AttachmentTypes
import com.jetbrains.toolbox.desktop.clipboard.Clipboard
import com.jetbrains.toolbox.feature.academy.ui.coursePageUrl
import com.jetbrains.toolbox.feature.academy.ui.actions.AcademyActions
import com.jetbrains.toolbox.feature.academy.ui.actions.AcademyDataKeys
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.ActionImage
import com.jetbrains.toolbox.platform.actions.buildAction
import com.jetbrains.toolbox.platform.images.GenericImageKeys

import kotlinx.coroutines.launch

fun copyCourseLink(clipboard: Clipboard): Action {
    return buildAction(
        AcademyActions.CopyCourseLink,
        trl("Copy course link"),
        ActionImage.Key(GenericImageKeys.Link)
    ) {
        // Declaring the key as required makes the action depend on a course id in its context; the
        // value itself is read only when the callback runs.
        val courseId = required(AcademyDataKeys.CourseId)

        callback {
            val courseLink = courseId.value.coursePageUrl()
            // The clipboard write runs in a coroutine launched on the action's scope, so the
            // callback can return before the content is set.
            coroutineScope.launch {
                clipboard.setContent(
                    arrayOf(
                        Attachment(
                            AttachmentTypes.Text.PLAIN,
                            courseLink
                        )
                    )
                )
            }
        }
    }
}

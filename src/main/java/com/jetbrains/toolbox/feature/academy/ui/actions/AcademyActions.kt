/*
 * Holds the string-keyed ids under which the academy actions are built, so each id string must
 * stay distinct.
 */
package com.jetbrains.toolbox.feature.academy.ui.actions

import com.jetbrains.toolbox.platform.actions.ActionId

object AcademyActions {

    val CopyCourseLink = ActionId("academy.copyCourseLink")
    val ShowInFileManager = ActionId("academy.showInFileManager")
    val RemoveFromMyCourses = ActionId("academy.removeFromMyCourses")
}

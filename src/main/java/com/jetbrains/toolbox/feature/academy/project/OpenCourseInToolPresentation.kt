/*
 * Pairs a display name and optional icon with the open request a user may choose.
 */
package com.jetbrains.toolbox.feature.academy.project

import com.jetbrains.toolbox.feature.academy.openCourse.OpenCourseRequest
import com.jetbrains.toolbox.platform.image.internal.Image

data class OpenCourseInToolPresentation(
    val name: String,
    val icon: Image?,
    val request: OpenCourseRequest,
)

package com.jetbrains.toolbox.feature.academy.impl.project

/**
 * The role a course storage record was opened in: as a learner, or as the course's author.
 */
internal enum class CourseMode {
    STUDENT,
    EDUCATOR,
}

/*
 * Contract for opening a course from a request; the suspending open may return null instead of a
 * request id.
 */
package com.jetbrains.toolbox.feature.academy.openCourse

interface CourseOpener {
    suspend fun open(request: OpenCourseRequest): OpenCourseRequestId?
}

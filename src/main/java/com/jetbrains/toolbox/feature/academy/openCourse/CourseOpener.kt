/*
 * Starts opening a course and returns an id that cancel accepts.
 */
package com.jetbrains.toolbox.feature.academy.openCourse

interface CourseOpener {

    suspend fun open(request: OpenCourseRequest): OpenCourseRequestId

    suspend fun cancel(requestId: OpenCourseRequestId)
}

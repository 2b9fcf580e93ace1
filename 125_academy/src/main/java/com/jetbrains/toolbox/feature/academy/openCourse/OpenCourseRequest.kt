/*
 * Holds what is needed to open a course: the course, the tools it may open in, and the minimum
 * tool and plugin builds.
 */
package com.jetbrains.toolbox.feature.academy.openCourse

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId

data class OpenCourseRequest(
    val courseId: String,
    val source: String,
    val compatibleToolIds: List<ToolId>,
    val minToolVersion: BuildNumber,
    val minPluginVersion: BuildNumber,
    val pluginChannel: String = "stable",
    val courseParams: Map<String, String> = emptyMap(),
)

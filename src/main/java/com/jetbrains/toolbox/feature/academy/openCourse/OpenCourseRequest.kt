/*
 * Value holding what a course-open request needs: course, source, allowed tools, minimum tool and
 * plugin builds, plugin channel and string parameters.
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
    val pluginChannel: String,
    val courseParams: Map<String, String>,
)

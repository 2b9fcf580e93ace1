/*
 * Serializable project settings; absent keys take their defaults, so show_single_project stays
 * true unless the input sets it.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProjectSettings(
        val name: String = "",
        @SerialName("recent_projects_filename") val recentProjectsFilename: String = "",
        @SerialName("show_single_project") val showSingleProject: Boolean = true
)

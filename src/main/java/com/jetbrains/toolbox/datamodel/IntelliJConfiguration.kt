/*
 * Holds IntelliJ settings read through kotlinx.serialization, where two fields use snake_case
 * keys.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys missing from the input decode to these defaults: empty strings and showSingleProject set to
 * true.
 */
@Serializable
data class IntelliJConfiguration(
    val directory: String = "",
    @SerialName("recent_projects_filename")
    val recentProjectsFilename: String = "",
    @SerialName("show_single_project")
    val showSingleProject: Boolean = true
)

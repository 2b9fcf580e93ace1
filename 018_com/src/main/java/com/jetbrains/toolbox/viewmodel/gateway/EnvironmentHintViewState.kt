/*
 * Holds the data for showing one environment hint: identity, text, an optional icon, project
 * stubs, and the accept and reject callbacks.
 */
package com.jetbrains.toolbox.viewmodel.gateway

import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.viewmodel.projects.ProjectIconData

data class EnvironmentHintViewState(
    val id: String,
    val name: String,
    val description: String,
    val icon: ImageData?,
    val projectStubs: List<ProjectStubViewState>,

    val onAccept: () -> Unit,
    val onReject: () -> Unit
) {
    /**
     * appName and appIcon are nullable, so a stub may have no app.
     */
    data class ProjectStubViewState(
        val name: String,
        val description: String,
        val iconData: ProjectIconData,
        val appName: String?,
        val appIcon: ImageData?
    )
}

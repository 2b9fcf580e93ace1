/*
 * Display state for one project: fills ProjectViewState's name and subtitle and adds an id, an
 * optional icon and path, flags, and launch methods.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.project.ProjectId
import com.jetbrains.toolbox.tools.image.ImageData
import okio.Path

data class FileSystemProjectViewState(
    val projectId: ProjectId,
    override val name: String,
    override val subtitle: String,
    val icon: ImageData?,
    val path: Path?,
    val isFromSpace: Boolean,
    val favorite: Boolean,
    val launchMethods: List<LaunchMethodViewState>,
) : ProjectViewState

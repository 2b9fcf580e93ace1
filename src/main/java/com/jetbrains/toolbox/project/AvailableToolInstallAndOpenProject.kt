package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

/**
 * Launch method for installing a <b>tool</b> and opening a project.
 *
 * @param id a unique ID for this launch method
 * @param toolId the tool that this launch method will install
 */
@Serializable
data class AvailableToolInstallAndOpenProject(override val id: LaunchMethodId, val toolId: ApplicationType) : LaunchMethod

/*
 * Serializable launch method that ties its LaunchMethod id to a tool's application type and a
 * name.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

@Serializable
data class RemoteAvailableToolLaunchMethod(
    override val id: LaunchMethodId,
    val toolId: ApplicationType,
    val name: String,
) : LaunchMethod

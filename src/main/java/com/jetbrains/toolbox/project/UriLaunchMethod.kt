package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.platform.image.internal.ImageId

/**
 * Opens a remote project through the custom launcher of its environment, shown under the launcher's name and icon.
 */
data class UriLaunchMethod(
    override val id: LaunchMethodId,
    val environmentId: RemoteProject.EnvironmentId,
    val name: String,
    val icon: ImageId?,
) : LaunchMethod

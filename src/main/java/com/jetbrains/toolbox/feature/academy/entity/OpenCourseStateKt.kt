/*
 * Reads the live install progress for a ToolInstallation state from the platform tool entities.
 */
package com.jetbrains.toolbox.feature.academy.entity

import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolInstallationId
import com.jetbrains.toolbox.platform.tools.entities.ToolProgressEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.toolInstallRequest

fun OpenCourseState.ToolInstallation.toolProgress(): ToolProgressEntity? {
    return ToolInfoEntity.findByChannel(ToolInstallationId(channelId.value))?.let {
        // This return exits the whole function; the result is null when no entity matches the
        // channel or it has no install request.
        return it.toolInstallRequest()?.progress
    }
}

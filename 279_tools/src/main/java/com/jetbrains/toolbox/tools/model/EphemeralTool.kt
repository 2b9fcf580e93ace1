/*
 * Models a serializable snapshot of one tool: its id, name, version and build numbers, optional
 * build time and ordinal build, extensions and icon, with implementations fixed by the sealed
 * hierarchy.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.tools.ToolId
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.Serializable

@Serializable
sealed interface EphemeralTool {
    val toolId: ToolId
    val toolName: String
    val versionName: String
    val buildNumber: BuildNumber
    /**
     * Nullable, so readers must handle a tool whose build time is unknown.
     */
    val buildDateTime: LocalDateTime?
    val ordinalBuildNumber: BuildNumber?
    val extensions: List<ToolExtension>
    val icon: ImageId?
}

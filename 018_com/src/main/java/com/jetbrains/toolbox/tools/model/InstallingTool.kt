/*
 * Holds a serializable snapshot of a tool being installed, as an EphemeralTool built either field
 * by field or from a ToolBuild.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.image.ImageData
import kotlinx.serialization.Serializable

@Serializable
data class InstallingTool(
    override val toolId: ApplicationType,
    override val toolName: String,
    override val versionName: String,
    override val buildNumber: BuildNumber,
    override val ordinalBuildNumber: BuildNumber?,
    override val icon: ImageData?,
    override val extensions: List<ToolExtension> = emptyList()
) : EphemeralTool {

    /**
     * Takes the application type, name, version name, build id and version icon from the build,
     * and always leaves ordinalBuildNumber null on this path.
     */
    constructor(build: ToolBuild, extensions: List<ToolExtension> = listOf()) : this(
        build.tool.applicationType,
        build.tool.name,
        build.version.name,
        build.build.id,
        null,
        build.version.icon,
        extensions
    )

    object Factory
}

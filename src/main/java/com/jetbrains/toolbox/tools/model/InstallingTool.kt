/*
 * Holds a tool build that is being installed as a serializable EphemeralTool value. The secondary
 * constructor fills it from a ToolBuild, while deserialization fills it field by field through the
 * named custom serializers.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.image.internal.PersistentImageIdSerializer
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.ToolIdSerializer
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * If extensions is missing from the input, kotlinx.serialization decodes it as the empty default
 * list; ordinalBuildNumber and icon must be present but may be null.
 */
@Serializable
data class InstallingTool(
    @Serializable(with = ToolIdSerializer::class)
    override val toolId: ToolId,
    override val toolName: String,
    override val versionName: String,

    @Serializable(with = BuildNumberSerializer::class)
    override val buildNumber: BuildNumber,

    @Serializable(with = BuildNumberSerializer::class)
    override val ordinalBuildNumber: BuildNumber?,

    @Serializable(with = PersistentImageIdSerializer::class)
    @Contextual
    override val icon: ImageId?,

    override val extensions: List<ToolExtension> = emptyList(),
) : EphemeralTool {
    /**
     * Takes the id and name from build.tool, the version name and icon from build.version, and the
     * build number from build.build.id; ordinalBuildNumber is always null on this path.
     */
    constructor(
        build: ToolBuild,
        extensions: List<ToolExtension> = emptyList(),
    ) : this(
        toolId = build.tool.toolId,
        toolName = build.tool.name,
        versionName = build.version.name,
        buildNumber = build.build.id,
        ordinalBuildNumber = null,
        icon = build.version.icon,
        extensions = extensions,
    )

    object Factory
}

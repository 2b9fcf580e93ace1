/*
 * Flattens a ToolBuild's separate tool, version and build records into one immutable value, built
 * through the companion's of function.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.tools.ToolId
import kotlinx.datetime.LocalDateTime

/**
 * Equality covers all ten fields; revisionInfo and icon default to null, while released,
 * licenseAgreement and whatsNew are nullable but must be passed.
 */
data class AvailableToolBuild(
    val buildNumber: BuildNumber,
    val toolId: ToolId,
    val toolName: String,
    val versionName: String,
    val displayName: String,
    val released: LocalDateTime?,
    val licenseAgreement: LicenseAgreement?,
    val whatsNew: WhatsNew?,
    val revisionInfo: RevisionInfo? = null,
    val icon: ImageId? = null
) {

    /**
     * Empty object with no members; construction from a ToolBuild goes through the companion's of.
     */
    object Factory

    /**
     * of takes the license from the tool, the icon from the version, and the release time and
     * revision from the build; whatsNew ends up null only when both levels lack it.
     */
    companion object {

        // Build-level release notes take precedence over version-level ones
        fun of(toolBuild: ToolBuild): AvailableToolBuild =
            AvailableToolBuild(
                buildNumber = toolBuild.build.id,
                toolId = toolBuild.tool.toolId,
                toolName = toolBuild.tool.name,
                versionName = toolBuild.version.name,
                displayName = toolBuild.displayName,
                released = toolBuild.build.released,
                licenseAgreement = toolBuild.tool.licenseAgreement,
                whatsNew = toolBuild.build.whatsNew ?: toolBuild.version.whatsNew,
                revisionInfo = toolBuild.build.revisionInfo,
                icon = toolBuild.version.icon
            )
    }
}

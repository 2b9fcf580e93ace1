/*
 * Flattens a ToolBuild's nested build, tool and version data into one value describing an
 * available build. The companion's of reads id, release time and revision from the build, type,
 * name and license from the tool, and the version name from the version.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.feed.RevisionInfo
import com.jetbrains.toolbox.feed.WhatsNew
import kotlinx.datetime.LocalDateTime

/**
 * Only revisionInfo has a default (null), so callers may omit it.
 */
data class AvailableToolBuild(
    val buildNumber: BuildNumber,
    val toolId: ApplicationType,
    val toolName: String,
    val versionName: String,
    val displayName: String,
    val released: LocalDateTime?,
    val licenseAgreement: LicenseAgreement?,
    val whatsNew: WhatsNew?,
    val revisionInfo: RevisionInfo? = null
) {
    object Factory

    companion object {
        fun of(toolBuild: ToolBuild): AvailableToolBuild {
            val id = toolBuild.build.id
            val appType = toolBuild.tool.applicationType
            val name = toolBuild.tool.name
            val versionName = toolBuild.version.name
            val displayName = toolBuild.displayName
            val released = toolBuild.build.released
            val licenseAgreement = toolBuild.tool.licenseAgreement
            // Build-specific notes take precedence over the version's notes
            val whatsNew = toolBuild.build.whatsNew ?: toolBuild.version.whatsNew
            val link = toolBuild.build.revisionInfo
            // Arguments are positional, so their order must match the constructor; swapping two of
            // the String fields would still compile.
            return AvailableToolBuild(
                id,
                appType,
                name,
                versionName,
                displayName,
                released,
                licenseAgreement,
                whatsNew,
                link
            )
        }
    }
}

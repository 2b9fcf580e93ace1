/*
 * Holds a flat value describing one tool build that can be installed, with fields drawn from the
 * build, its tool and its version. The companion's of builds it from a ToolBuild. Only
 * revisionInfo has a default, null, so other callers may leave it out.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.feed.RevisionInfo
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import kotlinx.datetime.LocalDateTime

data class AvailableToolBuild(
    val buildNumber: BuildNumber,
    val toolId: ToolId,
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
        /**
         * Copies each field straight across except whatsNew, which takes the build's notes and
         * uses the version's notes only when the build has none; if both are null it stays null.
         */
        fun of(toolBuild: ToolBuild): AvailableToolBuild {
            return AvailableToolBuild(
                buildNumber = toolBuild.build.id,
                toolId = toolBuild.tool.toolId,
                toolName = toolBuild.tool.name,
                versionName = toolBuild.version.name,
                displayName = toolBuild.displayName,
                released = toolBuild.build.released,
                licenseAgreement = toolBuild.tool.licenseAgreement,
                whatsNew = toolBuild.build.whatsNew ?: toolBuild.version.whatsNew,
                revisionInfo = toolBuild.build.revisionInfo
            )
        }
    }
}

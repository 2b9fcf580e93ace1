/*
 * Defines the tool-related environment errors: each case carries the values it reports and builds
 * the same text in two forms, a plain message with those values put in directly and a localizable
 * string whose {{placeholders}} are filled from named pairs passed to trl.
 */
package com.jetbrains.toolbox.gateway.error

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.i18n.trl

/**
 * Sealed, so a when over ToolError can cover these three cases without an else branch.
 */
sealed class ToolError : EnvironmentError() {
    data class ToolNotFoundInFeed(val toolId: ApplicationType, val latestBuildNumber: BuildNumber) : ToolError() {
        override val message: String =
            "Build $toolId-$latestBuildNumber is no longer available for installation. If possible, try updating to a more recent version"

        /**
         * Each placeholder name must match a key in the pairs, and the values are stringified as
         * in message, so both texts show the same tool-build pair.
         */
        override val localized: LocalizableString =
            "Build {{tool}}-{{build}} is no longer available for installation. If possible, try updating to a more recent version".trl(
                "tool" to "$toolId", "build" to "$latestBuildNumber"
            )
    }

    data class RestartFailed(val toolName: String) : ToolError() {
        override val message: String = "Failed to restart $toolName. Please, restart the tool manually."

        override val localized: LocalizableString =
            "Failed to restart {{toolName}}. Please, restart the tool manually.".trl("toolName" to toolName)
    }

    data class CompatibleClientNotFound(val tool: ApplicationType, val buildNumber: BuildNumber) :
        ToolError() {
        override val message: String = "No compatible client found for $tool-$buildNumber"

        override val localized: LocalizableString =
            "No compatible client found for {{tool}}-{{build}}".trl(
                "tool" to
                        "$tool", "build" to "$buildNumber"
            )
    }
}

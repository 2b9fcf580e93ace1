/*
 * Reports tool problems as sealed data-class variants: a missing channel, or no compatible client
 * for a tool build. Their constructors are internal, so only code in this module creates them.
 */
package com.jetbrains.toolbox.gateway.error

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.ChannelId

sealed class ToolError : EnvironmentError() {
    data class ChannelNotFound internal constructor(val channelId: ChannelId) : ToolError() {
        override val message: String = "Tool installation is missing"
        override val localized = trl(message)
    }

    /**
     * The localized template fills tool and build through placeholders, matching the interpolated
     * English message.
     */
    data class CompatibleClientNotFound internal constructor(val tool: ApplicationType, val buildNumber: BuildNumber) : ToolError() {
        override val message: String = "No compatible client found for $tool-$buildNumber"
        override val localized: LocalizableString = trl(
            "No compatible client found for {{tool}}-{{build}}",
            "tool" to tool,
            "build" to buildNumber
        )
    }
}

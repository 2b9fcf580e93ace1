/*
 * Models serializable tool states, each exposing an EphemeralTool. PrepareInstallation derives a
 * placeholder tool from its build data, while PrepareInstallationFailed stores a tool and a
 * localized reason.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface State {
    val tool: EphemeralTool

    @Serializable
    sealed interface UninitializedState : State

    @Serializable
    data class PrepareInstallation(
        val toolId: ApplicationType,
        val versionName: String?,
        val buildNumber: BuildNumber,
        val source: InstallSource,
        @Serializable(with = OkioPathSerializer::class)
        val installationDirectory: Path?,
        val isUnmanaged: Boolean,
        val channelId: ChannelId,
    ) : UninitializedState {
        /**
         * Built anew on every access from toolId and buildNumber alone, with empty strings and
         * nulls for the other arguments; versionName, source and installationDirectory are not
         * passed on.
         */
        override val tool: EphemeralTool
            get() = InstallingTool(
                toolId,
                "",
                "",
                buildNumber,
                null,
                null,
            )
    }

    /**
     * Counts both as a terminal channel state and as an uninitialized state, so code matching
     * either type sees it.
     */
    @Serializable
    data class PrepareInstallationFailed(
        override val tool: EphemeralTool,
        val reason: LocalizableString,
    ) : ChannelState.Terminal, UninitializedState

    object Factory
}

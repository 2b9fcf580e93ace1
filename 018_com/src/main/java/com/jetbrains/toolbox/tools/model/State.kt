/*
 * Models a tool's states as a serializable sealed hierarchy, and each state must expose the tool
 * it concerns. PrepareInstallation builds that tool from its own fields. PrepareInstallationFailed
 * is given the tool directly and also counts as a terminal channel state.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable
import okio.Path

/**
 * The different states a tool can be in.
 */
@Serializable
sealed interface State {
    val tool: EphemeralTool

    @Serializable
    sealed interface UninitializedState : State

    object Factory


    @Serializable
    data class PrepareInstallation(
        val toolId: ApplicationType,
        val versionName: String?,
        val buildNumber: BuildNumber,
        val source: InstallSource,
        @Serializable(OkioPathSerializer::class) val installationDirectory: Path?,
    ) : UninitializedState {
        /**
         * A new InstallingTool is built on each read, copying only toolId and buildNumber, while
         * toolName and versionName are set to empty strings.
         */
        override val tool: EphemeralTool
            get() = InstallingTool(
                toolId = toolId,
                toolName = "",
                versionName = "",
                buildNumber = buildNumber,
                ordinalBuildNumber = null,
                icon = null,
            )
    }

    /**
     * Stores the tool passed in, alongside a localizable reason for the failure.
     */
    @Serializable
    data class PrepareInstallationFailed(
        override val tool: EphemeralTool,
        val reason: LocalizableString,
    ) : UninitializedState, ChannelState.Terminal
}

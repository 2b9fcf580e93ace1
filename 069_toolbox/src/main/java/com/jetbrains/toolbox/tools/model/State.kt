package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable
import okio.Path

/**
 * Represents a notable state of the data flow with an ephemeral tool, e.g. when it is being prepared for installation
 * or when that preparation has failed.
 */
@Serializable
sealed interface State {
    val tool: EphemeralTool

    @Serializable
    sealed interface UninitializedState : State

    /**
     * The derived tool uses only toolId and buildNumber. versionName, source,
     * installationDirectory and channelId do not appear in it.
     */
    @Serializable
    data class PrepareInstallation(
        val toolId: ApplicationType,
        val versionName: String?,
        val buildNumber: BuildNumber,
        val source: InstallSource,
        @Serializable(OkioPathSerializer::class)
        val installationDirectory: Path?,
        val isUnmanaged: Boolean,
        val channelId: ChannelId
    ) : UninitializedState {
        // Computed on each access, not stored or serialized
        override val tool: EphemeralTool
            get() = InstallingTool(toolId, "", "", buildNumber, null, null)
    }

    /**
     * Implements both ChannelState.Terminal and UninitializedState, so checks for either type
     * match it. Its tool is a constructor property, so it is serialized.
     */
    @Serializable
    data class PrepareInstallationFailed(override val tool: EphemeralTool, val reason: LocalizableString) : ChannelState.Terminal, UninitializedState

    object Factory
}

package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.serialization.Serializable

@Serializable
sealed interface ChannelState : State {
    /**
     * Sealed, so every state carrying a target build is declared in this module and package, which
     * lets a when over it be exhaustive.
     */
    sealed interface HasTargetBuild : ChannelState {
        val build: ToolBuild
    }

    /**
     * Carries both the build being moved to and the tool still installed.
     */
    interface RefreshingPendingUpdate : ChannelState, HasTargetBuild, HoldsInstalledTool

    /**
     * Marker for terminal states.
     */
    interface Terminal

    /**
     * @property tool The tool that was being installed.
     * @property reason A message explaining why the installation did not succeed.
     */
    @Serializable
    data class InstallationUnsuccessful(
        override val channel: Channel,
        override val tool: InstallingTool,
        val reason: LocalizableString
    ) : ChannelState, Terminal {
        /**
         * Terminal states expose no change options.
         */
        override val changeOptions: ChangeOptions = ChangeOptions.noChanges
    }

    /**
     * @property tool The installed tool.
     */
    @Serializable
    data class Abandoned(
        override val channel: Channel,
        override val tool: InstalledTool
    ) : ChannelState, Terminal {
        override val changeOptions: ChangeOptions = ChangeOptions.noChanges
    }
}

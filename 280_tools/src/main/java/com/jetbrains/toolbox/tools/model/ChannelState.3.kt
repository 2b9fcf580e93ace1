package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.WellKnownApplications
import kotlinx.serialization.Serializable

@Serializable
sealed interface ChannelState : State {

    sealed interface HasTargetBuild : ChannelState {
        val build: ToolBuild
    }

    interface HoldsInstalledTool {
        val channel: Channel
        val tool: InstalledTool
    }

    interface ModifiesInstallationDirectory

    interface RefreshingPendingUpdate : ChannelState, HasTargetBuild, HoldsInstalledTool

    data class Preinstalling(val preinstalledChannel: PreinstalledChannel) : ChannelState, ModifiesInstallationDirectory {
        /**
         * Only the installation directory comes from the preinstalled channel; the update filter
         * is always the default.
         */
        override val channel: Channel
            get() = Channel(updateFilter = UpdateFilter(), installationDirectory = preinstalledChannel.installationDirectory)

        /**
         * A preinstalling channel never offers change options.
         */
        override val changeOptions: ChangeOptions
            get() = ChangeOptions.noChanges

        /**
         * Built anew on each read from the unknown application and BuildNumber.ZERO, so it carries
         * no real build to compare against.
         */
        override val tool: InstallingTool
            get() = InstallingTool(WellKnownApplications.unknown, "", "", BuildNumber.ZERO, null, null, null)
    }

    @Serializable
    data class Idle(override val channel: Channel,
                    override val tool: InstalledTool,
                    override val changeOptions: ChangeOptions) : ChannelState, HoldsInstalledTool
}

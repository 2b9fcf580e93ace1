package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.resharper.model.ReSharperToolExtension
import com.jetbrains.toolbox.resharper.model.reSharperExtension
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstaller
import org.tinylog.kotlin.Logger

class ReSharperToolInstaller(private val reSharperInstaller: ReSharperInstaller) : ToolInstaller {

    override suspend fun install(
        installedTool: InstalledTool,
        channelState: ChannelState.Installing
    ): InstalledTool? {
        val reSharperFeedEntry = channelState.build
            .build
            .reSharperData ?: return installedTool

        Logger.info("Installing ReSharper Tools ${installedTool.versionName} (${installedTool.buildNumber})")

        val installedToolExtension = installedTool.reSharperExtension
        // Hive and active build carry over from any existing extension and are null when there is
        // none; the install, uninstall and wizard arguments always come from the feed entry.
        val reSharperToolExtension = ReSharperToolExtension(
            installedToolExtension?.hive,
            installedToolExtension?.activeBuild,
            reSharperFeedEntry.firstInstallArgs,
            reSharperFeedEntry.subsequentInstallArgs,
            reSharperFeedEntry.uninstallArgs,
            reSharperFeedEntry.wizardArgs)

        val resharperTool = createReSharperTool(
                reSharperToolExtension,
                installedTool,
                channelState.channel.installationDirectory)

        reSharperInstaller.install(resharperTool)

        val wizardArguments = reSharperInstaller.getWizardArguments(resharperTool)
        val withExtension = installedTool.copy(
                wizardArguments = wizardArguments
        )
        return if (withExtension.extensions.any { it is ReSharperToolExtension })
            withExtension.copy(extensions = withExtension.extensions.map {
                if (it is ReSharperToolExtension) reSharperToolExtension else it
            })
        else
            withExtension.copy(extensions = withExtension.extensions + reSharperToolExtension)
    }
}

package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.resharper.model.ReSharperToolExtension
import com.jetbrains.toolbox.resharper.model.reSharperExtension
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstaller
import org.tinylog.kotlin.Logger

class ReSharperToolInstaller(private val reSharperInstaller: ReSharperInstaller<ReSharperToolExtension>) : ToolInstaller {

    override suspend fun install(installedTool: InstalledTool, channelState: ChannelState.Installing): InstalledTool {
        val reSharperData = channelState.build.build.reSharperData ?: return installedTool
        Logger.info("Installing ReSharper Tools ${installedTool.versionName} (${installedTool.buildNumber})")

        val installedToolExtension = installedTool.reSharperExtension
        // Hive and active build come from the earlier extension, or null on a first install, while
        // all argument sets come from the new build.
        val reSharperToolExtension = ReSharperToolExtension(
            installedToolExtension?.hive,
            installedToolExtension?.activeBuild,
            reSharperData.firstInstallArgs,
            reSharperData.subsequentInstallArgs,
            reSharperData.uninstallArgs,
            reSharperData.wizardArgs
        )

        val resharperTool = createReSharperTool(reSharperToolExtension,
                                                installedTool,
                                                channelState.channel.installationDirectory)
        reSharperInstaller.install(resharperTool)
        // If the installer yields no wizard arguments, the existing default launch arguments stay.
        return installedTool
            .copy(launchArgumentsDefault = reSharperInstaller.getWizardArguments(resharperTool) ?: installedTool.launchArgumentsDefault)
            .let {
                // Replace an existing ReSharper extension, otherwise append the new one
                if (it.extensions.any { ext -> ext is ReSharperToolExtension })
                    it.copy(extensions = it.extensions.map { ext -> if (ext is ReSharperToolExtension) reSharperToolExtension else ext })
                else it.copy(extensions = it.extensions + reSharperToolExtension)
            }
    }

}

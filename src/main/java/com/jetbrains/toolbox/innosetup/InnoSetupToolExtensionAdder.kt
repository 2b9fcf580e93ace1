/*
 * Post-install step that, for Inno Setup builds only, turns on in-place updates and makes sure the
 * tool carries an InnoSetupToolExtension, the marker InnoSetupUninstaller looks for.
 */
package com.jetbrains.toolbox.innosetup

import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolPostInstaller

/**
 * Adds the [InnoSetupToolExtension] to tools whose build package type is Inno Setup,
 * enabling in-place updates for this installer type.
 */
internal class InnoSetupToolExtensionAdder : ToolPostInstaller {
    override suspend fun execute(
        installedTool: InstalledTool,
        channelState: ChannelState.HasTargetBuild
    ): InstalledTool {
        // Any other package type returns the same tool untouched.
        if (channelState.build.build.type != ApplicationPackageType.InnoSetup) {
            return installedTool
        }

        val updatedTool = installedTool.copy(
            isInPlaceUpdateEnabled = true
        )

        // If the marker is absent it is appended; otherwise each existing one is swapped for a
        // fresh instance, so this step never adds a second copy.
        return if (updatedTool.extensions.none { it is InnoSetupToolExtension }) {
            updatedTool.copy(extensions = updatedTool.extensions + InnoSetupToolExtension())
        } else {
            updatedTool.copy(extensions = updatedTool.extensions.map { ext ->
                if (ext is InnoSetupToolExtension) InnoSetupToolExtension() else ext
            })
        }
    }
}

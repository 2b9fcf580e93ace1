/*
 * Describes where VS Code sits inside an installation on each OS, so that it can be detected,
 * launched and given an icon. Unlike the interface defaults, the detected command lists are set
 * separately for each OS. On Linux they also cover the arm64 and x64 archive folders, which are
 * also named in additionalSubpathsToScan.
 */
package com.jetbrains.toolbox.vscode.paths

import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.tools.WellKnownApplications

class VsCodeInstallationInfoProvider(os: Os) : InstallationInfoProvider {
    override val toolId = WellKnownApplications.vsCode
    override val deserializer = VsCodeProductInfo.serializer()
    override val startupWmClassPrefix = "code"
    /**
     * Detection tries each of these relative paths, and installedLaunchCommand below matches the
     * first entry.
     */
    override val detectedLaunchCommands = when (os) {
        Os.Mac -> listOf("Contents/Resources/app/bin/code")
        Os.Windows -> listOf("code.exe")
        Os.Linux -> listOf("code", "VSCode-linux-arm64/code", "VSCode-linux-x64/code")
    }
    override val detectedCliCommands = when (os) {
        Os.Mac -> emptyList()
        Os.Windows -> listOf("bin/code.cmd")
        Os.Linux -> listOf("bin/code", "VSCode-linux-arm64/bin/code", "VSCode-linux-x64/bin/code")
    }
    override val installedLaunchCommand = when (os) {
        Os.Mac -> "Contents/Resources/app/bin/code"
        Os.Windows -> "code.exe"
        Os.Linux -> "code"
    }
    override val installedCliCommand = when (os) {
        // Mac has no separate CLI command, so its CLI value is null and its detected CLI list is
        // empty.
        Os.Mac -> null
        Os.Windows -> "bin/code.cmd"
        Os.Linux -> "bin/code"
    }

    override val icon = when (os) {
        Os.Mac -> "Contents/Resources/app/out/media/code-icon.svg"
        // On Windows the icon path is the executable itself.
        Os.Windows -> "code.exe"
        Os.Linux -> "resources/app/out/media/code-icon.svg"
    }

    override val additionalSubpathsToScan = if (os == Os.Linux) {
        listOf("VSCode-linux-x64", "VSCode-linux-arm64")
    } else {
        emptyList()
    }
}

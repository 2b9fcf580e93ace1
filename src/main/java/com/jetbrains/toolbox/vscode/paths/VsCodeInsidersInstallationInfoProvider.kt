/*
 * Describes where VS Code Insiders sits on disk and how to start it, with each path picked once
 * from the Os given to the constructor. Launch, CLI and icon paths are plain strings chosen per
 * platform by when-expressions. On Linux, the two unpacked-archive folder names also appear as
 * extra subpaths to scan, and the detection lists repeat the binary under each of those folders.
 */
package com.jetbrains.toolbox.vscode.paths

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.tools.WellKnownApplications

class VsCodeInsidersInstallationInfoProvider(os: Os) : InstallationInfoProvider {
    /**
     * Passing false marks this identity as the non-stable channel.
     */
    override val toolIdentity = ToolIdentity(WellKnownApplications.vsCode, false)

    override val deserializer = VsCodeProductInfo.serializer()

    override val startupWmClassPrefix = "code - insiders"

    override val detectedLaunchCommands = when (os) {
        Os.Mac -> listOf("Contents/Resources/app/bin/code")
        Os.Windows -> listOf("Code - Insiders.exe")
        Os.Linux -> listOf(
            "code-insiders",
            // Layouts of an unpacked .tar.gz archive.
            "VSCode-linux-arm64/code-insiders",
            "VSCode-linux-x64/code-insiders",
        )
    }

    override val detectedCliCommands = when (os) {
        // Mac lists no separate CLI entry, because its launch path already points at the bin/code
        // script.
        Os.Mac -> emptyList()
        Os.Windows -> listOf("bin/code-insiders.cmd")
        Os.Linux -> listOf(
            "bin/code-insiders",
            "VSCode-linux-arm64/bin/code-insiders",
            "VSCode-linux-x64/bin/code-insiders",
        )
    }


    override val installedLaunchCommand = when (os) {
        Os.Linux -> "code-insiders"
        Os.Mac -> "Contents/Resources/app/bin/code"
        Os.Windows -> "Code - insiders.exe"
    }

    override val installedCliCommand = when (os) {
        Os.Linux -> "bin/code-insiders"
        Os.Mac -> null
        Os.Windows -> "bin/code-insiders.cmd"
    }

    override val additionalSubpathsToScan = when (os) {
        Os.Linux -> listOf("VSCode-linux-x64", "VSCode-linux-arm64")
        else -> listOf()
    }
    override val icon: String = when (os) {
        Os.Linux -> "resources/app/out/media/code-icon.svg"
        Os.Mac -> "Contents/Resources/app/out/media/code-icon.svg"
        // On Windows, the executable itself serves as the icon source.
        Os.Windows -> "Code - Insiders.exe"
    }
}

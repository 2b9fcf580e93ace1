/*
 * Supplies the per-OS identity and relative paths that installation scanning uses to recognise a
 * non-stable Windsurf install. It finds its launcher, CLI script and icon, and WindsurfProductInfo
 * parses its product info. Every path is fixed at construction by exhaustive whens over the given
 * Os.
 */
package com.jetbrains.toolbox.vscode.paths

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.tools.WellKnownApplications
import kotlinx.serialization.KSerializer

internal class WindsurfNextInstallationInfoProvider(os: Os) : InstallationInfoProvider {

    /**
     * isStable = false marks detected installs as a non-stable build of the windsurf application.
     */
    override val toolIdentity: ToolIdentity = ToolIdentity(WellKnownApplications.windsurf, isStable = false)

    override val deserializer: KSerializer<WindsurfProductInfo> = WindsurfProductInfo.serializer()

    override val startupWmClassPrefix: String = "windsurf"

    override val detectedLaunchCommands: List<String> = when (os) {
        // The second entry covers installs nested in a Windsurf subfolder, matching the extra
        // subpath scanned below.
        Os.Linux -> listOf("windsurf-next", "Windsurf/windsurf-next")
        Os.Mac -> listOf("Contents/Resources/app/bin/windsurf")
        Os.Windows -> listOf("Windsurf - Next.exe")
    }

    override val detectedCliCommands: List<String> = when (os) {
        Os.Linux -> listOf("bin/windsurf-next", "Windsurf/bin/windsurf-next")
        // Mac has no CLI script, so this list is empty and installedCliCommand is null.
        Os.Mac -> emptyList()
        Os.Windows -> listOf("bin/windsurf-next.cmd")
    }

    override val installedLaunchCommand: String = when (os) {
        Os.Linux -> "windsurf-next"
        Os.Mac -> "Contents/Resources/app/bin/windsurf"
        Os.Windows -> "Windsurf - Next.exe"
    }

    override val installedCliCommand: String? = when (os) {
        Os.Linux -> "bin/windsurf-next"
        Os.Mac -> null
        Os.Windows -> "bin/windsurf-next.cmd"
    }

    override val icon: String = when (os) {
        Os.Linux -> "resources/app/out/media/code-iconsvg.svg"
        // Mac paths start with Contents/ because they are resolved from the app bundle root.
        Os.Mac -> "Contents/Resources/app/out/media/code-iconsvg.svg"
        Os.Windows -> "resources/app/out/media/code-iconsvg.svg"
    }

    // Only Linux scans the extra "Windsurf" subdirectory.
    override val additionalSubpathsToScan = when (os) {
        Os.Linux -> listOf("Windsurf")
        else -> emptyList()
    }
}

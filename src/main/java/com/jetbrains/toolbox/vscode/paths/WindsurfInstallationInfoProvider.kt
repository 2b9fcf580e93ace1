/*
 * Describes Windsurf installations in the same per-OS shape as the VSCodium provider. It reads
 * product metadata with `WindsurfProductInfo`, and only on Linux it adds a `Windsurf` subfolder to
 * scan. Paths are fixed at construction from the given Os.
 */
package com.jetbrains.toolbox.vscode.paths

import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.WellKnownApplications
import kotlinx.serialization.KSerializer

class WindsurfInstallationInfoProvider(os: Os) : InstallationInfoProvider {
    override val toolId: ToolId = WellKnownApplications.windsurf
    override val icon: String = when (os) {
        // The icon file name here is `code-iconsvg.svg`, not `code-icon.svg`.
        Os.Mac -> "Contents/Resources/app/out/media/code-iconsvg.svg"
        Os.Windows -> "resources/app/out/media/code-iconsvg.svg"
        Os.Linux -> "resources/app/out/media/code-iconsvg.svg"
    }

    /**
     * The narrower serializer type still satisfies the interface, because `WindsurfProductInfo`
     * implements `VsCodeLikeProductInfo`.
     */
    override val deserializer: KSerializer<WindsurfProductInfo> = WindsurfProductInfo.serializer()
    override val detectedLaunchCommands: List<String> = when (os) {
        Os.Linux -> listOf("windsurf", "Windsurf/windsurf")
        Os.Mac -> listOf("Contents/Resources/app/bin/windsurf")
        Os.Windows -> listOf("windsurf.exe")
    }
    override val installedLaunchCommand: String = when (os) {
        Os.Linux -> "windsurf"
        Os.Mac -> "Contents/Resources/app/bin/windsurf"
        Os.Windows -> "windsurf.exe"
    }

    override val detectedCliCommands: List<String> = when (os) {
        // Each Linux CLI path mirrors a launch path, either flat (`windsurf` to `bin/windsurf`) or
        // under `Windsurf/`, matching the extra subpath below.
        Os.Linux -> listOf("bin/windsurf", "Windsurf/bin/windsurf")
        Os.Mac -> emptyList()
        Os.Windows -> listOf("bin/windsurf.cmd")
    }

    override val installedCliCommand: String? = when (os) {
        Os.Linux -> "bin/windsurf"
        Os.Mac -> null
        Os.Windows -> "bin/windsurf.cmd"
    }

    /**
     * Mac and Windows get an empty list rather than null.
     */
    override val additionalSubpathsToScan: List<String> = if (os == Os.Linux) listOf("Windsurf") else emptyList()

    override val startupWmClassPrefix: String = "windsurf"
}

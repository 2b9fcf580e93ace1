/*
 * Supplies the per-OS relative paths and names used to recognise and launch the insiders build of
 * VSCodium through InstallationInfoProvider. Every value is fixed once at construction from the
 * given Os, each by a when over Mac, Windows and Linux.
 */
package com.jetbrains.toolbox.vscode.paths

import com.jetbrains.toolbox.tools.WellKnownApplications
import kotlinx.serialization.KSerializer

class VsCodiumInsidersInstallationInfoProvider(os: com.jetbrains.app.os.Os) : InstallationInfoProvider {

    /**
     * isStable = false is what sets this identity apart from other vsCodium entries.
     */
    override val toolIdentity = ToolIdentity(WellKnownApplications.vsCodium, isStable = false)

    override val deserializer: KSerializer<VsCodeProductInfo> = VsCodeProductInfo.serializer()

    override val startupWmClassPrefix = "vscodium - insiders"

    override val detectedLaunchCommands: List<String> = when (os) {
        com.jetbrains.app.os.Os.Mac -> listOf("Contents/Resources/app/bin/codium-insiders")
        com.jetbrains.app.os.Os.Windows -> listOf("VSCodium - Insiders.exe")
        // Linux gives the bare command plus copies under the arm64 and x64 archive folders, so
        // either extracted layout is matched.
        com.jetbrains.app.os.Os.Linux -> listOf(
            "codium-insiders",
            "VSCodium-linux-arm64/codium-insiders",
            "VSCodium-linux-x64/codium-insiders"
        )
    }

    override val detectedCliCommands: List<String> = when (os) {
        // Mac lists no CLI command, matching the null installedCliCommand below.
        com.jetbrains.app.os.Os.Mac -> emptyList()
        com.jetbrains.app.os.Os.Windows -> listOf("bin/codium-insiders.cmd")
        com.jetbrains.app.os.Os.Linux -> listOf(
            "bin/codium-insiders",
            "VSCodium-linux-arm64/bin/codium-insiders",
            "VSCodium-linux-x64/bin/codium-insiders"
        )
    }

    override val installedLaunchCommand: String = when (os) {
        com.jetbrains.app.os.Os.Mac -> "Contents/Resources/app/bin/codium-insiders"
        com.jetbrains.app.os.Os.Windows -> "VSCodium - Insiders.exe"
        com.jetbrains.app.os.Os.Linux -> "codium-insiders"
    }

    override val installedCliCommand: String? = when (os) {
        com.jetbrains.app.os.Os.Mac -> null
        com.jetbrains.app.os.Os.Windows -> "bin/codium-insiders.cmd"
        com.jetbrains.app.os.Os.Linux -> "bin/codium-insiders"
    }

    /**
     * Windows and Linux share one icon path; Mac adds the bundle's Contents/Resources prefix.
     */
    override val icon: String = when (os) {
        com.jetbrains.app.os.Os.Mac -> "Contents/Resources/app/out/media/code-icon.svg"
        com.jetbrains.app.os.Os.Windows -> "resources/app/out/media/code-icon.svg"
        com.jetbrains.app.os.Os.Linux ->"resources/app/out/media/code-icon.svg"
    }
}

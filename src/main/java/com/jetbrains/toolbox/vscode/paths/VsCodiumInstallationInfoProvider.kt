/*
 * Supplies the relative paths and identifiers used to find, launch and read VSCodium
 * installations. Every path is picked once at construction from the Os passed in. Each property is
 * an exhaustive `when` over Mac, Windows and Linux, so a new Os case must be added to every
 * property. Product metadata is read with the `VsCodeProductInfo` serializer.
 */
package com.jetbrains.toolbox.vscode.paths

import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.WellKnownApplications
import kotlinx.serialization.KSerializer

class VsCodiumInstallationInfoProvider(os: Os) : InstallationInfoProvider {
    override val toolId: ToolId = WellKnownApplications.vsCodium
    override val icon: String = when (os) {
        Os.Mac -> "Contents/Resources/app/out/media/code-icon.svg"
        Os.Windows -> "resources/app/out/media/code-icon.svg"
        Os.Linux -> "resources/app/out/media/code-icon.svg"
    }

    override val deserializer: KSerializer<VsCodeProductInfo> = VsCodeProductInfo.serializer()
    /**
     * On Linux, the bare `codium` comes first, followed by the arm64 and x64 subfolder variants;
     * the list order is kept as written.
     */
    override val detectedLaunchCommands: List<String> = when (os) {
        Os.Mac -> listOf("Contents/Resources/app/bin/codium")
        Os.Windows -> listOf("VSCodium.exe")
        Os.Linux -> listOf("codium", "VSCodium-linux-arm64/codium", "VSCodium-linux-x64/codium")
    }
    override val installedLaunchCommand: String = when (os) {
        Os.Mac -> "Contents/Resources/app/bin/codium"
        Os.Windows -> "VSCodium.exe"
        Os.Linux -> "codium"
    }

    /**
     * Mac has no CLI path: this list is empty and `installedCliCommand` is null, so callers must
     * handle a missing CLI.
     */
    override val detectedCliCommands: List<String> = when (os) {
        Os.Mac -> emptyList()
        Os.Windows -> listOf("bin/codium.cmd")
        Os.Linux -> listOf("bin/codium", "VSCodium-linux-arm64/bin/codium", "VSCodium-linux-x64/bin/codium")
    }

    override val installedCliCommand: String? = when (os) {
        Os.Mac -> null
        Os.Windows -> "bin/codium.cmd"
        Os.Linux -> "bin/codium"
    }

    /**
     * The prefix is lowercase, unlike the `VSCodium` file and folder names above.
     */
    override val startupWmClassPrefix: String = "vscodium"
}

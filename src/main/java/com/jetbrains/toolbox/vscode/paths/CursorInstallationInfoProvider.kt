/*
 * Supplies the paths and identifiers for each OS that let a Cursor installation be found, launched
 * and given an icon, reusing the VS Code product-info format.
 */
package com.jetbrains.toolbox.vscode.paths

import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.tools.WellKnownApplications

class CursorInstallationInfoProvider(os: Os) : InstallationInfoProvider {
    override val toolId = WellKnownApplications.cursor
    override val deserializer = VsCodeProductInfo.serializer()
    override val startupWmClassPrefix = "cursor"
    override val installedLaunchCommand = when (os) {
        Os.Linux -> "cursor"
        Os.Mac -> "Contents/Resources/app/bin/cursor"
        Os.Windows -> "cursor.exe"
    }
    /**
     * Only Linux has a CLI command, so on other systems the default detected CLI list is empty.
     */
    override val installedCliCommand = if (os == Os.Linux) "bin/cursor" else null
    override val icon = when (os) {
        Os.Linux -> "resources/app/out/media/logo.png"
        Os.Mac -> "Contents/Resources/app/out/media/logo.png"
        // On Windows the icon path points at the executable itself.
        Os.Windows -> "cursor.exe"
    }
}

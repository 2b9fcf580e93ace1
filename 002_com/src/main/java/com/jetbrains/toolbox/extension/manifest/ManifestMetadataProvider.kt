/*
 * Supplies manifest creators with an app id and the path of the helper binary beside the
 * application executable, which is computed once on first access.
 */
package com.jetbrains.toolbox.extension.manifest

import com.jetbrains.toolbox.common.platform.OS
import okio.Path

class ManifestMetadataProvider(
    private val os: OS.Type,
    val appId: String
) {

    private val executableName = "extension-helper"

    val executablePath: Path by lazy {
        val binaryDirectory = com.jetbrains.toolbox.OS.getApplicationExecutable(OS.type).parent!!
        // For example, on Windows the path ends in extension-helper.exe.
        val ext = when (os) {
            OS.Type.Windows -> ".exe"
            OS.Type.Linux -> ""
            OS.Type.Mac -> ".kexe"
        }
        binaryDirectory.resolve(executableName + ext)
    }
}

/*
 * Recognizes a scanned directory as an installed command-line tool. It finds the descriptor whose
 * data root is that path, reads the current version from that root, and checks that the shim
 * exists. It returns product info with no icon, or null at the first step that fails.
 */
package com.jetbrains.toolbox.clitools

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.cli.CommandLineToolDescriptor
import com.jetbrains.toolbox.tools.provider.DetectedProductInfoAndIcon
import com.jetbrains.toolbox.tools.provider.DetectedToolInfoProvider
import okio.FileSystem
import okio.Path

class CommandLineToolDetectedInfoProvider(
    private val fileSystem: FileSystem,
    private val descriptors: List<CommandLineToolDescriptor>,
) : DetectedToolInfoProvider {

    override suspend fun provideFor(pathToScan: Path): DetectedProductInfoAndIcon? {
        val descriptor = descriptors.firstOrNull {
            // Both sides are normalized, so paths that differ only by `.` or `..` segments still
            // match, and the first matching descriptor wins.
            it.dataRoot.normalized() == pathToScan.normalized()
        } ?: return null
        val version = CurrentVersionReader.read(fileSystem, descriptor.dataRoot) ?: return null
        if (!fileSystem.exists(descriptor.shim)) return null
        return DetectedProductInfoAndIcon(
            toolInfo = CommandLineToolProductInfo(
                toolId = descriptor.toolId,
                buildNumber = BuildNumber(version),
                versionPrefix = version,
                executable = descriptor.shim,
            ),
            icon = null,
        )
    }
}

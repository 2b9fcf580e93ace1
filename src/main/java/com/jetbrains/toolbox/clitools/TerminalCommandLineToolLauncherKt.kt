@file:JvmName("TerminalCommandLineToolLauncherKt")

package com.jetbrains.toolbox.clitools

import com.jetbrains.toolbox.interop.TerminalLaunchRequest
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

/**
 * Builds the [TerminalLaunchRequest] the launcher hands to the terminal: the executable, the arguments it should
 * run with, and the directory the tool starts in.
 *
 * A tool run without a project path is opened at [home]. When the project path points at a file rather than a
 * directory, its parent directory is used so the tool always starts in a folder.
 *
 * @param executable the launch executable to run
 * @param arguments the arguments passed to the executable
 * @param projectPath the path of the project the tool is launched against, or `null` when no project was passed
 * @param home the home directory, used as the cwd when no project path is given
 * @param fileSystem used to decide whether the project path is a file or a directory
 */
fun terminalLaunchRequest(
    executable: Path,
    arguments: List<String>,
    projectPath: String?,
    home: Path,
    fileSystem: FileSystem,
): TerminalLaunchRequest {
    val cwd = projectPath?.toPath()
        ?.let { path ->
            val metadata = fileSystem.metadataOrNull(path)
            // An existing file such as "/repo/build.gradle" gives cwd "/repo". A path that doesn't
            // exist is kept as is. A file path with no parent is used unchanged.
            if (metadata != null && !metadata.isDirectory) path.parent ?: path else path
        }
        ?: home

    // The request carries java.nio paths, so the okio paths are converted here.
    return TerminalLaunchRequest(executable.toNioPath(), arguments, cwd.toNioPath())
}

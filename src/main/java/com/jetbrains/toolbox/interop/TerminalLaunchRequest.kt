/*
 * Describes what a terminal launch runs: an executable, its arguments (none by default) and a
 * working directory.
 */
package com.jetbrains.toolbox.interop

import java.nio.file.Path

data class TerminalLaunchRequest(
    val executable: Path,
    val arguments: List<String> = emptyList(),
    val workingDirectory: Path,
)

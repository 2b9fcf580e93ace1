/*
 * Makes a tool's launcher a symbolic link to its resolved executable, creating parent directories
 * and replacing whatever is at the path, but failing when a directory is there.
 */
package com.jetbrains.toolbox.shell.creator

import com.jetbrains.toolbox.shell.model.ToolInfo
import com.jetbrains.toolbox.shell.resolver.ExecutableResolver
import okio.FileSystem
import okio.Path

/**
 * Creates a symlink for some [tool], using [resolver] to determine what executable should be linked
 */
public class SymlinkCreator(
    private val resolver: ExecutableResolver,
    private val fileSystem: FileSystem,
) : ShellLauncherCreator {

    override fun createLauncher(tool: ToolInfo, file: Path) {
        if (fileSystem.metadataOrNull(file)?.isDirectory == true) {
            error("Unable to create symlink at '$file' because there is a directory at this path.")
        }

        file.parent?.let { fileSystem.createDirectories(it) }

        val executable = resolver.resolveExecutablePath(tool)
        // Clears a previous launcher at this path so the new link can be created.
        fileSystem.delete(file)
        fileSystem.createSymlink(
            source = file,
            target = executable,
        )
    }
}

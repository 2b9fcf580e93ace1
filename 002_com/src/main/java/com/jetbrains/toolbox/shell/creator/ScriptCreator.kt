package com.jetbrains.toolbox.shell.creator

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.common.io.setExecutable
import com.jetbrains.toolbox.common.io.setReadable
import com.jetbrains.toolbox.common.io.setWritable
import com.jetbrains.toolbox.shell.generator.ShellLauncherGenerator
import com.jetbrains.toolbox.shell.model.ToolInfo
import okio.FileSystem
import okio.Path

/**
 * Creates a shell script file, using [generator] to create the script text
 */
public class ScriptCreator(
    private val generator: ShellLauncherGenerator,
    private val fileSystem: FileSystem,
) : ShellLauncherCreator {

    override fun createLauncher(tool: ToolInfo, file: Path) {
        // A directory at the target path is reported instead of being written over.
        if (fileSystem.metadataOrNull(file)?.isDirectory == true) {
            error("Unable to create script file at '$file' because there is a directory at this path.")
        }
        // A symbolic link at this path is removed, so the script does not overwrite its target.
        if (fileSystem.metadataOrNull(file)?.symlinkTarget != null) fileSystem.delete(file)

        file.parent?.let { fileSystem.createDirectories(it) }

        val script = generator.generateShellScript(tool = tool)

        // The script is written in the system charset so the shell reads non-ASCII text correctly.
        fileSystem.write(file) { writeString(script, OS.systemCharset) }

        // Permissions are changed only off Windows, and only after writing, so the file already
        // exists.
        if (com.jetbrains.toolbox.common.platform.OS.isWindows) return
        with(fileSystem) {
            setReadable(file, true, false)
            setWritable(file, true, true)
            setExecutable(file, true, false)
        }
    }
}

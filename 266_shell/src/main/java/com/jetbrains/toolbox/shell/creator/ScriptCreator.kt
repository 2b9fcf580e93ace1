/*
 * Writes the generator's script text to the given path, creating missing parent directories first.
 * On systems other than Windows it then sets read, write and execute permissions on the file.
 */
package com.jetbrains.toolbox.shell.creator

import com.jetbrains.app.os.AdvancedOsInfo
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.common.io.FilePermissions
import com.jetbrains.toolbox.shell.generator.ShellLauncherGenerator
import com.jetbrains.toolbox.shell.model.ToolInfo
import okio.FileSystem
import okio.Path
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
internal class ScriptCreator(
  private val generator: ShellLauncherGenerator,
  private val fileSystem: FileSystem,
  private val filePermissions: FilePermissions
) : ShellLauncherCreator {

  override fun createLauncher(tool: ToolInfo, file: Path) {
    // A directory at the target path throws IllegalStateException before anything is created or
    // deleted. A missing path gives null metadata and passes.
    if (fileSystem.metadataOrNull(file)?.isDirectory == true) {
      error("Unable to create script file at '$file' because there is a directory at this path.")
    }

    file.parent?.let { fileSystem.createDirectories(it) }
    val createdCommand = generator.generateShellScript(tool)
    // The old file is deleted only after the script text is generated, so a generator failure
    // leaves it in place.
    fileSystem.delete(file)
    fileSystem.write(file, mustCreate = false) {
      writeString(createdCommand, AdvancedOsInfo.current.getSystemCharset())
    }

    if (Os.isWindows) {
      return
    }

    filePermissions.setReadable(file, true, false)
    filePermissions.setWritable(file, true, true)
    filePermissions.setExecutable(file, true, false)
  }
}

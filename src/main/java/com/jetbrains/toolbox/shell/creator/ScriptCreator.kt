/*
 * Writes the generator's script to a path. A directory at that path raises an error, a symbolic
 * link there is deleted, missing parent directories are created, and the content is written in the
 * system charset. On every system but Windows, the file then gets its read, write and execute
 * flags set.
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

/**
 * Creates non-binary, possibly executable, script file.
 */
@VisibleForTesting
internal class ScriptCreator(
  private val generator: ShellLauncherGenerator,
  private val fileSystem: FileSystem,
  private val filePermissions: FilePermissions,
) : ShellLauncherCreator {
  override fun createLauncher(tool: ToolInfo, file: Path) {
    // Null when nothing exists at the path; both checks below are then skipped and the file is
    // created fresh.
    val metadata = fileSystem.metadataOrNull(file)
    if (metadata?.isDirectory == true) {
      error("Unable to create script file at '$file' because there is a directory at this path.")
    }
    // A symbolic link at this path is removed, so the script is written as a new file in its place.
    if (metadata?.symlinkTarget != null) {
      fileSystem.delete(file)
    }

    file.parent?.let {
      fileSystem.createDirectories(it)
    }

    val content = generator.generateShellScript(tool)
    // An existing regular file at this path is overwritten with the new content.
    fileSystem.write(file) {
      writeString(content, AdvancedOsInfo.current.systemCharset)
    }

    if (Os.isWindows) {
      return
    }

    filePermissions.setReadable(file, true, false)
    filePermissions.setWritable(file, true, true)
    filePermissions.setExecutable(file, true, false)
  }
}

package com.jetbrains.toolbox.shell.creator

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.shell.generator.ShellLauncherGenerator
import com.jetbrains.toolbox.shell.model.ToolInfo
import okio.FileSystem
import okio.Path

/**
 * This [ShellLauncherCreator] uses [ShellLauncherGenerator] to generate the shell script and
 * a [FileSystem] to write to the file.
 * @property generator - generator of the shell script content.
 * @property fileSystem - the file system to write the launcher to.
 */
class ScriptCreator(private val generator: ShellLauncherGenerator, private val fileSystem: FileSystem) : ShellLauncherCreator {
  override fun createLauncher(tool: ToolInfo, file: Path) {
    // An existing directory at the path fails with IllegalStateException; a missing path or
    // existing file passes, and a file is overwritten.
    fileSystem.metadataOrNull(file)?.let {
      check(!it.isDirectory) {
        "Unable to create script file at '$file' because there is a directory at this path."
      }
      // A symbolic link at this path is removed, so the script does not overwrite its target.
      if (it.symlinkTarget != null) fileSystem.delete(file)
    }
    // A path with no parent skips this; otherwise missing parent directories are created first, so
    // the write cannot fail on them.
    file.parent?.let(fileSystem::createDirectories)

    val shellScript = generator.generateShellScript(tool)
    fileSystem.write(file) {
      writeString(shellScript, OS.systemCharset)
    }
    // Outside Windows the script is made readable and executable by everyone but writable only by
    // the owner.
    if (!com.jetbrains.toolbox.common.platform.OS.isWindows) {
      with(file.toFile()) {
        setReadable(true, false)
        setWritable(true, true)
        setExecutable(true, false)
      }
    }
  }
}

/*
 * Delegates each launcher to a ScriptCreator built from the same generator, file system and
 * permissions, then logs a debug line.
 */
package com.jetbrains.toolbox.shell.creator

import com.jetbrains.toolbox.common.io.FilePermissions
import com.jetbrains.toolbox.shell.generator.ShellLauncherGenerator
import com.jetbrains.toolbox.shell.model.ToolInfo
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

internal class ShellLauncherCreatorImpl(generator: ShellLauncherGenerator, fileSystem: FileSystem, filePermissions: FilePermissions) :
  ShellLauncherCreator {

  private val scriptCreator = ScriptCreator(generator, fileSystem, filePermissions)

  override fun createLauncher(tool: ToolInfo, file: Path) {
    scriptCreator.createLauncher(tool, file)
    // This line is reached only when the script was written without an exception.
    Logger.debug("Shell script for $tool is created: $file")
  }
}

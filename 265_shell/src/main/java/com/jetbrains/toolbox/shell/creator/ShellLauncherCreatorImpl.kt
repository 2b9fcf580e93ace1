/*
 * Chooses how a launcher is written for a tool from the tool's app type, then hands the writing to
 * that creator. IntelliJ-based tools always go through a script creator built on the injected
 * generator. Air tools get a script from WindowsCommonLauncherGenerator on Windows, and a symbolic
 * link from SymlinkCreator on Linux and Mac. Each creator is built lazily on first use and is then
 * reused for every later call.
 */
package com.jetbrains.toolbox.shell.creator

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.common.io.FilePermissions
import com.jetbrains.toolbox.shell.generator.ShellLauncherGenerator
import com.jetbrains.toolbox.shell.generator.WindowsCommonLauncherGenerator
import com.jetbrains.toolbox.shell.model.ToolInfo
import com.jetbrains.toolbox.shell.resolver.ExecutableResolver
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

internal class ShellLauncherCreatorImpl(
  private val applicationFullNameVersion: String,
  private val intellijLauncherGenerator: ShellLauncherGenerator,
  private val airExecutableResolver: ExecutableResolver,
  private val fileSystem: FileSystem,
  private val filePermissions: FilePermissions,
) : ShellLauncherCreator {
  private val intellijLauncherCreator by lazy {
    ScriptCreator(
      generator = intellijLauncherGenerator,
      fileSystem = fileSystem,
      filePermissions = filePermissions,
    )
  }

  private val airLauncherCreator by lazy {
    when (Os.current) {
      Os.Windows -> ScriptCreator(
        generator = WindowsCommonLauncherGenerator(applicationFullNameVersion, airExecutableResolver),
        fileSystem = fileSystem,
        filePermissions = filePermissions,
      )
      Os.Linux, Os.Mac -> SymlinkCreator(airExecutableResolver, fileSystem)
    }
  }

  override fun createLauncher(tool: ToolInfo, file: Path) {
    val creator = getCreator(tool.appType)
    creator.createLauncher(tool, file)
    // Logged only after the delegate returns, so a creation that throws leaves no entry.
    Logger.debug("Shell script for $tool is created: $file")
  }

  private fun getCreator(type: ToolInfo.AppType): ShellLauncherCreator {
    return when (type) {
      ToolInfo.AppType.IntellijBased -> intellijLauncherCreator
      ToolInfo.AppType.Air -> airLauncherCreator
    }
  }
}

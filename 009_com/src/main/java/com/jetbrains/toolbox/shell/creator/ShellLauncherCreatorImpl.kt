package com.jetbrains.toolbox.shell.creator

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.common.platform.OS.Type.Linux
import com.jetbrains.toolbox.common.platform.OS.Type.Mac
import com.jetbrains.toolbox.common.platform.OS.Type.Windows
import com.jetbrains.toolbox.shell.generator.ShellLauncherGenerator
import com.jetbrains.toolbox.shell.generator.WindowsCommonLauncherGenerator
import com.jetbrains.toolbox.shell.model.ToolInfo
import com.jetbrains.toolbox.shell.resolver.ExecutablePathResolver
import com.jetbrains.toolbox.shell.resolver.ExecutableResolverImpl
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * The default implementation of the [ShellLauncherCreator]. Depending on the [ToolInfo] creates the shell script
 * using proper generator and [FileSystem].
 */
class ShellLauncherCreatorImpl(
  private val applicationFullNameVersion: String,
  private val intellijLauncherGenerator: ShellLauncherGenerator,
  private val fileSystem: FileSystem
) : ShellLauncherCreator {

  // This is the creator for IntelliJ-based IDE's. It needs only intellijLauncherGenerator.
  private val intellijLauncherCreator by lazy { ScriptCreator(intellijLauncherGenerator, fileSystem) }

  /**
   * Built lazily, only when a Fleet tool first needs a launcher. On Linux and Mac the launcher is
   * a symlink to the Fleet binary; on Windows it is a generated script that calls it.
   */
  private val fleetLauncherCreator: ShellLauncherCreator by lazy {
    val resolver =
      ExecutableResolverImpl(
        fileSystem,
        when (OS.type) {
          // Each path is relative to the tool's install directory, following that platform's
          // bundle layout.
          Linux -> ExecutablePathResolver { info -> info.installDir / "lib/app/bin/fleet" }
          Mac -> ExecutablePathResolver { info -> info.installDir / "Contents/app/bin/fleet" }
          Windows -> ExecutablePathResolver { info -> info.installDir / "app/bin/fleet.exe" }
        }
      )
    when (OS.type) {
      Linux, Mac -> SymlinkCreator(resolver, fileSystem)
      Windows -> ScriptCreator(
        WindowsCommonLauncherGenerator(applicationFullNameVersion, resolver), fileSystem
      )
    }
  }

  /**
   * Depending on the [ToolInfo.appType] we will use different implementations of the [ShellLauncherCreator] with
   * different generator
   */
  override fun createLauncher(tool: ToolInfo, file: Path) {
    getCreator(tool.appType).createLauncher(tool, file)
    // Logged only after creation returns; exceptions from the creator propagate without this
    // message.
    Logger.debug("Shell script for $tool is created: $file")
  }

  /**
   * The when is exhaustive, so a new AppType fails compilation until it is given a creator.
   */
  private fun getCreator(type: ToolInfo.AppType): ShellLauncherCreator = when (type) {
    ToolInfo.AppType.IntellijBased -> intellijLauncherCreator
    ToolInfo.AppType.Fleet -> fleetLauncherCreator
  }
}

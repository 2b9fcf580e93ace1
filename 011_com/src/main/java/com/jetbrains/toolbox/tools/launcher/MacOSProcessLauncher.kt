/*
 * Starts a macOS tool in one of three ways, checked in order: a background launch runs the
 * executable named by the bundle's property list, a folder that is not itself an app bundle runs
 * the tool's command resolved inside it, and otherwise the bundle is passed to /usr/bin/open. Each
 * way ends in the inherited executeProcess, so waiting, output handling and environment come from
 * the ProcessParameters passed in.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.io.getMacAppUnderDirectory
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.interop.PlistResolver
import com.jetbrains.toolbox.interop.ProcessRunner
import java.io.File
import okio.FileSystem
import okio.Path

class MacOSProcessLauncher(
  private val fileSystem: FileSystem,
  private val pListHelper: PlistResolver,
  override val processes: ProcessRunner,
) : ProcessLauncher() {

  override fun launch(toolParameters: ToolParameters, processParameters: ProcessParameters): ProcessHandle? {
    val installationFolder = toolParameters.installationDirectory
    if (!fileSystem.exists(installationFolder)) {
      errorResult("Application directory not found: $installationFolder")
    }
    val toolArguments = toolParameters.arguments
    val processArguments = processParameters.arguments
    if (processParameters.background) {
      val executable = pListHelper.resolveExecutablePath(installationFolder)
      if (executable != null) {
        // Tool arguments are sent only together with non-empty process arguments. For example,
        // tool arguments [-a] with no process arguments give an empty list.
        return this.executeProcess(
          executable.toFile(),
          processParameters.copy(arguments = if(processArguments.isNotEmpty()) toolArguments + processArguments else listOf())
        )
      }
    }
    // the installation folder is not itself the app bundle, so run the command directly
    if (fileSystem.getMacAppUnderDirectory(installationFolder) != installationFolder) {
      toolParameters.command?.let {
        val executable = getExecutable(it, installationFolder)
        return executeProcess(
          executable, processParameters.copy(arguments = toolArguments + processArguments)
        )
      }
    }

    // With useOpenW, -W makes open wait until the app quits. For Foo.app with tool arguments [x]
    // and process arguments [y], the call becomes open -W -n <canonical Foo.app path> --args x y.
    return executeProcess(
      File("/usr/bin/open"),
      processParameters.copy(
        arguments = (if (processParameters.useOpenW) listOf("-W") else emptyList()) +
          arguments(installationFolder.toFile(), processArguments, toolArguments)
      )
    )
  }

  /**
   * Prefers installPath/command if that file exists, then the executable named by the bundle's
   * property list, and otherwise returns installPath/command as is.
   */
  private fun getExecutable(command: Path, installPath: Path): File {
    val exeFile = installPath.resolve(command)
    val executable = if (fileSystem.exists(exeFile)) {
      exeFile.toFile()
    } else pListHelper.resolveExecutablePath(installPath)?.toFile()
    return executable ?: exeFile.toFile()
  }

  private fun arguments(
    appDirectory: File,
    processArguments: List<String>,
    toolArguments: List<String>,
  ): List<String> {
    // canonicalPath touches the file system, so this must run off the main thread.
    assertNotMainThread("java.io.File.canonicalPath")
    val arguments = mutableListOf("-n", appDirectory.canonicalPath)
    if (processArguments.isNotEmpty() || toolArguments.isNotEmpty()) {
      arguments.add("--args")
      arguments.addAll(toolArguments)
      arguments.addAll(processArguments)
    }
    return arguments
  }

}

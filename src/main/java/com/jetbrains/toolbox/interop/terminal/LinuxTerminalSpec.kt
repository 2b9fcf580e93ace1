/*
 * Describes a Linux terminal by its executable and resolves it against a path into a runnable
 * LinuxTerminal.
 */
package com.jetbrains.toolbox.interop.terminal

import com.jetbrains.toolbox.interop.TerminalApplication
import com.jetbrains.toolbox.interop.TerminalId
import java.nio.file.Path

internal data class LinuxTerminalSpec(
  val executableName: String,
  val productName: String,
  val commandPrefix: List<String>,
  val commandMode: LinuxTerminalCommandMode = LinuxTerminalCommandMode.SINGLE_EXECUTABLE,
) {
  /**
   * The id is built from the executable name, so xterm gives linux:xterm.
   */
  val application = TerminalApplication(
    id = TerminalId("linux:$executableName"),
    productName = productName,
  )

  /**
   * Yields null when findExecutable finds nothing.
   */
  fun resolve(path: String?): LinuxTerminal? =
    findExecutable(path, executableName)?.let { executable ->
      LinuxTerminal(executable, application, commandPrefix, commandMode)
    }
}

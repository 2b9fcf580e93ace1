/*
 * Holds a resolved Linux terminal: its executable, arguments and command mode.
 */
package com.jetbrains.toolbox.interop.terminal

import com.jetbrains.toolbox.interop.TerminalApplication
import java.nio.file.Path

internal data class LinuxTerminal(
  val executable: Path,
  val application: TerminalApplication,
  val arguments: List<String>,
  val commandMode: LinuxTerminalCommandMode,
)

/*
 * Builds a bash launcher for Windows that runs the tool's resolved executable after converting its
 * path with wslpath or cygpath, whichever exists first.
 */
package com.jetbrains.toolbox.shell.generator

import com.jetbrains.toolbox.shell.model.ToolInfo
import com.jetbrains.toolbox.shell.resolver.ExecutableResolver

class WindowsBashLauncherGenerator(
  override val applicationFullNameVersion: String,
  private val executableResolver: ExecutableResolver
) : AbstractShellLauncherGenerator() {

  override fun generateShellScript(tool: ToolInfo): String {
    val executable = executableResolver.resolveExecutablePath(tool)
    return """
      |#!/usr/bin/env bash
      |#${createHeaderComment()}
      |
      |if command -v wslpath > /dev/null; then
      |  "${'$'}(wslpath "$executable")" "$@";
      |elif command -v cygpath > /dev/null; then
      |  "${'$'}(cygpath "$executable")" "$@";
      |else
      |  MSYS_NO_PATHCONV=1 cmd.exe /C "${tool.launcherName}" "$@"
      |fi
    """.trimMargin()
  }
}

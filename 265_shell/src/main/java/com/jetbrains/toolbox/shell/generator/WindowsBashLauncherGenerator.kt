/*
 * Builds a bash launcher for a Windows executable, choosing the resolver by app type. The script
 * converts the Windows path with wslpath or cygpath, whichever is found first. Otherwise it runs
 * the launcher by name through cmd.exe and passes all arguments on.
 */
package com.jetbrains.toolbox.shell.generator

import com.jetbrains.toolbox.shell.model.ToolInfo
import com.jetbrains.toolbox.shell.resolver.ExecutableResolver

/**
 * Generates bash script launchers for Windows (WSL, Cygwin or MSYS).
 */
internal class WindowsBashLauncherGenerator(
  override val applicationFullNameVersion: String,
  private val basicExecutableResolver: ExecutableResolver,
  private val airExecutableResolver: ExecutableResolver,
) : AbstractShellLauncherGenerator() {

  override fun generateShellScript(tool: ToolInfo): String {
    val executableResolver = when (tool.appType) {
      ToolInfo.AppType.IntellijBased -> basicExecutableResolver
      ToolInfo.AppType.Air -> airExecutableResolver
    }
    val fileLocation = executableResolver.resolveExecutablePath(tool)

    // Each ${'$'} emits a literal dollar sign, so the script keeps its own $(...) substitution and
    // "$@" instead of Kotlin interpolating them.
    return """
      |#!/usr/bin/env bash
      |#${createHeaderComment()}
      |
      |if command -v wslpath > /dev/null; then
      |  "${'$'}(wslpath "$fileLocation")" "${'$'}@";
      |elif command -v cygpath > /dev/null; then
      |  "${'$'}(cygpath "$fileLocation")" "${'$'}@";
      |else
      |  MSYS_NO_PATHCONV=1 cmd.exe /C "${tool.launcherName}" "${'$'}@"
      |fi
    """.trimMargin()
  }
}

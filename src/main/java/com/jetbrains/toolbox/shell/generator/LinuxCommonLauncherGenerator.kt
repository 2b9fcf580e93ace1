package com.jetbrains.toolbox.shell.generator

import com.jetbrains.toolbox.shell.model.ToolInfo
import com.jetbrains.toolbox.shell.resolver.ExecutableResolver

/**
 * Generates POSIX shell launchers: the tool starts in the background so the shell returns at
 * once, unless "--wait" or "-w" is given, when the script waits for it (the argument is passed on).
 */
internal class LinuxCommonLauncherGenerator(
  override val applicationFullNameVersion: String,
  private val resolver: ExecutableResolver,
) : AbstractShellLauncherGenerator() {

  override fun generateShellScript(tool: ToolInfo): String {
    val executable = quote(resolver.resolveExecutablePath(tool).toString())
    return """
    |#!/bin/sh
    |# ${createHeaderComment()}
    |
    |for arg in "$@"; do
    |  if [ "${'$'}arg" = "--wait" ] || [ "${'$'}arg" = "-w" ]; then
    |    exec $executable "$@"
    |  fi
    |done
    |
    |nohup $executable "$@" >/dev/null 2>&1 &
  """.trimMargin()
  }

  /** Single quotes keep spaces and shell characters of the path literal. */
  private fun quote(value: String): String = "'" + value.replace("'", "'\\''") + "'"
}

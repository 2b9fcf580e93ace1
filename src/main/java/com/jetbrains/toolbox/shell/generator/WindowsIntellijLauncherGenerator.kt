/*
 * Produces a batch launcher that walks its arguments, turning --wait or -w into start /wait. Every
 * argument is forwarded to the IDE executable, with -w rewritten as --wait.
 */
package com.jetbrains.toolbox.shell.generator

import com.jetbrains.app.os.win.Win32ArgumentHelper
import com.jetbrains.toolbox.shell.model.ToolInfo
import com.jetbrains.toolbox.shell.resolver.ExecutableResolver
import org.jetbrains.annotations.VisibleForTesting

/**
 * Generates batch scripts launchers that will be used to start IntelliJ based IDEs.
 */
@VisibleForTesting
internal class WindowsIntellijLauncherGenerator(
  override val applicationFullNameVersion: String,
  private val resolver: ExecutableResolver,
) : AbstractShellLauncherGenerator() {

  override fun generateShellScript(tool: ToolInfo): String {
    val fileLocation = resolver.resolveExecutablePath(tool)
    val quotedFileLocation = Win32ArgumentHelper.quoteArgument(fileLocation.toString())

    // Trace for "-w a.txt": the first pass sets waitarg to /wait and intellij_args to "--wait ".
    // After shift, the second pass appends "a.txt ", and an empty %~1 ends the loop. The empty ""
    // is the window title that start expects before a quoted path.
    return """
    |@echo off
    |rem ${createHeaderComment()}
    |
    |set waitarg=
    |set intellij_args=
    |
    |:next
    |set "passwait="
    |if "%~1"=="--wait" set passwait=1
    |if "%~1"=="-w" set passwait=1
    |if defined passwait (set waitarg=/wait)
    |if not "%~1"=="" (
    |  if defined passwait (set "intellij_args=%intellij_args%--wait ") else (set "intellij_args=%intellij_args%%1 ")
    |  shift
    |  goto next
    |)
    |
    |start "" %waitarg% $quotedFileLocation %intellij_args%
  """.trimMargin()
  }
}

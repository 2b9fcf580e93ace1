package com.jetbrains.toolbox.shell.generator

import com.jetbrains.toolbox.shell.model.ToolInfo
import com.jetbrains.toolbox.shell.resolver.ExecutableResolver

/**
 * Generates launchers for IntelliJ-based IDEs on macOS: the resolver gives the executable inside
 * the app bundle, which the script starts as the POSIX launcher does.
 */
internal class MacIntellijLauncherGenerator(
  override val applicationFullNameVersion: String,
  resolver: ExecutableResolver,
) : AbstractShellLauncherGenerator() {

  private val posixGenerator = LinuxCommonLauncherGenerator(applicationFullNameVersion, resolver)

  override fun generateShellScript(tool: ToolInfo): String = posixGenerator.generateShellScript(tool)
}

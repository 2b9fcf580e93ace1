package com.jetbrains.toolbox.shell.name

import com.jetbrains.toolbox.shell.model.shellLauncher
import com.jetbrains.toolbox.shell.model.shellLauncherName
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.ToolInstance

/** Tells whether a name the user typed can name a shell launcher file. */
interface ShellLauncherNameValidator {
  fun isValidName(name: String): Boolean
}

/** The name of an installed tool's shell launcher, or null when the tool has none. */
interface ShellLauncherNameResolver {
  fun resolveName(toolInstance: ToolInstance): String?
}

/** The default shell launcher name of a tool, or null when the tool gets no shell launcher. */
interface ShellLauncherDefaultNameResolver {
  fun resolveDefaultName(availableTool: AvailableTool): String?
}

/**
 * A launcher name is a single file name: not blank, not "." or "..", and free of path separators
 * and of the characters file systems reject.
 */
class ShellLauncherNameValidatorImpl : ShellLauncherNameValidator {
  override fun isValidName(name: String): Boolean =
    name.isNotBlank() && name != "." && name != ".." && name.none { it in forbidden || it.isISOControl() }

  private companion object {
    const val forbidden = "/\\:*?\"<>|"
  }
}

/**
 * The name the user gave the channel's launcher, else the name the tool's launcher was created
 * with.
 */
class ShellLauncherNameResolverImpl : ShellLauncherNameResolver {
  override fun resolveName(toolInstance: ToolInstance): String? {
    val launcher = toolInstance.tool.shellLauncher ?: return null
    return toolInstance.channel.shellLauncherName ?: launcher.name
  }
}

/**
 * The shell script name the feed gives for the tool.
 */
object ShellLauncherDefaultNameResolverImpl : ShellLauncherDefaultNameResolver {
  override fun resolveDefaultName(availableTool: AvailableTool): String? =
    availableTool.intelliJProperties?.shellScriptName?.takeIf { it.isNotBlank() }
}

package com.jetbrains.toolbox.shell.resolver

import com.jetbrains.toolbox.interop.PlistResolver
import com.jetbrains.toolbox.shell.model.ToolInfo
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath

/**
 * On macOS a tool is installed as an app bundle: its executable is the one the bundle's Info.plist
 * names. A tool with its own launch command inside the bundle keeps that command.
 */
internal class MacExecutablePathResolver(
  private val fileSystem: FileSystem,
  private val plistResolver: PlistResolver,
) : ExecutablePathResolver {
  override fun resolveExecutablePath(tool: ToolInfo): Path {
    tool.command?.takeIf { fileSystem.exists(it) }?.let { return it }
    return plistResolver.resolveExecutablePath(tool.installDir.toNioPath())?.toOkioPath()
      ?: error("Cannot resolve the executable of the app bundle ${tool.installDir}")
  }
}

package com.jetbrains.toolbox.shell.resolver

import com.jetbrains.toolbox.shell.model.ToolInfo
import okio.FileSystem
import okio.Path

/**
 * Resolves the executable through [executablePathResolver] and fails when it is not on disk, so
 * no launcher is written for a missing executable.
 */
internal class ExecutableResolverImpl(
  private val fileSystem: FileSystem,
  private val executablePathResolver: ExecutablePathResolver,
) : ExecutableResolver {
  override fun resolveExecutablePath(tool: ToolInfo): Path {
    val path = executablePathResolver.resolveExecutablePath(tool)
    check(fileSystem.exists(path)) { "Executable $path of ${tool.launcherName} does not exist" }
    return path
  }
}

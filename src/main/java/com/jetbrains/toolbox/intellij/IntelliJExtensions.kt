package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.toIDEDirectories

/**
 * The IntelliJ part of a tool, null for tools that are not IntelliJ-based.
 */
val EphemeralTool.intellijExtension: IntelliJToolExtension?
  get() = extensions.filterIsInstance<IntelliJToolExtension>().firstOrNull()

/**
 * The directories the tool uses when its .vmoptions file sets none: those chosen for the channel,
 * else the tool's own defaults.
 */
fun ToolInstance.getCurrentDefaultConfigDirectories(): IDEDirectories? =
  channel.intellij?.configDirectoriesOverride
    ?: tool.intellijExtension?.defaultConfigDirectories?.toIDEDirectories()

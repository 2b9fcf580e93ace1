package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.shell.model.ToolInfo

/**
 * The installed tools that have a shell launcher, each with its launcher name.
 */
interface InstalledToolProvider {
  val installedTools: List<ToolInfo>
}

package com.jetbrains.toolbox.platform.tools.actions

import com.jetbrains.toolbox.platform.actions.context.DataKey
import com.jetbrains.toolbox.platform.actions.context.dataKey
import com.jetbrains.toolbox.platform.tools.entities.InstalledToolEntity

/**
 * What a tool's card and menu put into the action context for the tool actions.
 */
object ToolDataKeys {
  /** The installed tool the action is about. */
  val installedTool: DataKey<InstalledToolEntity> = dataKey("installedTool")
}

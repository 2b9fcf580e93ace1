package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.tools.model.ToolBuild

/**
 * The JetBrains Client build that goes with an IDE version; null when there is none.
 */
interface ClientBuildInfoProvider {
  suspend fun getBuild(version: ToolCounterpart): ToolBuild?
}

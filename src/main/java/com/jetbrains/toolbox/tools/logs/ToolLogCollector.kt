package com.jetbrains.toolbox.tools.logs

import okio.Path

/**
 * Collects the logs of an installed tool into a directory, for the user to send with a problem
 * report.
 */
interface ToolLogCollector {
  suspend fun canCollect(channelId: String): Boolean

  /** False when no collector takes the channel's tool. */
  suspend fun collectLogsForChannel(channelId: String, targetDirectory: Path): Boolean
}

/**
 * Collects the logs of the tools it knows (for example IntelliJ-based IDEs).
 */
interface ToolSpecificLogCollector {
  suspend fun canCollect(channelId: String): Boolean

  suspend fun collect(channelId: String, targetDirectory: Path)
}

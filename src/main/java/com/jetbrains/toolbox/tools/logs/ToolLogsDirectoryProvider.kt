package com.jetbrains.toolbox.tools.logs

import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

/**
 * Knows where some tools write their logs; null for tools it does not know.
 */
interface ToolLogsDirectoryProvider {
  fun provideLogsDirectoryFor(toolInstance: ToolInstance): Path?
}

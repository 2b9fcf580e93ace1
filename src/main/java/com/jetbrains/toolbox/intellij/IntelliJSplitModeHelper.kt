package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.EphemeralTool

/**
 * Whether an IDE is launched in split mode (a local backend with a separate frontend).
 */
interface IntelliJSplitModeHelper {
  /**
   * Whether [channel] launches [tool] in split mode; null when split mode is not offered for it.
   */
  suspend fun getSplitModeState(channel: Channel, tool: EphemeralTool): Boolean?

  /**
   * [channel] set to launch in split mode or not.
   */
  fun setSplitModeState(channel: Channel, state: Boolean): Channel
}
